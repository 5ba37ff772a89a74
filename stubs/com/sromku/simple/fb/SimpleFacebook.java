/*
 * Stand-in for the Facebook sign-in wrapper; the Facebook service is not rebuilt. Login and logout
 * always succeed, and a post is accepted only while logged in, under a post id made here.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.sromku.simple.fb.entities.Feed;

public class SimpleFacebook {
    private static SimpleFacebook sInstance;
    private boolean mLoggedIn;
    private int mPosts;

    public interface OnLoginListener {
        void onFail(String reason);

        void onException(Throwable throwable);

        void onThinking();

        void onLogin();

        void onNotAcceptingPermissions();
    }

    public interface OnLogoutListener {
        void onFail(String reason);

        void onException(Throwable throwable);

        void onThinking();

        void onLogout();
    }

    public interface OnPublishListener {
        void onException(Throwable throwable);

        void onFail(String reason);

        void onThinking();

        void onComplete(String postId);
    }

    /**
     * The configuration is ignored here, while the library keeps it for later logins.
     */
    public static void setConfiguration(SimpleFacebookConfiguration configuration) {
    }

    public static SimpleFacebook getInstance(Activity activity) {
        if (sInstance == null) sInstance = new SimpleFacebook();
        return sInstance;
    }

    /**
     * This succeeds at once without any Facebook screen, so onFail, onException and
     * onNotAcceptingPermissions never fire here.
     */
    public void login(OnLoginListener listener) {
        listener.onThinking();
        mLoggedIn = true;
        listener.onLogin();
    }

    public boolean isLogin() {
        return mLoggedIn;
    }

    public void logout(OnLogoutListener listener) {
        listener.onThinking();
        mLoggedIn = false;
        listener.onLogout();
    }

    public void publish(Feed feed, OnPublishListener listener) {
        if (!mLoggedIn) {
            listener.onFail("You are not logged in");
            return;
        }
        listener.onThinking();
        listener.onComplete("post_" + (++mPosts));
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }
}
