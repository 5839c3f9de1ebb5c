/*
 * Shows one video full screen using the shared Player singleton. onCreate reads the stream URL,
 * subtitle, title, tracking parameters, an optional playlist and the first play bundle from the
 * launching intent into fields. onStart binds the player service and attaches the PlayerView, then
 * posts a Runnable that polls until the service is bound; only then does it register this activity
 * as listener and call playStream. onPause stores the current position in pausedAt, pauses,
 * unregisters and unbinds, so the next onStart/Runnable cycle restarts from that offset.
 * Orientation follows both the sensor callbacks and the fullscreen button, and the stream
 * completing closes the activity.
 */
package de.pelrivo.webapp.library.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.media3.ui.PlayerView;

import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.R;
import de.pelrivo.webapp.library.interfaces.tracking.data.MatomoMediaEvent;
import de.pelrivo.webapp.library.player.Player;
import de.pelrivo.webapp.library.utils.OrientationManager;
import de.pelrivo.webapp.library.utils.PlaylistMediaItem;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FullscreenVideoPlayerActivity extends AppCompatActivity implements ExoPlayerService.ExoVideoPlayerListener, ExoPlayerService.ExoPlayerListener, OrientationManager.OrientationChangeListener {
    private static final String TAG = FullscreenVideoPlayerActivity.class.getSimpleName();

    private String mTitle;
    private String mTrackingTitle, mIVWCategory, mMatomoParams, mQuantumParams;
    private String mStreamURL;
    private String subtitleUrl;
    /**
     * Result of bindService. onPause checks it so that unBindService runs only after a successful
     * bind and only once per bind.
     */
    private boolean serviceBinding = false;
    private Handler mHandler;
    private Player player;
    private String tag;
    /**
     * Playback position in the form Player.getCurrentPosition returns it. It starts at 0 in
     * onCreate, is updated on pause and error, and is handed to PlayerPlayData as the start point,
     * so a pause/resume cycle continues where it stopped.
     */
    private long pausedAt;
    /**
     * True only for the first playStream after onCreate. The Runnable clears it after building the
     * play data, so restarts after onPause/onStart pass false.
     */
    private boolean startVideoPlaybackOnResume = false;
    private Bundle playBundle;
    /**
     * Empty list unless the intent carries a "playlist" extra; it is passed unchanged to
     * PlayerPlayData.
     */
    private List<PlaylistMediaItem> videoObjects = new ArrayList<>();
    private PlayerView playerView;

    FrameLayout main_container;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With force set to false, the opt-out style only fills attributes the current theme has
        // not already defined.
        getTheme().applyStyle(R.style.OptOutEdgeToEdgeEnforcement, false);
        Log.d(TAG, "onCreate");

        setContentView(R.layout.activity_fullscreen);
        mHandler = new Handler();

        // The listener set here on the shared OrientationManager is cleared again in onDestroy.
        OrientationManager orientationManager = OrientationManager.getInstance(this);
        orientationManager.setOrientationChangedListener(this);
        orientationManager.enable();
        startVideoPlaybackOnResume = true;
        pausedAt = 0;

        playerView = findViewById(R.id.fullscreen_player_view);
        main_container = findViewById(R.id.fullscreen_main_container);
        // The sensor variants still allow the device to flip 180 degrees within the chosen
        // landscape or portrait orientation.
        playerView.setFullscreenButtonClickListener(isFullscreen -> {
            Log.d(TAG, "onFullScreenButton Click ::" + isFullscreen);
            if (isFullscreen) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
            }
        });

        // Keeps the toolbar in step with the player controls: it is visible exactly while the
        // controller is shown.
        playerView.setControllerVisibilityListener(new PlayerView.ControllerVisibilityListener() {
            @Override
            public void onVisibilityChanged(int visibility) {
                if (getSupportActionBar() != null) {
                    if (visibility == View.VISIBLE) {
                        getSupportActionBar().show();
                    } else {
                        getSupportActionBar().hide();
                    }
                }
            }
        });
        // Single-video screen: next and previous are hidden, while seeking by fast-forward and
        // rewind stays available.
        showPlayerControls();
        Toolbar toolbar = findViewById(R.id.fullscreen_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        if (getIntent() != null && getIntent().getExtras() != null) {

            // Unchecked cast: the extra is assumed to be a serialized List of PlaylistMediaItem.
            if (getIntent().getExtras().getSerializable("playlist") != null) {
                videoObjects = (List<PlaylistMediaItem>) getIntent().getExtras().getSerializable("playlist");
            }

            mStreamURL = getIntent().getExtras().getString("streamURL");
            // "streamURL" takes precedence; "videoURL" is used only when that extra is missing or
            // empty.
            if (StringUtils.isEmpty(mStreamURL)) {
                mStreamURL = getIntent().getExtras().getString("videoURL");
            }
            mTitle = getIntent().getExtras().getString("title");
            subtitleUrl = getIntent().getExtras().getString("subtitle");
            mTrackingTitle = getIntent().getExtras().getString("trackingTitle");
            mIVWCategory = getIntent().getExtras().getString("trackingIVWCategory");
            mMatomoParams = getIntent().getExtras().getString("matomoParameter");
            mQuantumParams = getIntent().getExtras().getString("quantumCastParameter");
            tag = getIntent().getExtras().getString("tag");

            // Only the first Bundle of the list is copied. A missing or empty list leaves
            // playBundle null, and null is then passed into MetaData.
            List<Bundle> bundleList = (List<Bundle>) getIntent().getSerializableExtra("playBundle");
            if (bundleList != null && bundleList.size() > 0)
                playBundle = new Bundle(bundleList.get(0));
        }
    }

    private void showPlayerControls() {
        playerView.setShowNextButton(false);
        playerView.setShowPreviousButton(false);
        playerView.setShowFastForwardButton(true);
        playerView.setShowRewindButton(true);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    public void onOrientationChanged(int currentOrientation) {
        Log.d(TAG, "onOrientationChanged :: " + currentOrientation);
        // Any other value, such as ORIENTATION_UNDEFINED, leaves the requested orientation
        // unchanged.
        if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.i(TAG, "onStart");
        player = Player.getInstance();
        // Binding can finish after this call returns, which is why the stream is started from the
        // polling Runnable instead of here.
        serviceBinding = player.bindService(this);


        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mTitle);
        }

        // The view is attached before the Runnable starts playback, so the first frames render
        // into this PlayerView.
        player.setup(this, this.playerView, null, Player.MODE_FULLSCREEN_VIDEO);

        // First check after 10 ms; the Runnable then reschedules itself every 200 ms until the
        // service is bound.
        mHandler.postDelayed(runnable, 10);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume");
        // Sticky immersive mode hides the status and navigation bars and lets them reappear only
        // temporarily on a swipe. It is reapplied on every resume.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setStatusBarColor(ContextCompat.getColor(this,R.color.videoplayer_statusbar));
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.i(TAG, "onPause");
        // The position is read before pausing so that the next start seeks back to it.
        pausedAt = Player.getInstance().getCurrentPosition();
        Player.getInstance().pauseStream();
        Player.getInstance().unregisterVideoListener(this);
        Player.getInstance().unregisterPlayerListener(this);

        if (serviceBinding) {
            player.unBindService(this);
            serviceBinding = false;
        }
        // Drops a still-pending start Runnable so that playback does not begin after the activity
        // has left the foreground.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "onStop");
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        OrientationManager.getInstance(this).disable();
        OrientationManager.getInstance(this).setOrientationChangedListener(null);
        // The player is reset only when the current stream is not audio, so an audio stream
        // running in the shared player keeps its state.
        if (!Player.getInstance().isStreamTypeAudio()) {
            player.reset();
        }
        player = null;
    }

    @Override
    public void onBackPressed() {
        // The stream is stopped before finishing; otherwise the shared player would keep playing
        // after the screen closes.
        Player.getInstance().stopStream();
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The toolbar up arrow ends up in the same back handling as the navigation click listener
        // set in onCreate.
        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAudioTrackCreated(AudioTrack adtrack) {
    }

    @Override
    public void onStreamStart() {
        Log.d(TAG, "onStreamStart - called");
    }

    @Override
    public void onStreamComplete() {
        Log.d(TAG, "onStreamComplete - called");
        // Closes the screen once playback reaches the end.
        finish();
    }

    @Override
    public void onStreamStop() {
        Log.d(TAG, "onStreamStop - called");
    }

    @Override
    public void onStreamPause() {
        Log.d(TAG, "onStreamPause - called");
        // Keeps pausedAt current when the user pauses through the player controls, not just
        // through onPause.
        pausedAt = Player.getInstance().getCurrentPosition();
    }

    @Override
    public void onStreamError(Exception e) {
        Log.d(TAG, "onStreamError - error:" + e.getMessage());
        pausedAt = Player.getInstance().getCurrentPosition();
    }

    @Override
    public void onStreamBuffering() {
        Log.d(TAG, "onStreamBuffering - called");
    }

    @Override
    public void onMetaDataUpdate(String title, String artist) {
    }

    @Override
    public void onRenderedFirstFrame() {
    }

    @Override
    public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
    }

    // Retries until the player service is bound, then starts the stream
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Polls instead of waiting for a callback; each failed check reschedules this same
            // Runnable.
            if (!Player.getInstance().isServiceBound()) {
                Log.w(TAG, "Postponing video start");
                mHandler.postDelayed(runnable, 200);
            } else {
                String appName = getString(R.string.app_name);
                Player.MetaData metaData = new Player.MetaData(mTitle, appName, null, null, true, playBundle);
                Player.TrackingData trackingData = new Player.TrackingData();
                trackingData.setAtinternetTitle(mTrackingTitle);
                trackingData.setFirebaseTitle(mTrackingTitle);
                // The IVW category is set only when non-empty; otherwise TrackingData keeps its
                // own value.
                if (StringUtils.isNotEmpty(mIVWCategory)) {
                    trackingData.setIvwCategory(mIVWCategory);
                }
                trackingData.setQuantyooTrackingData(new Player.QuantyooTrackingData(mTrackingTitle, mTitle, appName, "", false));

                // The Matomo parameter string goes into MatomoTrackingData, whose name field also
                // serves as the media title of the Matomo media event.
                Player.MatomoTrackingData matomoTracks = new Player.MatomoTrackingData(mMatomoParams);
                trackingData.setMatomoTrackingData(matomoTracks);
                trackingData.setMatomoMediaEvent(new MatomoMediaEvent.Builder().
                        setMediaTitle(matomoTracks.name).
                        setMediaUrl(FullscreenVideoPlayerActivity.this.mStreamURL).
                        setMediaType("video").
                        build());
                trackingData.setQuantumTrackingData(new Player.QuantumTrackingData(FullscreenVideoPlayerActivity.this.mQuantumParams));
                Log.d(TAG, "Adding listeners and starting stream");
                // Listeners are added on each start and removed in onPause, so a resumed activity
                // receives callbacks again.
                Player.getInstance().registerVideoListener(FullscreenVideoPlayerActivity.this);
                Player.getInstance().registerPlayerListener(FullscreenVideoPlayerActivity.this);
                // pausedAt is the start position here. The other numeric arguments are passed as
                // given.
                Player.PlayerPlayData playerplayData = new Player.PlayerPlayData(
                        getApplicationContext(),
                        mStreamURL,
                        subtitleUrl,
                        tag,
                        true,
                        metaData,
                        trackingData,
                        new Player.AdswizzConfig(),
                        pausedAt,
                        -1,
                        1,
                        Integer.MIN_VALUE,
                        videoObjects,
                        startVideoPlaybackOnResume);
                // Cleared before playStream so that any later start in this activity's life passes
                // false.
                startVideoPlaybackOnResume = false;
                Player.getInstance().playStream(playerplayData);
            }
        }
    };
}
