/*
 * Robolectric tests of BreakingPush start-up and state. They cover reading manifest meta-data and
 * the channel config, refusing to initialise when a required value is missing or empty, the log
 * level, stored channel subscriptions, and configuration listeners. metaData exposes the package's
 * live meta-data bundle, which the other test classes in this package also write to. Tests that
 * change it either restore it or run a new BreakingPush against it.
 */
package com.pelrivo.breakingpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.pelrivo.breakingpush.libraryconfiguration.PushConfigurationUpdateListener;
import com.pelrivo.breakingpush.utils.NotificationChannel;
import com.pelrivo.breakingpush.utils.PushLog;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class BreakingPushTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** The application's meta-data, as BreakingPush reads it. */
    static Bundle metaData() {
        Application app = RuntimeEnvironment.getApplication();
        // The bundle belongs to the shadow package manager and is not a copy, so puts and removes
        // here change what later meta-data reads return.
        return shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
    }

    @Test
    public void appStartInitialisesFromManifestAndChannelConfig() {
        // the Application's onCreate has run BreakingPush.onApplicationCreate
        assertTrue(BreakingPush.getInstance().isInitialized());
        // The channel with id "default" is created at app start with the name, importance and
        // description from the channel config.
        android.app.NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel("default");
        assertEquals("Default", channel.getName());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, channel.getImportance());
        assertEquals("Breaking news", channel.getDescription());
    }

    @Test
    public void unknownChannelTagIsSkippedWithWhatItHolds() throws Exception {
        XmlPullParser xml = Xml.newPullParser();
        // The group element holds a nested empty tag and text. parse has to skip it whole so that
        // the name and importance after it are still read.
        xml.setInput(new StringReader("<channel><id>news</id><group><x/>y</group><name>News</name><importance>4</importance></channel>"));
        // Moves the parser onto the opening channel tag before it is handed over.
        xml.next();
        // the resource parser's XmlPullParser part is all that parse reads
        XmlResourceParser parser = (XmlResourceParser) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{XmlResourceParser.class}, (proxy, method, args) -> method.invoke(xml, args));
        android.app.NotificationChannel channel = NotificationChannel.parse(parser).getAndroidNotificationChannel();
        assertEquals("News", channel.getName());
        // Importance 4 in the XML is IMPORTANCE_HIGH.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void missingOrEmptyManifestValuesLeaveLibraryUninitialised() {
        // Each case removes or blanks one required key and expects the exception message that
        // names it.
        assertInitialisationFails("Application ID is missing the metadata", "com.pelrivo.breakingpush.APP_ID", null);
        assertInitialisationFails("Application ID is empty the metadata", "com.pelrivo.breakingpush.APP_ID", "");
        assertInitialisationFails("Application Secret is missing the metadata", "com.pelrivo.breakingpush.APP_SECRET", null);
        assertInitialisationFails("Invalid Service Type!", "com.pelrivo.breakingpush.SERVICE_TYPE", null);
    }

    private void assertInitialisationFails(String message, String key, String value) {
        // A copy taken before the edit; putAll at the end puts back removed keys and overwrites
        // changed ones.
        Bundle original = new Bundle(metaData());
        if (value == null) {
            metaData().remove(key);
        } else {
            metaData().putString(key, value);
        }
        // A new instance, not the singleton, so the failed start cannot leave the shared one
        // uninitialised.
        BreakingPush push = new BreakingPush();
        try {
            push.onApplicationCreate(app);
            fail(message);
        } catch (InitializationException e) {
            assertEquals(message, e.getMessage());
        }
        // After the exception the instance reports itself uninitialised and has no subscribed
        // channels.
        assertFalse(push.isInitialized());
        assertTrue(push.getSubscribedChannels().isEmpty());
        metaData().putAll(original);
    }

    @Test
    public void logLevelIsInfoUnlessMetaDataSetsOne() throws Exception {
        // At the default INFO level the debug line is dropped and the info line is logged.
        PushLog.d("PushLogTest", "debug at INFO");
        PushLog.i("PushLogTest", "info at INFO");
        // Log.DEBUG set in meta-data takes effect when a new instance starts, so the next debug
        // line is logged. The level lives in PushLog, not in the instance, so it is set back to
        // INFO afterwards.
        metaData().putInt("com.pelrivo.breakingpush.LOG_LEVEL", Log.DEBUG);
        new BreakingPush().onApplicationCreate(app);
        PushLog.d("PushLogTest", "debug at DEBUG");
        PushLog.setLogLevel(Log.INFO);
        assertEquals(List.of("info at INFO", "debug at DEBUG"),
                ShadowLog.getLogsForTag("PushLogTest").stream().map(log -> log.msg).toList());
    }

    @Test
    public void subscriptionsSurviveANewInstance() throws Exception {
        BreakingPush push = BreakingPush.getInstance();
        // the app's first start subscribed "DEF"
        assertEquals(Collections.singletonList("DEF"), push.getSubscribedChannels());
        // Empty names are ignored, and so is unsubscribing from "weather", which was never
        // subscribed. The stored set ends up as DEF, local and news.
        push.unSubscribe("");
        push.subscribeToPushChannels(new String[]{"news", "sport", ""});
        push.subscribe("local");
        push.unsubscribeToPushChannels(Arrays.asList("sport", "weather"));

        BreakingPush restarted = new BreakingPush();
        restarted.onApplicationCreate(app);
        // The list comes back as DEF, local, news, not in subscription order, since news was added
        // before local.
        assertEquals(Arrays.asList("DEF", "local", "news"), restarted.getSubscribedChannels());

        restarted.unSubscribeAll();
        // unSubscribeAll on the restarted instance also empties what the first instance reports,
        // so both read the same stored subscriptions.
        assertTrue(push.getSubscribedChannels().isEmpty());
    }

    @Test
    public void configurationValuesTellListenersOfChanges() {
        BreakingPush push = BreakingPush.getInstance();
        // A one-element array so that the lambda can increment the count.
        int[] changes = {0};
        PushConfigurationUpdateListener listener = () -> changes[0]++;
        push.registerConfigurationChangeListener(listener);

        push.addConfiguration("team", "blue");
        assertEquals("blue", push.getConfiguration("team"));
        push.addConfiguration("team", "red");
        assertEquals("red", push.getConfiguration("team"));
        push.removeConfiguration("team");
        assertNull(push.getConfiguration("team"));
        // An add, an overwrite and a remove each notify once, which makes three.
        assertEquals(3, changes[0]);

        push.unregisterConfigurationChangeListener(listener);
        push.addConfiguration("team", "green");
        // After unregistering, a further add does not reach the listener.
        assertEquals(3, changes[0]);
    }
}
