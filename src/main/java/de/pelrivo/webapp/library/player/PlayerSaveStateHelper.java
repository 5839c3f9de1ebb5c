/*
 * Persists playback progress of the media item playing in ExoPlayerService into a local Cloudant
 * document store, using one shared instance. A caller hands in a play-info map through
 * updatePlayerStateForThisStream, or through startPlayerStateUpdate, which loads that map from the
 * store. A Handler runnable then binds the service, reads position and duration, writes the map
 * back and unbinds. It requeues itself every 59 seconds, or 180 for live streams, until playback
 * ends or goes idle. stopPlayerStateUpdate forces a final save, binding first when needed and
 * finishing through the pending-stop flag, and a static sweep deletes remembered progress entries
 * whose timeout has passed.
 */
package de.pelrivo.webapp.library.player;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.cloudant.sync.documentstore.ConflictException;
import com.cloudant.sync.documentstore.DocumentNotFoundException;
import com.cloudant.sync.documentstore.DocumentRevision;
import com.cloudant.sync.documentstore.DocumentStoreException;
import com.cloudant.sync.query.QueryResult;
import com.pelrivo.media.library.service.ExoPlayerService;

import de.pelrivo.webapp.library.datasources.LocalDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class PlayerSaveStateHelper {
    private static final String TAG = "PlayerSaveStateHelper";

    /**
     * Created lazily by getInstance; all callers share this one object and its state.
     */
    private static PlayerSaveStateHelper mInstance = null;

    private boolean isBound = false;
    /**
     * True between a bindService request and onServiceConnected, so unBindService can release a
     * connection that was requested but not yet delivered.
     */
    private boolean isPendingBind = false;
    private ExoPlayerService playerService;
    private Handler playerUpdateHandler;
    private Map<String, Object> mCurrentPlayInfo;
    /**
     * Opened anew for each read or write and set back to null afterwards, so no store stays
     * referenced between updates.
     */
    private LocalDocumentStore localDocumentStore;
    private boolean isUpdateRunning;
    private File cloudantFolder;
    private Context mContext;
    /**
     * Set when a stop is requested while unbound; the next run of the runnable saves once more and
     * then ends the cycle instead of requeuing.
     */
    private boolean isPendingStop;
    /**
     * Item whose progress saveRecentPlayedMediaProgress writes once, on the next save; it is
     * cleared as soon as it is used.
     */
    private String recentPlayedMediaItemId;

    private PlayerSaveStateHelper() {
        playerService = null;
        // The no-argument Handler uses the Looper of the thread that first calls getInstance, so
        // every run of the update runnable happens on that thread.
        playerUpdateHandler = new Handler();
        mCurrentPlayInfo = new HashMap<>();
        localDocumentStore = null;
        isUpdateRunning = false;
        cloudantFolder = null;
        mContext = null;
        isPendingStop = false;
        recentPlayedMediaItemId = null;
    }

    public static PlayerSaveStateHelper getInstance(){
        if(mInstance == null)
            mInstance = new PlayerSaveStateHelper();
        return mInstance;
    }

    private boolean isServiceBound(){
        return this.isBound;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.w(TAG, "onServiceConnected");
            // The cast relies on the service returning its LocalBinder in this process; once
            // bound, the update runnable is rescheduled 50 ms out so the save happens with a live
            // service.
            ExoPlayerService.LocalBinder binder = (ExoPlayerService.LocalBinder) service;
            playerService = binder.getService();
            isBound = true;
            isPendingBind = false;
            playerUpdateHandler.removeCallbacks(playerStateUpdateRunnable);
            playerUpdateHandler.postDelayed(playerStateUpdateRunnable, 50);
            isUpdateRunning = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Log.e(TAG, "onServiceDisconnected");
            isBound = false;
            isPendingBind = false;
            playerService = null;
        }
    };

    private void bindService(Context conxt){
        if(isBound)
            return;
        Log.w(TAG, "Trying to bindService ");
        Intent intent = new Intent(conxt, ExoPlayerService.class);
        conxt.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
        isPendingBind = true;
    }

    /**
     * Returns early when neither bound nor waiting for a bind, so a second call does nothing.
     */
    private void unBindService(Context conxt){
        if(!(isBound || isPendingBind))
            return;
        Log.w(TAG, "Trying to unbindService ");
        conxt.unbindService(mConnection);
        isBound = false;
        isPendingBind = false;
        playerService = null;
    }

    private Runnable playerStateUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // With no play info (never set, or cleared after a stop) the runnable ends without
            // saving, requeuing or binding.
            if(mCurrentPlayInfo.size() <= 0)
                return;

            if (isBound && playerService != null) { // if Service was Bound
                isUpdateRunning = true;
                // State and live flag are read before saving because saveLatestPlayInfoToDB
                // unbinds the service and nulls playerService.
                int playerState = playerService.getPlaybackState();
                boolean isLive = playerService.isLiveStream();
                saveLatestPlayInfoToDB();
                // 4 = ended, 1 = idle
                if(playerState == 4 || playerState == 1 || isPendingStop){
                    // If we reached the End or Idle => Stop the periodic updates
                    playerUpdateHandler.removeCallbacks(playerStateUpdateRunnable);
                    // Clearing the map here makes any later queued run return at the size check.
                    isUpdateRunning = false;
                    isPendingStop  = false;
                    mCurrentPlayInfo.clear();
                }else{
                    // Requeue the Save State again (59 seconds, or 3 minutes for live streams)
                    if(!isLive)
                        playerUpdateHandler.postDelayed(playerStateUpdateRunnable, 59000L);
                    else
                        playerUpdateHandler.postDelayed(playerStateUpdateRunnable, 180000L);
                }
            }else{
                // Each periodic cycle passes through here: saveLatestPlayInfoToDB unbound the
                // service, so the requeued run binds, and onServiceConnected reposts this runnable
                // 50 ms later to do the actual save.
                bindService(PlayerSaveStateHelper.this.mContext.getApplicationContext());
            }
        }
    };

    /**
     * Load the saved play info for the given item and start the periodic state updates.
     *
     * */
    public void startPlayerStateUpdate(Context conxt, String mediaItemId){
        // An empty id returns at once; otherwise the stored document for the id is read and, if it
        // has entries, used as the play info with no recently played item. Nothing starts when the
        // document is missing or empty.
        Log.d(TAG, "startPlayerStateUpdate");
        if(StringUtils.isEmpty(mediaItemId))
            return;
        mContext = conxt;
        cloudantFolder = Utils.getCloudantStoreFile(conxt);
        localDocumentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME,
                cloudantFolder);
        Map<String, Object> savedPlayInfo = localDocumentStore.getDoc(mediaItemId);
        localDocumentStore = null;
        if(savedPlayInfo != null && savedPlayInfo.size() > 0){
            updatePlayerStateForThisStream(conxt, savedPlayInfo, null);
        }
    }

    /**
     * Takes the caller's map by reference, not a copy: later saves add ts, pos, length and
     * complete to it, and a stop clears it. Posting without delay runs a save as soon as the
     * Handler gets to it, or a bind if the service is not connected.
     */
    public void updatePlayerStateForThisStream(Context conxt, Map<String, Object> currentPlayInfo, String recentlyPlayedItemId){
        Log.d(TAG, "updatePlayerStateForThisStream :: " + currentPlayInfo.get("metaTitle"));
        mContext = conxt;
        cloudantFolder = Utils.getCloudantStoreFile(conxt);
        mCurrentPlayInfo = currentPlayInfo;
        // The RunnableCode should ALWAYS have reference to the LATEST 'CurrentPlayInfo' !!!
        playerUpdateHandler.removeCallbacks(playerStateUpdateRunnable);
        playerUpdateHandler.post(playerStateUpdateRunnable);
        isUpdateRunning = true;
        isPendingStop = false;
        recentPlayedMediaItemId = recentlyPlayedItemId;
    }

    public Map<String, Object> getCurrentPlayInfo(){
        // Shallow copy, so callers cannot add or remove keys of the tracked map, though nested
        // values are shared.
        return new HashMap<>(mCurrentPlayInfo);
    }

    public void forceUpdateCurrentPlayInfoNow(Context context){
        Log.d(TAG, "forceUpdateCurrentPlayInfoNow");
        this.mContext = context;
        // Only acts while updates run, swapping the pending 59 s or 180 s delay for an immediate
        // run; the context is stored either way.
        if(!isUpdateRunning)
            return;
        // The RunnableCode should ALWAYS have reference to the LATEST 'CurrentPlayInfo' !!!
        playerUpdateHandler.removeCallbacks(playerStateUpdateRunnable);
        playerUpdateHandler.post(playerStateUpdateRunnable);
    }

    /**
     * Updates a stored document from values the caller supplies, without asking the player; pos
     * and length are stored as given, with no division by 1000 and no complete flag. A missing or
     * empty document means nothing is written.
     */
    public void updatePlayerStateWithoutServiceConnection(Context context, String mediaItemId, double currentPosition, double totalDuration){
        Log.d(TAG, "updatePlayerStateWithoutServiceConnection");
        mContext = context;
        cloudantFolder = Utils.getCloudantStoreFile(context);
        localDocumentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME,
                cloudantFolder);
        Map<String, Object> savedPlayInfo = localDocumentStore.getDoc(mediaItemId);
        if(savedPlayInfo != null && !savedPlayInfo.isEmpty()) {
            savedPlayInfo.put("ts", Utils.getUnixTimestamp());
            savedPlayInfo.put("pos", currentPosition);
            savedPlayInfo.put("length", totalDuration);
            localDocumentStore.insertData(JSONUtils.mapToJSON(savedPlayInfo), mediaItemId);
            localDocumentStore = null;
        }
    }

    public void stopPlayerStateUpdate(Context cntxt){
        Log.d(TAG, "stopPlayerStateUpdate");
        // No-op when updates are not running. When unbound it binds and marks the stop pending;
        // the runnable that onServiceConnected posts then saves and stops because of
        // isPendingStop.
        if(isUpdateRunning) {
            if (!isBound || playerService == null) {
                bindService(cntxt);
                isPendingStop = true;
                return;
            }
            if(isServiceBound()){
                // Bound case: one final save, then the map is cleared so queued runs return at the
                // size check.
                isUpdateRunning = false;
                // Try to Force Update
                saveLatestPlayInfoToDB();
                mCurrentPlayInfo.clear();
            }
        }
    }

    public boolean isPlayerStateUpdateRunning(){
        return isUpdateRunning;
    }

    private void saveLatestPlayInfoToDB(){
        Log.d(TAG, "saveLatestPlayInfoToDB :: " + mCurrentPlayInfo.get("metaTitle"));
        // Returns only when both unbound and without a service reference; playerService is
        // dereferenced below.
        if(!isServiceBound() && playerService == null)
            return;
        long pos = -1L;
        long dur = -1L;
        // Update Timestamp
        mCurrentPlayInfo.put("ts", Utils.getUnixTimestamp());
        // While playing, position and duration come from the live player, otherwise from the
        // service's current media infos; if those are null both stay at -1.
        if(playerService.isPlaying()) {
            pos = playerService.getCurrentPosition();
            dur = playerService.getDuration();
        }else{
            ExoPlayerService.MediaInfos currentInfos = this.playerService.getCurrentMediaInfos();
            if(currentInfos != null){
                pos = currentInfos.getPlayProgressPosition();
                dur = currentInfos.getTrackDuration();
            }
        }
        // Marked complete within one second of the end: duration 300000 ms and position 299500 ms
        // differ by 500, so complete is 1; at position 298000 the gap is 2000 and complete is 0. A
        // -1 value never counts as complete.
        if(dur > 0 && pos > 0 && (dur - pos) <= 1000)
            mCurrentPlayInfo.put("complete", 1);
        else
            mCurrentPlayInfo.put("complete", 0);
        // Milliseconds become seconds: 299500 becomes 299.5, and the -1 fallback becomes -0.001.
        mCurrentPlayInfo.put("pos", pos / 1000.0);
        mCurrentPlayInfo.put("length", dur / 1000.0);

        // The id becomes the document key and is left out of the stored body; only the copy drops
        // it, so mCurrentPlayInfo keeps it for later saves.
        String mediaItemId = (String) mCurrentPlayInfo.get("id");
        // We do not Save the 'id' Field
        Map<String, Object> cleanedUpCurrentMediaInfo = new HashMap<>(mCurrentPlayInfo);
        cleanedUpCurrentMediaInfo.remove("id");

        String mediaInfoJSON = JSONUtils.mapToJSON(cleanedUpCurrentMediaInfo);
        localDocumentStore = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, this.cloudantFolder);
        // First write the Current Played MediaItem Progress to Document Store
        localDocumentStore.insertData(mediaInfoJSON, mediaItemId);
        // Now Save -> RECENTLY PLAYED MEDIA ITEM
        saveRecentPlayedMediaProgress(localDocumentStore, playerService);
        // Clean up & UnBind Service
        unBindService(mContext.getApplicationContext());
        // After every save the service is unbound and queued runs are removed; the runnable
        // requeues itself afterwards when playback continues.
        playerUpdateHandler.removeCallbacks(playerStateUpdateRunnable);
        localDocumentStore = null;
    }

    private void saveRecentPlayedMediaProgress(LocalDocumentStore database, ExoPlayerService playerSrv){
        if(StringUtils.isEmpty(recentPlayedMediaItemId))
            return;
        Log.w(TAG, "saveRecentPlayedMediaProgress :: " + recentPlayedMediaItemId);
        ExoPlayerService.MediaInfos recentMediaInfo = playerSrv.getMediaInfos(recentPlayedMediaItemId);
        // Cleared before the checks, so the recently played item is tried only once per
        // updatePlayerStateForThisStream call, even when nothing ends up written.
        recentPlayedMediaItemId = null;
        if(recentMediaInfo == null || recentMediaInfo.getPlayBundle() == null) {
            Log.e(TAG, "Recently Played MediaInfos Not Found... ");
            return;
        }

        // Only play bundles flagged rememberLastPos with a non-empty url are saved; the document
        // key is derived from the url, so replaying the same url overwrites the same entry.
        Bundle playBundle = recentMediaInfo.getPlayBundle();
        // First do all Checks for applicability of Saving Recently Played Media Item...
        if(!playBundle.getBoolean("rememberLastPos", false))
            return;
        String url = playBundle.getString("url", null);
        if(StringUtils.isEmpty(url))
            return;

        String mediaItemId = Utils.convertUrlToMD5(url);
        // Convert Bundle to Map
        Map<String, Object> mediaInfo = Utils.bundleToMap(playBundle);
        // Adding required Code for storing this as a 'Progress State Info'
        mediaInfo.put("typ", "player.state.progress.info");
        // Tagged with the type that deleteExpiredPlayInfoStates queries for, and stamped one less
        // than the current timestamp.
        mediaInfo.put("ts", Utils.getUnixTimestamp() - 1);

        long pos = recentMediaInfo.getPlayProgressPosition();
        long dur = recentMediaInfo.getTrackDuration();

        // Same completion rule and seconds conversion as saveLatestPlayInfoToDB.
        if(dur > 0 && pos > 0 && (dur - pos) <= 1000)
            mediaInfo.put("complete", 1);
        else
            mediaInfo.put("complete", 0);
        mediaInfo.put("pos", pos / 1000.0);
        mediaInfo.put("length", dur / 1000.0);
        // Remove [rememberLastPos] key
        mediaInfo.remove("rememberLastPos");
        // Move [rememberTimeout] to [timeout], which is used to expire this entry
        if(mediaInfo.containsKey("rememberTimeout")) {
            // timeout is what deleteExpiredPlayInfoStates compares against the age of ts; entries
            // without it are never expired.
            mediaInfo.put("timeout", mediaInfo.get("rememberTimeout"));
            mediaInfo.remove("rememberTimeout");
        }

        // Add to Progress Info DB
        Log.d(TAG, "Saving recently played MediaInfos :: (Is Complete ?) = " + mediaInfo.get("complete"));
        database.insertData(JSONUtils.mapToJSON(mediaInfo), mediaItemId);
    }

    public static void deleteExpiredPlayInfoStates(Context context, LocalDocumentStore storeDB){
        Log.d(TAG, "deleteExpiredPlayInfoStates");
        Map<String, Object> mediaQuery = new HashMap<>();
        mediaQuery.put("typ", "player.state.progress.info");
        File storeFile = null;
        // A null store is replaced by a new one at the default location; a passed-in store is used
        // as is.
        if(storeDB == null) {
            storeFile = Utils.getCloudantStoreFile(context);
            storeDB = new LocalDocumentStore(Constants.LOCAL_DATA_STORE_NAME, storeFile);
        }
        if (storeDB == null)
            return;

        try {
            // Only documents whose typ is player.state.progress.info are considered, such as those
            // saveRecentPlayedMediaProgress writes; play-info documents without that typ are never
            // removed here.
            QueryResult mediaResults = storeDB.getDocumentStore().query().find(mediaQuery);
            if (mediaResults != null && mediaResults.size() > 0) {
                Log.d(TAG, "Query Result Size :: " + mediaResults.size());
                for (DocumentRevision rev : mediaResults) {
                    // Get the Current Rev Body as Map
                    Map<String, Object> revDataMap = rev.getBody().asMap();
                    // Only entries with a numeric timestamp and timeout can expire
                    if (revDataMap.containsKey("timeout") && revDataMap.get("ts") instanceof Number && revDataMap.get("timeout") instanceof Number) {
                        // Age must strictly exceed the timeout: with ts 1000 and timeout 3600, a
                        // current time of 4700 gives 3700 and deletes, while 4600 gives exactly
                        // 3600 and keeps the entry.
                        int recordedTimestamp = ((Number) revDataMap.get("ts")).intValue();
                        int timeout = ((Number) revDataMap.get("timeout")).intValue();
                        int currentTimestamp = Utils.getUnixTimestamp();
                        // Check Timeout
                        if ((currentTimestamp - recordedTimestamp) > timeout) {
                            // Expired
                            try {
                                // A failed delete is printed and the loop moves on to the next
                                // revision.
                                storeDB.getDocumentStore().database().delete(rev);
                            } catch (ConflictException e1) {
                                e1.printStackTrace();
                            } catch (DocumentNotFoundException e1) {
                                e1.printStackTrace();
                            } catch (DocumentStoreException e1) {
                                e1.printStackTrace();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Query or body-read failures end the sweep with a printed stack trace and no rethrow.
            e.printStackTrace();
        }
    }
}
