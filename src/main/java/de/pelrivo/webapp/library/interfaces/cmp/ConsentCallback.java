package de.pelrivo.webapp.library.interfaces.cmp;

/**
 * Receives the consents the consent manager collects: the consents JSON for a web callback, and
 * one consent per tracking vendor.
 */
public interface ConsentCallback {

    void onConsentsCallback(String jsCallbackName, String consentsJson);

    void onAdexConsent(boolean consent);

    void onAdswizzConsent(boolean consent);

    void onQuantyooConsent(boolean consent);

    void onQuantumCastConsent(boolean consent);

    void on1PlusXConsent(boolean consent);

    @Deprecated
    void onFirebaseConsent(boolean consent);

    void onMatomoConsent(boolean consent);
}
