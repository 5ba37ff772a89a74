/*
 * Stand-in for the Facebook sign-in wrapper's feed post; the Facebook service is not rebuilt, so
 * the post's fields are taken and not used.
 */
package com.sromku.simple.fb.entities;

public class Feed {

    public static class Builder {
        public Builder setMessage(String message) {
            return this;
        }

        public Builder setName(String name) {
            return this;
        }

        public Builder setCaption(String caption) {
            return this;
        }

        public Builder setDescription(String description) {
            return this;
        }

        public Builder setPicture(String picture) {
            return this;
        }

        public Builder setLink(String link) {
            return this;
        }

        public Feed build() {
            return new Feed();
        }
    }
}
