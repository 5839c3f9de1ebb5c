// Stand-in for the Usercentrics consent SDK (not served): the options initialize() takes.
package com.usercentrics.sdk;

import com.usercentrics.sdk.models.common.UsercentricsLoggerLevel;

public class UsercentricsOptions {

    private final String settingsId;
    private UsercentricsLoggerLevel loggerLevel;

    public UsercentricsOptions(String settingsId) {
        this.settingsId = settingsId;
    }

    public String getSettingsId() {
        return settingsId;
    }

    // No third-party SDKs are mediated by the stand-in.
    public void setConsentMediation(boolean consentMediation) {
    }

    public UsercentricsLoggerLevel getLoggerLevel() {
        return loggerLevel;
    }

    public void setLoggerLevel(UsercentricsLoggerLevel loggerLevel) {
        this.loggerLevel = loggerLevel;
    }
}
