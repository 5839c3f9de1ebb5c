/*
 * Fans notification events out to every registered KonsolePushListener, in registration order and
 * on the caller's thread. SmartNotificationManager calls it when a notification is posted,
 * NotificationClickActivity on a tap and NotificationDeleteReceiver on a swipe. Each caller passes
 * an intent whose title, message and payload extras are read here.
 */
package com.pelrivo.breakingpush.smartnotification;

import android.content.Intent;

import com.pelrivo.breakingpush.BreakingPush;
import com.pelrivo.breakingpush.NotificationEvent;
import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Tells the registered push listeners what happens to the posted notifications.
 */
public class InteractionManager {

    private static InteractionManager instance;
    /**
     * A list, so a listener registered twice is called twice, and one unregister call removes one
     * registration.
     */
    private final List<KonsolePushListener> listeners = new ArrayList<>();

    public static InteractionManager getInstance() {
        if (instance == null) {
            instance = new InteractionManager();
        }

        return instance;
    }

    public void registerListener(KonsolePushListener listener) {
        listeners.add(listener);
    }

    public void unregisterListener(KonsolePushListener listener) {
        listeners.remove(listener);
    }

    /**
     * @param intent carries the notification's title, message and payload extras
     */
    public void onNotificationEvent(NotificationEvent event, Intent intent) {
        for (KonsolePushListener listener : listeners) {
            // Every event goes out as NotificationType.DEFAULT; a missing extra reaches the
            // listener as null.
            listener.onNotificationEvent(NotificationType.DEFAULT, intent.getStringExtra(BreakingPush.EXTRA_KEY_TITLE), event,
                    intent.getStringExtra(BreakingPush.EXTRA_KEY_MESSAGE), intent.getStringExtra(BreakingPush.EXTRA_KEY_PAYLOAD));
        }
    }
}
