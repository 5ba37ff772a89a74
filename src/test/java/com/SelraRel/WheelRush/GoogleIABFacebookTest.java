/*
 * Checks the Facebook calls through the Unity messages they send: each call sends its Thinking
 * message, then a Success or Fail message. Every test starts on a freshly launched activity.
 */
package com.SelraRel.WheelRush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The Facebook jobs, as the game's scripts call them on the launched activity. */
@RunWith(RobolectricTestRunner.class)
public class GoogleIABFacebookTest {
    private GoogleIAB activity;

    @Before
    public void launch() throws Exception {
        activity = Host.launch().get();
    }

    private void publish() {
        // Publishes with fixed score text; the tests check only the outcome messages.
        activity.facebookFeedScoreLevel("I scored 120", "Wheel Rush", "Level 3", "A new record",
                "http://example.com/pic.png", "http://example.com", "120", "3");
    }

    @Test
    public void loginSucceeds() {
        activity.facebookLogin();
        assertEquals("", Host.message("OnLoginThinking"));
        assertEquals("", Host.message("OnLoginSuccess"));
        assertTrue(activity.facebookIsLogin());
    }

    @Test
    public void publishAfterLoginGivesThePostId() {
        activity.facebookLogin();
        publish();
        assertEquals("", Host.message("OnFeedPublishThinking"));
        // The success message carries the post id, which begins with "post_".
        assertTrue(Host.message("OnFeedPublishSuccess").startsWith("post_"));
    }

    @Test
    public void logoutSucceeds() {
        activity.facebookLogin();
        activity.facebookLogout();
        assertEquals("", Host.message("OnLogoutThinking"));
        assertEquals("", Host.message("OnLogoutSuccess"));
        assertFalse(activity.facebookIsLogin());
    }

    @Test
    public void publishBeforeLoginFails() {
        // Logs out first, so the publish finds no session whatever state the launch left behind.
        activity.facebookLogout();
        publish();
        assertEquals("You are not logged in", Host.message("OnFeedPublishFail"));
        assertNull(Host.message("OnFeedPublishSuccess"));
    }
}
