// Stand-in for the Usercentrics consent SDK (not served): one (non-IAB) service's consent.
package com.usercentrics.sdk;

public class UsercentricsServiceConsent {

    private final String templateId;
    private final String dataProcessor;
    private final boolean status;

    public UsercentricsServiceConsent(String templateId, String dataProcessor, boolean status) {
        this.templateId = templateId;
        this.dataProcessor = dataProcessor;
        this.status = status;
    }

    public String getTemplateId() {
        return templateId;
    }

    public String getDataProcessor() {
        return dataProcessor;
    }

    public boolean getStatus() {
        return status;
    }
}
