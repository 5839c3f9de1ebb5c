/*
 * Holds one notification channel read from channel_config.xml and turns it into a platform
 * NotificationChannel. NotificationChannelConfigParser positions the parser on each channel tag
 * and calls parse, which reads known child tags, skips unknown ones and rejects channels missing
 * an id, name or importance. The alert string has three cases, shared by
 * getAndroidNotificationChannel and getAlertUri: empty means the default sound, the text "null"
 * means silent, anything else is parsed as a URI.
 */
package com.pelrivo.breakingpush.utils;

import android.content.res.XmlResourceParser;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import com.pelrivo.breakingpush.InitializationException;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotificationChannel {
    private String id = null;
    private String name = null;
    private String description = null;
    private String alert = null;
    /**
     * -1 marks "not read yet"; parse rejects the channel if it is still -1 after reading the
     * children.
     */
    private int importance = -1;
    private boolean vibrate = false;
    /**
     * Badges stay on unless a badge tag is present and is not "true", because parseBoolean returns
     * false for any other text.
     */
    private boolean showBadge = true;
    private static final String TAG = "NotificationChannel";

    private static final String KEY_ID = "id";
    private static final String KEY_NAME = "name";
    private static final String KEY_IMPORTANCE = "importance";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_ALERT = "alert";
    private static final String KEY_BADGE = "badge";
    private static final String KEY_VIBRATE = "vibrate";

    /**
     * An empty or null argument matches every channel; otherwise ids compare case-insensitively,
     * so "Default" matches "default".
     */
    public boolean checkId(String id) {
        return StringUtils.isEmpty(id) || StringUtils.equalsIgnoreCase(this.id, id);
    }

    /**
     * Expects the parser on a channel START_TAG. It stops at the first END_TAG, which is the
     * channel's own end tag, because readField consumes each known child's end tag and skip
     * that of any other child.
     */
    public static NotificationChannel parse(XmlResourceParser parser) throws XmlPullParserException,
            IOException, InitializationException {
        NotificationChannel notificationChannel = new NotificationChannel();
        // Each known child's end tag is consumed by readField, so the first END_TAG seen here is
        // the channel's own.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            switch (tag) {
                case KEY_ID:
                    notificationChannel.id = readField(parser, KEY_ID);
                    break;
                case KEY_NAME:
                    notificationChannel.name = readField(parser, KEY_NAME);
                    break;
                case KEY_IMPORTANCE:
                    // Non-numeric text throws NumberFormatException, which the config parser's
                    // catch reports as a format error.
                    notificationChannel.importance = Integer.parseInt(readField(parser, KEY_IMPORTANCE));
                    break;
                case KEY_DESCRIPTION:
                    notificationChannel.description = readField(parser, KEY_DESCRIPTION);
                    break;
                case KEY_ALERT:
                    notificationChannel.alert = readField(parser, KEY_ALERT);
                    break;
                case KEY_BADGE:
                    notificationChannel.showBadge = Boolean.parseBoolean(readField(parser, KEY_BADGE));
                    break;
                case KEY_VIBRATE:
                    notificationChannel.vibrate = Boolean.parseBoolean(readField(parser, KEY_VIBRATE));
                    break;
                default:
                    // Moves past the whole unknown element, nested children included, leaving the
                    // parser on its end tag.
                    NotificationChannelConfigParser.skip(parser);
            }
        }
        // readField returns "" for an empty element such as <id></id>, so an empty tag fails here
        // just like a missing one.
        if (StringUtils.isEmpty(notificationChannel.id)) {
            throw new InitializationException("<id> tag not present or empty for one of the " +
                    "notification channels specified in channel_config.xml." +
                    "Each notification channel must have a valid id.");
        }
        if (StringUtils.isEmpty(notificationChannel.name)) {
            throw new InitializationException("<name> tag not present or empty for one of the " +
                    "notification channels specified in channel_config.xml." +
                    "Each notification channel must have a valid name(this name is also visible to " +
                    "the user in notification settings for Android 8.0 and above.");
        }
        if (notificationChannel.importance == -1) {
            throw new InitializationException("<importance> tag not present or empty for one of the " +
                    "notification channels specified in channel_config.xml." +
                    "Each notification channel must have a valid importance value (from 0 to 4). " +
                    "0 - INTERRUPTION_FILTER_UNKNOWN , " +
                    "1 - INTERRUPTION_FILTER_ALL , " +
                    "2 - INTERRUPTION_FILTER_PRIORITY , " +
                    "3 - INTERRUPTION_FILTER_NONE , " +
                    "4 - INTERRUPTION_FILTER_ALARMS . see more details here : " +
                    "https://developer.android.com/reference/android/app/NotificationManager#IMPORTANCE_NONE");
        }

        // The alert is only tried here; a failure is logged and the channel is still returned.
        if (StringUtils.isNotEmpty(notificationChannel.alert) && !StringUtils.equalsIgnoreCase(notificationChannel.alert, "null")) {
            try {
                Uri.parse(notificationChannel.alert);
            } catch (Exception e) {
                PushLog.w(TAG, "Error setting alert for notification channel : " + notificationChannel.id);
            }
        }
        return notificationChannel;

    }

    /**
     * After the text node, nextTag moves to the closing tag, which require then confirms. An
     * element with no text goes straight to its end tag and yields "". Any child element inside
     * the field makes require throw.
     */
    private static String readField(XmlResourceParser parser, String field) throws IOException, XmlPullParserException {
        String text = "";
        parser.require(XmlPullParser.START_TAG, null, field);
        if (parser.next() == XmlPullParser.TEXT) {
            text = parser.getText();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, field);

        return text;
    }

    public android.app.NotificationChannel getAndroidNotificationChannel() {
        // The platform channel class exists only from Android 8.0 (API 26), so callers must run on
        // that level or above.
        android.app.NotificationChannel notificationChannel = new android.app.NotificationChannel(id, name, importance);
        if (StringUtils.isNotEmpty(description)) {
            notificationChannel.setDescription(description);
        }
        if (StringUtils.isNotEmpty(alert)) {
            try {
                if (StringUtils.equalsIgnoreCase(alert, "null")) {
                    // The text "null" (any case) turns the channel's sound off.
                    notificationChannel.setSound(null, null);
                } else {
                    notificationChannel.setSound(Uri.parse(alert), new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build());
                }

            } catch (Exception e) {
                PushLog.w(TAG, "Error setting alert for notification channel : " + id);
            }
        }
        // When vibrate is false, enableVibration is not called and the platform default stays in
        // place.
        if (vibrate) {
            notificationChannel.enableVibration(vibrate);
        }
        notificationChannel.setShowBadge(showBadge);
        return notificationChannel;
    }

    public String getAlert() {
        return alert;
    }

    public Uri getAlertUri() {
        if (StringUtils.isNotEmpty(alert)) {
            if (StringUtils.equalsIgnoreCase(alert, "null")) {
                return null;
            }
            return Uri.parse(alert);
        }
        return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
