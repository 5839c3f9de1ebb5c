// Stand-in for the Usercentrics consent SDK (not served): the banner. Each layer is a dialog whose
// "Accept all" / "Deny all" set every consent, keep it and call back; the second layer lists the
// services and vendors.
package com.usercentrics.sdk;

import android.app.AlertDialog;
import android.content.Context;

import com.usercentrics.sdk.services.tcf.interfaces.TCFVendor;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class UsercentricsBanner {

    private final Context context;

    // settings: the banner's layout settings; the stand-in has none.
    public UsercentricsBanner(Context context, Object settings) {
        this.context = context;
    }

    public void showFirstLayer(Function1<UsercentricsConsentUserResponse, Unit> callback) {
        show("We use cookies and similar technologies for analytics and advertising.", callback);
    }

    public void showSecondLayer(Function1<UsercentricsConsentUserResponse, Unit> callback) {
        StringBuilder message = new StringBuilder();
        for (UsercentricsServiceConsent consent : Usercentrics.getInstance().getConsents()) {
            message.append(consent.getDataProcessor()).append('\n');
        }
        Usercentrics.getInstance().getTCFData(tcfData -> {
            for (TCFVendor vendor : tcfData.getVendors()) {
                message.append(vendor.getName()).append('\n');
            }
            return Unit.INSTANCE;
        });
        show(message.toString(), callback);
    }

    private void show(String message, Function1<UsercentricsConsentUserResponse, Unit> callback) {
        new AlertDialog.Builder(context)
                .setTitle("Privacy settings")
                .setMessage(message)
                .setPositiveButton("Accept all", (dialog, which) -> callback.invoke(Usercentrics.getInstance().setAllConsents(true)))
                .setNegativeButton("Deny all", (dialog, which) -> callback.invoke(Usercentrics.getInstance().setAllConsents(false)))
                .show();
    }
}
