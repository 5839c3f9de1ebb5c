// Stand-in for the Usercentrics consent SDK (not served): what isReady() reports.
package com.usercentrics.sdk;

public class UsercentricsReadyStatus {

    private final boolean shouldCollectConsent;

    public UsercentricsReadyStatus(boolean shouldCollectConsent) {
        this.shouldCollectConsent = shouldCollectConsent;
    }

    public boolean getShouldCollectConsent() {
        return shouldCollectConsent;
    }
}
