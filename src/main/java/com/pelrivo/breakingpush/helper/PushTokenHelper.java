package com.pelrivo.breakingpush.helper;

/**
 * Fetches the push token from the platform's push service. An implementation is named by the
 * push token helper meta-data and hands the token to BreakingPush.onTokenRefresh.
 */
public abstract class PushTokenHelper {

    public abstract void getPushToken();
}
