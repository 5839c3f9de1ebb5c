// Stand-in for the Usercentrics consent SDK (not served): the error isReady() reports.
package com.usercentrics.sdk.errors;

public class UsercentricsError extends Exception {

    public UsercentricsError(String message, Throwable cause) {
        super(message, cause);
    }
}
