/*
 * Stand-in for the Facebook sign-in wrapper's permissions; the Facebook service is not rebuilt.
 */
package com.sromku.simple.fb;

public enum Permissions {
    BASIC_INFO,
    PUBLISH_ACTION,
    PUBLISH_STREAM
}
