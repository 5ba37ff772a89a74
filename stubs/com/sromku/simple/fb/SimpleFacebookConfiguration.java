/*
 * Stand-in for the Facebook sign-in wrapper's configuration; the Facebook service is not rebuilt,
 * so the settings are taken and not used.
 */
package com.sromku.simple.fb;

import com.facebook.SessionDefaultAudience;

public class SimpleFacebookConfiguration {

    public static class Builder {
        public Builder setAppId(String appId) {
            return this;
        }

        public Builder setNamespace(String namespace) {
            return this;
        }

        public Builder setPermissions(Permissions[] permissions) {
            return this;
        }

        public Builder setDefaultAudience(SessionDefaultAudience defaultAudience) {
            return this;
        }

        public SimpleFacebookConfiguration build() {
            return new SimpleFacebookConfiguration();
        }
    }
}
