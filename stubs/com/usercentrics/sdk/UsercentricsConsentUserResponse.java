// Stand-in for the Usercentrics consent SDK (not served): what a banner layer hands back when it closes.
package com.usercentrics.sdk;

public class UsercentricsConsentUserResponse {

    private final String controllerId;

    public UsercentricsConsentUserResponse(String controllerId) {
        this.controllerId = controllerId;
    }

    public String getControllerId() {
        return controllerId;
    }
}
