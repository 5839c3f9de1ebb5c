/*
 * Keeps one media-style playback notification for the app's player up to date, through a
 * process-wide singleton whose context has to be set with with() before any other call. Refresh
 * paths such as show(), updateMetaData() and updateForNotificationPlayStop() get playing, seekable
 * and live flags either from the bound player service or from the extras saved on the last built
 * notification. They pass those flags to buildNotification, which picks transport actions from
 * AppConfig, and then post the result under a fixed id. The cached title, artist text and icons
 * fill each build, and the reused builder is handed to the player service so its media session
 * matches the notification. Cover art is read from an image document store or downloaded on a
 * worker thread, which then shows the notification again, and reset() drops the cached state and
 * builder.
 */
package de.pelrivo.webapp.library.player.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.core.app.NotificationCompat;
import androidx.media.session.MediaButtonReceiver;

import com.cloudant.sync.documentstore.Attachment;
import com.pelrivo.media.library.service.ExoPlayerService;
import com.squareup.picasso.Picasso;

import de.pelrivo.webapp.library.Application;
import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.activity.MainActivity;
import de.pelrivo.webapp.library.config.AppConfig;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * There is one shared instance, and nearly every method reads context, so with() has to run before
 * them.
 */
public class MediaNotification {

    public static final String OPEN_PLAYER = "webview.open.player";
    private static final String TAG = "MediaNotification";
    /**
     * Every notify, cancel and active-notification lookup uses this fixed id, so each post
     * replaces the earlier playback notification instead of adding another.
     */
    private static final int notificationId = 1;
    /**
     * Static, but reassigned from context.getSystemService before each use.
     */
    private static NotificationManager notificationManager;

    private static MediaNotification instance;
    /**
     * Cover bitmap; null makes getLargeIcon decode and cache the default resource on its next
     * read.
     */
    Bitmap largeIcon;
    /**
     * Cover source last applied through setLargeIconURL, either an http URL or a document id in
     * the images store; updateMetaData compares incoming covers against it.
     */
    String largeIconURL;
    /**
     * Last successfully built notification; buildNotification returns it unchanged when building
     * throws, or null before the first build.
     */
    Notification notification;
    private Context context;
    /**
     * Set by show and updateForNotificationPlayStop, and cleared by reset, or by hide only when
     * the fixed id was still active; setSmallIcon and hide read it.
     */
    private boolean isShown;
    /**
     * Cached title and artist line; the getters replace null or empty values with string-resource
     * defaults and store those defaults.
     */
    String contentTitle, contentText;
    /**
     * Zero means not resolved yet; getSmallIcon then asks the resource helper.
     */
    int smallIcon = 0;
    /**
     * Reused across builds until reset(); its extras (canSeek, isLive, isPlaying) hold the stored
     * playback state used when the service is not bound.
     */
    NotificationCompat.Builder notificationBuilder = null;

    //Singleton Pattern
    public static MediaNotification getInstance() {
        // Created on first call; later calls return the same object with whatever context was set
        // last.
        if (instance == null) {
            instance = new MediaNotification();
        }
        return instance;
    }

    /**
     * Stores the context used for resources, system services and pending intents, and returns this
     * so calls chain as getInstance().with(ctx).
     */
    public MediaNotification with(Context context) {
        this.context = context;
        return this;
    }

    //full playback control
    public List<NotificationCompat.Action> getCurrentPlayerActions(boolean isPlaying, boolean canSeek, boolean isLive) {

        // buildNotification calls this with (isPlaying, canSeek, isLive), so the third flag
        // selects the live branch and the second enables rewind and fast forward. isPlaying is
        // negated before it is passed on, so a playing state yields a pause or stop control and a
        // paused state yields the play control.
        boolean isPlaylistAvailable = false;

        // Skip buttons appear only when the player's current metadata reports a playlist.
        if ((Player.getInstance().getMetaData() != null) && Player.getInstance().getMetaData().hasPlaylist) {
            isPlaylistAvailable = true;
        }

        AppConfig appConfig = Application.getInstance().getAppConfig();
        // For live streams the seek buttons also need this config switch; the non-live seekable
        // branch below ignores it.
        boolean showFastForwardAndRewind = canSeek && appConfig.showNotificationFastFwdAndRewindActionsForSeekableLiveStreams();
        boolean showPauseForLiveStream = appConfig.showNotificationPauseForLiveStreams();
        // Pause and stop are complements here, so exactly one of them is true, and every branch
        // below therefore ends up with one central control. Example: pause disabled for live
        // streams gives showPause false and showStop true, so a playing live stream gets a Stop
        // button.
        boolean showStopInsteadPause = !appConfig.showNotificationPauseForLiveStreams();

        if (isLive) {
            boolean showStopIconForLiveStreamsPause = false;
            if (showPauseForLiveStream) {
                showStopIconForLiveStreamsPause = appConfig.showStopIconForLiveStreamsWithPauseAction();
            }
            // Example: a playing, seekable live stream with a playlist, pause allowed with a stop
            // icon and fast forward allowed yields rewind, previous, pause drawn as stop, next and
            // forward, which is five actions.
            return getNotificationActions(!isPlaying, showPauseForLiveStream, showStopInsteadPause, showFastForwardAndRewind,
                    isPlaylistAvailable, showStopIconForLiveStreamsPause);
        }
        else if (canSeek)
            return getNotificationActions(!isPlaying, true, false, true, isPlaylistAvailable, false);
        else
            return getNotificationActions(!isPlaying, false, true, false, isPlaylistAvailable, false);
    }

    /**
     * Here showPlay true means the play control is wanted. showStop wins when both showStop and
     * showPause are set. The order built here is what the compact-view indices in
     * buildNotification rely on.
     */
    private List<NotificationCompat.Action> getNotificationActions(boolean showPlay, boolean showPause, boolean showStop, boolean showFastForwardAndRewind, boolean isPlaylistAvailable, boolean showStopIconForPause) {
        // Actions are ordered from left to right. Rewind and fast forward are added as a pair
        // around previous and next, which are also added as a pair, so the central control always
        // sits in the middle.
        List<NotificationCompat.Action> playerNotificationActions = new ArrayList<>();

        if (showFastForwardAndRewind) {
            playerNotificationActions.add(getRewindAction().build());
        }

        if (isPlaylistAvailable) {
            playerNotificationActions.add(getSkipToPrevAction().build());
        }

        // At most one central control is added; with all three flags false, none is added.
        if (showPlay) {
            playerNotificationActions.add(getPlayAction().build());
        } else if (showPause || showStop) {
            if (showStop) {
                playerNotificationActions.add(getStopAction().build());
            } else if (showPause) {
                // This variant still sends ACTION_PAUSE; only its icon and label read as Stop.
                if(showStopIconForPause)
                    playerNotificationActions.add(getPauseActionWithStopIcon().build());
                else
                    playerNotificationActions.add(getPauseAction().build());
            }
        }

        if (isPlaylistAvailable) {
            playerNotificationActions.add(getSkipToNextAction().build());
        }

        if (showFastForwardAndRewind) {
            playerNotificationActions.add(getFastForwardAction().build());
        }

        return playerNotificationActions;
    }

    /**
     * Builds the notification but does not post it; callers post the result under the fixed id. As
     * a side effect, the three flags are stored in the builder's extras.
     */
    public Notification buildNotification(boolean isPlaying, boolean canSeek, boolean isLive) {

        try {
            List<NotificationCompat.Action> actions = getCurrentPlayerActions(isPlaying, canSeek, isLive);

            // The builder is created once and reused until reset(). On Android O and later,
            // the PUSH_STREAM_CHANNEL_ID channel has to exist or the notification is not displayed.
            if (notificationBuilder == null)
                notificationBuilder = new NotificationCompat.Builder(context, Application.PUSH_STREAM_CHANNEL_ID);

            Intent intent = new Intent(context, MainActivity.class);

            // Tapping the notification body opens MainActivity. Request code 0 with
            // FLAG_UPDATE_CURRENT reuses and updates one PendingIntent on every build, and Android
            // 12 targets need either FLAG_IMMUTABLE or FLAG_MUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            notificationBuilder.setContentIntent(pendingIntent);

            notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setSmallIcon(getSmallIcon());

            // Because the builder is reused, old actions are dropped first through its public
            // mActions list; otherwise each rebuild would append another row of buttons.
            notificationBuilder.mActions.clear();
            for (NotificationCompat.Action action : actions) {
                notificationBuilder.addAction(action);
            }

            // setExtras replaces the builder's extras, so these three flags are what show,
            // updateNotificationFromService, updateMetaData, updateForNotificationPlayStop and
            // isNotificationBuilderLiveStream read back as the last known state.
            Bundle bundle = new Bundle();
            bundle.putBoolean("canSeek", canSeek);
            bundle.putBoolean("isLive", isLive);
            bundle.putBoolean("isPlaying", isPlaying);
            notificationBuilder.setExtras(bundle);

            androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();

            boolean isPlaylistAvailable = false;
            if ((Player.getInstance().getMetaData() != null) && Player.getInstance().getMetaData().hasPlaylist) {
                isPlaylistAvailable = true;
            }
            // Compact view shows up to three actions, chosen by index into the list above.
            // Possible sizes: a lone central control gives 1, so middle is 0; previous, play, next
            // or rewind, play, forward gives 3, and all three are shown; the full five-action row
            // uses indices 0, 2 and 4, which keep rewind, play and forward.
            int middle = actions.size() / 2;
            if (actions.size() == 3)
                mediaStyle.setShowActionsInCompactView(0, 1, 2);
            else if ((actions.size() > 3) && isPlaylistAvailable)
                mediaStyle.setShowActionsInCompactView(0, 2, 4);
            else
                mediaStyle.setShowActionsInCompactView(middle);

            // Linking the session token lets system media controls follow the player's session;
            // without a token the style is still applied.
            MediaSessionCompat.Token token = Player.getInstance().getMediaSessionToken();
            if (token != null) {
                mediaStyle.setMediaSession(token);
            }

            notificationBuilder.setStyle(mediaStyle);
            notificationBuilder.setContentTitle(getContentTitle())
                    .setContentText(getContentText())
                    .setLargeIcon(getLargeIcon())
                    .setAutoCancel(false)
                    .setShowWhen(false)
                    .setCategory(NotificationCompat.CATEGORY_TRANSPORT);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setChannelId(Application.PUSH_STREAM_CHANNEL_ID);
            }

            // Any exception in this block leaves notification untouched, so the caller gets the
            // previous build or null.
            notification = notificationBuilder.build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return notification;
    }

    /**
     * Rebuilds and reposts from the current state without sending service metadata or touching
     * isShown; does nothing during fullscreen video or before player setup.
     */
    public void updateNotificationFromService() {
        Log.w(TAG, "updateNotificationFromService");
        // don't update the notification if the landscape is active
        if (Player.getInstance().isFullScreenVideo())
            return;

        // check if setup is done otherwise do nothing
        if (!Player.getInstance().isPlayerSetupDone())
            return;


        try {
            boolean isPlaying;
            boolean canSeek;
            boolean isLive;

            // A bound service supplies live state, with buffering counted as playing so the
            // pause-side control stays during stalls. Otherwise the flags from the last build's
            // extras are used, and with no builder yet every flag is false.
            if (Player.getInstance().isServiceBound()) {
                isPlaying = Player.getInstance().isPlaying() || Player.getInstance().isBuffering();
                isLive = Player.getInstance().isLiveStream();
                canSeek = Player.getInstance().canSeek();
            } else if (notificationBuilder != null) {
                Bundle bundle = notificationBuilder.getExtras();
                isPlaying = bundle != null && bundle.getBoolean("isPlaying", false);
                canSeek = bundle != null && bundle.getBoolean("canSeek", false);
                isLive = bundle != null && bundle.getBoolean("isLive", false);
            } else {
                isPlaying = false;
                canSeek = false;
                isLive = false;
            }

            Log.w(TAG, "updateNotificationFromService :: isPlaying = " + isPlaying + " >> canSeek = " + canSeek + " >> isLive = " + isLive);

            Notification notification = buildNotification(isPlaying, canSeek, isLive);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Posting under the fixed id replaces whatever playback notification is currently
            // shown.
            notificationManager.notify(notificationId, notification);
            Log.w(TAG, "updateNotificationFromService :: NotificationManager - notify");

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Full refresh: rebuilds, posts, hands the builder to the service and pushes the current
     * title, artist and cover to the media session.
     */
    public void show() {
        // don't show the notification if the landscape is active or player is not setup
        if (Player.getInstance().isFullScreenVideo() || !Player.getInstance().isPlayerSetupDone())
            return;

        Log.d(TAG, "show");
        try {
            boolean isPlaying;
            boolean canSeek;
            boolean isLive;

            if (Player.getInstance().isServiceBound()) {
                isPlaying = Player.getInstance().isPlaying() || Player.getInstance().isBuffering();
                isLive = Player.getInstance().isLiveStream();
                canSeek = Player.getInstance().canSeek();
            } else if (notificationBuilder != null) {
                Bundle bundle = notificationBuilder.getExtras();
                isPlaying = bundle != null && bundle.getBoolean("isPlaying", false);
                canSeek = bundle != null && bundle.getBoolean("canSeek", false);
                isLive = bundle != null && bundle.getBoolean("isLive", false);
            } else {
                isPlaying = false;
                canSeek = false;
                isLive = false;
            }

            Notification notification = buildNotification(isPlaying, canSeek, isLive);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
            Log.d(TAG, "update Notification :: isPlaying - " + isPlaying + " >> canSeek - " + canSeek + " >> isLive - " + isLive);

            //update data in service to update session state
            Player.getInstance().updateNotificationBuilderToService(notificationBuilder);

            Bitmap bitmap = getLargeIcon();
            // Default cover decoded fresh, passed to the service as a placeholder next to the
            // current bitmap.
            Bitmap placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
            ExoPlayerService.MediaMetadata metaData = new ExoPlayerService.MediaMetadata(getContentTitle(), getContentText(), largeIconURL, bitmap, placeholderBitmap, false);
            // A bound service receives the bitmaps directly. Otherwise only title, artist and
            // cover URL go out in a broadcast, restricted by setPackage to this app.
            if (Player.getInstance().isServiceBound())
                Player.getInstance().updateMediaMetadataToService(metaData);
            else {
                Context appContext = context.getApplicationContext();
                if (appContext != null) {
                    Intent intent = new Intent("com.pelrivo.mediasession.metadata.update");
                    intent.setPackage(appContext.getPackageName());
                    intent.putExtra("metaTitle", metaData.title);
                    intent.putExtra("metaArtist", metaData.artist);
                    intent.putExtra("metaCover", metaData.coverURL);
                    intent.setPackage(appContext.getPackageName());
                    appContext.sendBroadcast(intent);
                }
            }

            // Set only after notify has succeeded; an exception above leaves the earlier value.
            isShown = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks the system rather than isShown: true only while a notification with the fixed id is
     * still listed as active for this app.
     */
    public boolean isVisible() {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null)
            return false;
        for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
            if (notification.getId() == notificationId) {
                return true;
            }
        }
        return false;
    }

    private NotificationCompat.Action.Builder getStopAction() {
        return getAction(PlaybackStateCompat.ACTION_STOP, R.drawable.ic_notification_stop, "Stop");
    }

    private NotificationCompat.Action.Builder getPlayAction() {
        return getAction(PlaybackStateCompat.ACTION_PLAY, R.drawable.ic_notification_play, "Play");
    }

    private NotificationCompat.Action.Builder getPauseActionWithStopIcon() {
        return getAction(PlaybackStateCompat.ACTION_PAUSE, R.drawable.ic_notification_stop, "Stop");
    }

    private NotificationCompat.Action.Builder getPauseAction() {
        return getAction(PlaybackStateCompat.ACTION_PAUSE, R.drawable.ic_notification_pause, "Pause");
    }

    private NotificationCompat.Action.Builder getFastForwardAction() {
        return getAction(PlaybackStateCompat.ACTION_FAST_FORWARD, R.drawable.ic_notification_skip_for, "forward");
    }

    private NotificationCompat.Action.Builder getRewindAction() {
        return getAction(PlaybackStateCompat.ACTION_REWIND, R.drawable.ic_notification_skip_back, "rewind");
    }

    private NotificationCompat.Action.Builder getSkipToNextAction() {
        return getAction(PlaybackStateCompat.ACTION_SKIP_TO_NEXT, R.drawable.ic_notification_skip_next, "Next");
    }

    private NotificationCompat.Action.Builder getSkipToPrevAction() {
        return getAction(PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS, R.drawable.ic_notification_skip_prev, "Prev");
    }

    private NotificationCompat.Action.Builder getAction(long keyAction, @DrawableRes int icon, CharSequence title) {
        // MediaButtonReceiver wraps the PlaybackStateCompat action as a media button intent for
        // the app's media button receiver, so taps reach the player's media session, not this
        // class.
        PendingIntent actionIntent = MediaButtonReceiver.buildMediaButtonPendingIntent(context, keyAction);
        return new NotificationCompat.Action.Builder(icon, title, actionIntent);
    }

    public void updateNotificationWithMetadata(Player.MetaData metaData, boolean isPlaying, boolean isLive, boolean isSeekable, boolean updateNotifControls, boolean updateForceNotification) {
        // Extras are rewritten only when controls are to be updated; a metadata-only call keeps
        // the stored playback state.
        if (notificationBuilder != null && updateNotifControls) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("canSeek", isSeekable);
            bundle.putBoolean("isLive", isLive);
            bundle.putBoolean("isPlaying", isPlaying);
            notificationBuilder.setExtras(bundle);
        }

        // When paused, with controls requested and no playlist, this goes straight to the full
        // show path. Every other case uses the change-detecting updateMetaData. metaData must be
        // non-null here because hasPlaylist is read directly.
        if (!isPlaying && updateNotifControls && !metaData.hasPlaylist) {
            update();
        } else {
            updateMetaData(metaData, updateNotifControls, updateForceNotification);
        }
    }

    /**
     * Change-detecting refresh: rebuilds only if title, artist or cover differ from the cache, a
     * playlist is present or a rebuild is forced.
     */
    public void updateMetaData(Player.MetaData metaData, boolean updateNotifControls, boolean updateForceNotification) {
        try {
            // don't update the notification if the landscape is active or player is not setup
            if (Player.getInstance().isFullScreenVideo() || metaData == null || !Player.getInstance().isPlayerSetupDone())
                return;

            boolean shouldUpdate = false;
            boolean needToSendMetadataUpdateToService = false;

            Log.d(TAG, "updateMetaData :: updateNotifControls = " + updateNotifControls);

            // A null incoming title is ignored and the cached one stays; any real difference
            // triggers a rebuild and a service metadata push.
            if (!(StringUtils.equals(metaData.metaTitle, contentTitle))) {
                if (metaData.metaTitle != null) {
                    contentTitle = metaData.metaTitle;
                    shouldUpdate = true;
                    needToSendMetadataUpdateToService = true;
                }
            }
            if (!(StringUtils.equals(metaData.metaArtist, contentText))) {
                if (metaData.metaArtist != null) {
                    contentText = metaData.metaArtist;
                    shouldUpdate = true;
                    needToSendMetadataUpdateToService = true;
                }
            }
            if (!(StringUtils.equals(largeIconURL, metaData.metaCover))) {
                // a non-empty icon URL is loaded asynchronously and show() sends the metadata afterwards
                if (StringUtils.isNotEmpty(metaData.metaCover) && metaData.metaCover.startsWith("http")) {
                    setLargeIconURL(metaData.metaCover);
                    if (StringUtils.isNotEmpty(metaData.metaCover))
                        needToSendMetadataUpdateToService = false;
                } else {
                    // Re-applying the cached URL reloads the current cover; an empty cached URL
                    // clears the icon and leaves the metadata push enabled.
                    setLargeIconURL(largeIconURL);
                    if (StringUtils.isNotEmpty(largeIconURL))
                        needToSendMetadataUpdateToService = false;
                }
                shouldUpdate = true;
            }

            // Playlist metadata forces a rebuild even when nothing compared above has changed.
            if (metaData.hasPlaylist) {
                shouldUpdate = true;
            }

            if (updateForceNotification && !shouldUpdate)
                shouldUpdate = true;

            Log.d(TAG, "updateMetaData :: shouldUpdate = " + shouldUpdate);
            Log.d(TAG, "updateMetaData :: needToSendMetadataUpdateToService = " + needToSendMetadataUpdateToService);

            // When nothing changed and nothing forces a rebuild, there is no notify and no service
            // update.
            if (!shouldUpdate) return;

            boolean isPlaying = false;
            boolean isSeekable = false;
            boolean isLive = false;

            // Here loading, not buffering, counts as playing. Fresh player state is taken only
            // when controls are to be updated; otherwise the stored extras keep the controls as
            // last posted, and with no builder all flags stay false.
            if (updateNotifControls && Player.getInstance().isServiceBound()) {
                isPlaying = Player.getInstance().isPlaying() || Player.getInstance().isLoading();
                isLive = Player.getInstance().isLiveStream();
                isSeekable = Player.getInstance().canSeek();
            } else if (notificationBuilder != null) {
                Bundle bundle = notificationBuilder.getExtras();
                isSeekable = bundle != null && bundle.getBoolean("canSeek", false);
                isLive = bundle != null && bundle.getBoolean("isLive", false);
                isPlaying = bundle != null && bundle.getBoolean("isPlaying", false);
            }

            Notification notification = buildNotification(isPlaying, isSeekable, isLive);
            notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationId, notification);
            Log.d(TAG, "updateMetaData :: isPlaying - " + isPlaying + " >> canSeek - " + isSeekable + " >> isLive - " + isLive);

            //update data in service to update session state
            Player.getInstance().updateNotificationBuilderToService(notificationBuilder);

            // Skipped whenever the cover branch applied a non-empty URL; for http URLs the worker
            // thread calls show() when done, and show() sends metadata that includes the new
            // bitmap.
            if (needToSendMetadataUpdateToService) {
                Bitmap bitmap = getLargeIcon();
                Bitmap placeholderBitmap = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
                ExoPlayerService.MediaMetadata metaDataInfo = new ExoPlayerService.MediaMetadata(getContentTitle(), getContentText(), largeIconURL, bitmap, placeholderBitmap, false);
                if (Player.getInstance().isServiceBound())
                    Player.getInstance().updateMediaMetadataToService(metaDataInfo);
                else {
                    Context appContext = context.getApplicationContext();
                    if (appContext != null) {
                        Intent intent = new Intent("com.pelrivo.mediasession.metadata.update");
                        intent.putExtra("metaTitle", metaDataInfo.title);
                        intent.putExtra("metaArtist", metaDataInfo.artist);
                        intent.putExtra("metaCover", metaDataInfo.coverURL);
                        intent.setPackage(appContext.getPackageName());
                        appContext.sendBroadcast(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //MediaMetadata change and isPlaying state change
    public void update() {

        try {
            // Delegates to show(), which rebuilds from the current state; setSmallIcon and
            // updateNotificationWithMetadata route through here.
            if (!Player.getInstance().isFullScreenVideo() && Player.getInstance().isPlayerSetupDone()) {
                show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void reset() {
        Log.d(TAG, "reset");
        try {
            // Empty strings rather than null, so the getters put the defaults back on their next
            // read.
            contentTitle = "";
            contentText = "";
            largeIconURL = null;
            largeIcon = null;
            // Dropping the builder also drops the stored extras, so until the next build the
            // unbound fallbacks give all-false state and isNotificationBuilderLiveStream returns
            // false.
            notificationBuilder = null;
            isShown = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the isLive flag stored by the last build; returns false when there is no builder or
     * no extras.
     */
    public boolean isNotificationBuilderLiveStream() {
        if (notificationBuilder != null) {
            Bundle bundle = notificationBuilder.getExtras();
            if ((bundle != null) && bundle.getBoolean("isLive", false))
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    public void updateForNotificationPlayStop(boolean requestStopped) {

        try {
            if (!Player.getInstance().isFullScreenVideo() && Player.getInstance().isPlayerSetupDone()) {
                Log.d(TAG, "updateForNotificationPlayStop :: " + requestStopped);
                // A requested stop builds the play control, a resume the pause or stop control.
                // The seek and live flags come from the last extras.
                boolean isPlaying = !requestStopped;
                boolean isSeekable = false;
                boolean isLive = false;
                if (notificationBuilder != null) {
                    Bundle bundle = notificationBuilder.getExtras();
                    isSeekable = bundle != null && bundle.getBoolean("canSeek", false);
                    isLive = bundle != null && bundle.getBoolean("isLive", false);
                }

                // buildNotification writes the requested isPlaying into the extras, so later
                // fallbacks see the new state.
                Notification notification = buildNotification(isPlaying, isSeekable, isLive);
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(notificationId, notification);

                Log.d(TAG, "updateForNotificationPlayStop :: isPlaying - " + isPlaying + " >> canSeek - " + isSeekable + " >> isLive - " + isLive);

                //update data in service to update session state
                Player.getInstance().updateNotificationBuilderToService(notificationBuilder);

                isShown = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void hide() {
        Log.d(TAG, "hide");
        try {
            // Cancels only while the fixed id is still active; if it was already removed, isShown
            // stays true.
            if (isShown) {
                notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    for (StatusBarNotification notification : notificationManager.getActiveNotifications()) {
                        if (notification.getId() == notificationId) {
                            notificationManager.cancel(notificationId);
                            isShown = false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.w(getClass().getSimpleName(), e);
        }
    }

    public String getContentTitle() {
        if (contentTitle == null || contentTitle.isEmpty()) {
            // The default is stored, so later comparisons in updateMetaData see it rather than an
            // empty string.
            contentTitle = context.getString(R.string.player_notification_title);
        }
        return contentTitle;
    }

    public void setContentTitle(String title) {
        this.contentTitle = title;
    }

    public String getContentText() {
        if (contentText == null || contentText.isEmpty()) {
            contentText = context.getString(R.string.app_name);
        }
        return contentText;
    }

    public void setContentText(String text) {
        this.contentText = text;
    }

    public int getSmallIcon() {
        // Android resource ids are never 0, so 0 works as the unset marker.
        if (smallIcon == 0) {
            smallIcon = Application.getResourceHelper().getNotificationSmallIcon();
        }
        return smallIcon;
    }

    public void setSmallIcon(@DrawableRes int smallIcon) {
        this.smallIcon = smallIcon;

        // Changing the icon of a shown notification rebuilds and reposts it.
        if (isShown) {
            update();
        }
    }

    public Bitmap getLargeIcon() {
        if (largeIcon == null) {
            // Decoded once and cached until setLargeIcon replaces or clears it.
            largeIcon = BitmapFactory.decodeResource(context.getResources(), Application.getResourceHelper().getNotificationLargeIcon());
        }
        return largeIcon;
    }

    public void setLargeIcon(Bitmap largeIcon) {
        this.largeIcon = largeIcon;
        // A null bitmap clears the cache but leaves the builder's previous icon; the next
        // buildNotification sets the default through getLargeIcon.
        if (notificationBuilder != null && largeIcon != null) {
            notificationBuilder.setLargeIcon(largeIcon);
        }
    }

    public Notification getNotification() {
        return notification;
    }

    public NotificationCompat.Builder getNotificationBuilder() {
        return notificationBuilder;
    }

    public void setLargeIconURL(String url) {
        this.largeIconURL = url;
        // A null or empty URL clears the cover, so builds fall back to the default.
        if (this.largeIconURL == null || this.largeIconURL.isEmpty()) {
            setLargeIcon(null);
            return;
        }

        // Anything not starting with http is treated as a document id in the images store and read
        // on the calling thread. A missing attachment, or data that BitmapFactory cannot decode,
        // clears the cover.
        if (!StringUtils.startsWith(largeIconURL, "http")) {
            File cloudantStoreFile = Utils.getCloudantStoreFile(context);
            SyncDocumentStore cloudantDS = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantStoreFile);

            Attachment att = cloudantDS.getAttachmentFromDoc(largeIconURL);
            if (att == null) {
                setLargeIcon(null);
                return;
            }

            Bitmap bitmap = null;
            try (InputStream stream = att.getInputStream()) {
                bitmap = BitmapFactory.decodeStream(stream);
            } catch (IOException e) {
                e.printStackTrace();
            }
            setLargeIcon(bitmap);
            return;
        }

        // Picasso's synchronous get() must not run on the main thread, hence the worker. The
        // thread reads the largeIconURL field when it runs, so the latest setLargeIconURL call
        // decides which URL is loaded.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (largeIconURL.startsWith("http")) {
                        final Bitmap bitmap = Picasso.get().load(largeIconURL).get();
                        // The bitmap and show() are applied on the main thread; show() reposts the
                        // notification and sends metadata with the downloaded cover.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                setLargeIcon(bitmap);
                                show();
                            }
                        });
                    } else if (largeIconURL.startsWith("/")) {
                        File cloudantFile = Utils.getCloudantStoreFile(context);
                        SyncDocumentStore cloudantStore = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, cloudantFile);

                        Attachment attach = cloudantStore.getAttachmentFromDoc(largeIconURL);
                        if (attach != null)
                            setLargeIcon(BitmapFactory.decodeStream(attach.getInputStream()));
                    } else {
                        Log.e(TAG, "Unsupported Icon format: " + largeIconURL);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Returns the fixed id, so callers can find or replace this notification.
     */
    public int getNotficationID() {
        return notificationId;
    }

}
