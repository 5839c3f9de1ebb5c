/*
 * Reads the channel list from an XML resource and picks the default channel from that list. parse
 * expects a root channels element, hands each channel child to NotificationChannel.parse and skips
 * other children. Every failure is turned into an InitializationException.
 * getDefaultAndroidNotificationChannel then chooses one of the parsed channels, or builds a fixed
 * fallback channel.
 */
package com.pelrivo.breakingpush.utils;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;

import com.pelrivo.breakingpush.InitializationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NotificationChannelConfigParser {
    private final static String KEY_CHANNELS = "channels";
    private final static String KEY_CHANNEL ="channel";

    public static List<NotificationChannel> parse(Context context, int notificationChannelConfig) throws InitializationException {
        List<NotificationChannel> notificationChannelList = new ArrayList<>();
        Resources resources = context.getResources();
        try (XmlResourceParser parser = resources.getXml(notificationChannelConfig)) {
            // These two advances must leave the parser on the root channels start tag. If they do
            // not, require throws, and the catch reports it as a format error.
            parser.next();
            parser.next();
            parser.require(XmlPullParser.START_TAG, null, KEY_CHANNELS);
            // The loop ends at the channels end tag, because NotificationChannel.parse and skip
            // each leave the parser on their own element's end tag.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();
                // Starts by looking for the channel tag
                if (StringUtils.equalsIgnoreCase(name, KEY_CHANNEL)) {
                    notificationChannelList.add(NotificationChannel.parse(parser));
                } else {
                    skip(parser);
                }
            }
        }catch (Throwable t){
             if(t instanceof Resources.NotFoundException){
                throw new InitializationException("Could not find channel_config.xml in application's /res/xml folder. Please add a valid notification channel configurations file");
            }else{
                 throw new InitializationException("Notification Channel configuration is not in the correct format. Error : "+t.getLocalizedMessage());
            }
        }

        return notificationChannelList;

    }

    // Returns the default notification channel from the given list, or null if the list is null or empty
    public static android.app.NotificationChannel getDefaultAndroidNotificationChannel(List<NotificationChannel> notificationChannels) {
        if (notificationChannels != null && notificationChannels.size() > 0) {
            String defaultChannelId = "1";
            String defaultChannelName = "Default";
            NotificationChannel defaultNotificationChannel = null;
            // The last channel with id = default/1 or name = "Default" wins
            for (NotificationChannel notificationChannel : notificationChannels) {
                // The ids passed are non-empty, so checkId does a case-insensitive comparison here
                // rather than matching everything.
                if (notificationChannel.checkId(defaultChannelId) ||
                        notificationChannel.checkId("default") ||
                        StringUtils.equalsIgnoreCase(notificationChannel.getName(), defaultChannelName)) {
                    defaultNotificationChannel = notificationChannel;
                }
            }
            // Without such a channel, fall back to a silent built-in default channel
            if (defaultNotificationChannel != null) {
                return defaultNotificationChannel.getAndroidNotificationChannel();
            } else {
                // The fallback channel uses id "default", default importance, vibration on and no
                // badge.
                android.app.NotificationChannel androidNotificationChannel =  new android.app.NotificationChannel("default", defaultChannelName, android.app.NotificationManager.IMPORTANCE_DEFAULT);
                androidNotificationChannel.setSound(null, null);
                androidNotificationChannel.enableVibration(true);
                androidNotificationChannel.setShowBadge(false);
                return androidNotificationChannel;
            }
        }
        return null;
    }

    /**
     * The parser must sit on a START_TAG. Depth counts open elements, so for <a><b/></a> it goes
     * 1, 2, 1, 0 and returns on </a>, leaving the caller's next() to move past it.
     */
    static void skip(XmlResourceParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }



}
