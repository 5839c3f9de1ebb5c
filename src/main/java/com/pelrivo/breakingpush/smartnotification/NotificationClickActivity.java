package com.pelrivo.breakingpush.smartnotification;

import android.app.Activity;
import android.app.PendingIntent;
import android.os.Bundle;

import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.utils.PushLog;

/**
 * Opened by a tap on a notification (an activity, since Android 12 lets no receiver start one):
 * reports the click and fires the action provider's content intent.
 */
public class NotificationClickActivity extends Activity {

    private static final String TAG = NotificationClickActivity.class.getSimpleName();
    static final String EXTRA_CONTENT_INTENT = "content_intent";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        InteractionManager.getInstance().onNotificationEvent(NotificationEvent.NOTIFICATION_CLICK, getIntent());
        try {
            ((PendingIntent) getIntent().getParcelableExtra(EXTRA_CONTENT_INTENT)).send();
        } catch (PendingIntent.CanceledException e) {
            PushLog.e(TAG, "Content intent cancelled: " + e.getMessage());
        }
        finish();
    }
}
