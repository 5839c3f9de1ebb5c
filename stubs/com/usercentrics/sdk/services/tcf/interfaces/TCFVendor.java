// Stand-in for the Usercentrics consent SDK (not served): one IAB TCF vendor; its consent is null
// until a choice is made.
package com.usercentrics.sdk.services.tcf.interfaces;

public class TCFVendor {

    private final int id;
    private final String name;
    private final Boolean consent;

    public TCFVendor(int id, String name, Boolean consent) {
        this.id = id;
        this.name = name;
        this.consent = consent;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Boolean getConsent() {
        return consent;
    }
}
