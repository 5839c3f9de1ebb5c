// Stand-in for the Usercentrics consent SDK (not served): the options' logger level.
package com.usercentrics.sdk.models.common;

public enum UsercentricsLoggerLevel {
    DEBUG
}
