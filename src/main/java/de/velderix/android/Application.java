/*
 * Serves as the app's Application subclass and as the content provider for the in-car media
 * browser that KonsoleAutoInterface describes. On start it configures KonsoleAutoService, reads
 * the base config document from the local document store into three URL fields, and enables
 * casting when Utils.isPlayServicesAvailable reports true. Browsing starts at getStreamChannels,
 * which returns two empty root nodes. getSubChannels then fills them on demand: stream channels
 * come from the local store, while podcasts and their episodes are fetched over HTTP with one
 * shared OkHttp client. Cover art resolves either to a remote Uri or to a bitmap read from the
 * image store, and the browsing and bitmap methods share the instance lock.
 */
package de.velderix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.cloudant.sync.documentstore.Attachment;
import com.pelrivo.automotiveutils.interfaces.KonsoleAutoInterface;
import com.pelrivo.automotiveutils.models.ChannelModel;
import com.pelrivo.automotiveutils.service.KonsoleAutoService;
import com.pelrivo.breakingpush.BreakingPush;

import de.pelrivo.chromecast.KonsoleCast;
import de.pelrivo.quantum.tracking.utils.QuantumCastUtils;
import de.pelrivo.webapp.library.datasources.DatabaseConfig;
import de.pelrivo.webapp.library.datasources.SyncDocumentStore;
import de.pelrivo.webapp.library.utils.Constants;
import de.pelrivo.webapp.library.utils.SettingsHelper;
import de.pelrivo.webapp.library.utils.UIHelper;
import de.pelrivo.webapp.library.utils.Utils;
import de.pelrivo.webapp.library.web.webbridge.commands.SubCommandInterface;
import de.pelrivo.webapp.library.web.webbridge.util.JSONUtils;
import de.velderix.android.utils.ResourceHelper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.gotev.uploadservice.UploadServiceConfig;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

public class Application extends de.pelrivo.webapp.library.Application implements KonsoleAutoInterface {
    private static final String TAG = Application.class.getSimpleName();

    /**
     * Root node ids; getSubChannels matches them case-insensitively, and the podcasts id is also
     * stored as the tag of each podcast so that its children route to the episode loader.
     */
    private static final String  AUTO_STREAMS_CHANNEL  = "streams_chn";
    private static final String  AUTO_PODCASTS_CHANNEL  = "podcasts_chn";
    /**
     * Used twice: as the limit query parameter of the episode request, and again as a hard cap in
     * the loop that builds episodes, so no more than 30 are returned even if the server sends
     * more.
     */
    private static final int     MAX_EPISODES_PER_PODCAST_AUTO = 30;


    /**
     * These start empty and stay empty when the config document is missing; the podcast loaders
     * treat empty (or null from constructUrl) as "not loaded yet" and retry loadBaseConfigData
     * before giving up.
     */
    private String  podcastEpisodesUrl            = "";
    private String  podcastUrl                    = "";
    private String  autoMetaUrl                   = "";


    /**
     * One client serves every podcast request; with 3000 ms connect, read and write timeouts, a
     * stalled server makes a browse call fail after a few seconds rather than hang.
     */
    private OkHttpClient okHttpClient = new OkHttpClient.Builder()
            .connectTimeout(3000, TimeUnit.MILLISECONDS)
            .readTimeout(3000, TimeUnit.MILLISECONDS)
            .writeTimeout(3000, TimeUnit.MILLISECONDS)
            .build();


    @Override
    public void onCreate() {
        super.onCreate();


        // enable or disable your configuration options as needed
        KonsoleAutoService.setConfig(new KonsoleAutoService.KonsoleAutoConfig.Builder()
                .setRetryCount(20)
                .setShouldRememberState(true)
                .setRetryDelay(3000)
                .setRetryWhenNetworkRestored(true)
                .build());


        // Runs after super.onCreate so the base class is set up before the store is read; the URL
        // fields filled here are needed by the podcast loaders and the song info URL.
        loadBaseConfigData(getApplicationContext());


        // Casting is switched on only when the check passes; otherwise it stays off and the error
        // is just logged.
        if (Utils.isPlayServicesAvailable(getApplicationContext())) {
            KonsoleCast.enableCastFeature(true);
        } else {
            Log.e (TAG, "Google PlayServices not available, Cast feature cannot be enabled");
        }
    }

    /**
     * Rebuilds all three URL fields from the stored base config document. An empty or missing
     * document resets them to "" rather than keeping old values. Keys that are absent leave their
     * fields untouched. It can run again later from the loaders when a URL is still empty.
     */
    private void loadBaseConfigData (Context context) {
        Log.d (TAG, "loadBaseConfigData");
        File file = Utils.getCloudantStoreFile(context);
        SyncDocumentStore store = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, file);
        Map<String, Object> data = store.getDoc(DatabaseConfig.BASE_CONFIG_DOC_ID);
        if (data == null || data.size() <= 0) {
            podcastEpisodesUrl = "";
            podcastUrl = "";
            autoMetaUrl = "";
            return;
        }

        // Both podcast endpoints derive from the one frontend base, for example a base whose path
        // is /app gives /app/api/podcastEpisodes and /app/api/podcasts.
        if(data.containsKey("frontendURL")) {
            String baseUrl = SubCommandInterface.convertToString(data.get("frontendURL"));
            podcastEpisodesUrl = constructUrl(baseUrl, "api", "podcastEpisodes");
            podcastUrl = constructUrl(baseUrl, "api", "podcasts");
            Log.d (TAG, "loadBaseConfigData: " + podcastEpisodesUrl + "::" + podcastUrl);
        }

        // Used as a raw prefix: getSongInfoURLWithQueryParams appends the channel key straight
        // onto it.
        if(data.containsKey("ctrlURL"))
            autoMetaUrl = SubCommandInterface.convertToString(data.get("ctrlURL"));
    }

    /**
     * Returns null when HttpUrl.parse rejects the base (for instance a non-http scheme). Otherwise
     * it appends each segment in order; OkHttp encodes each segment and replaces an empty trailing
     * segment, so a base ending in /app/ or /app both yield /app/api/podcasts.
     */
    public static String constructUrl(String baseUrl, String... pathSegments) {
        HttpUrl httpUrl = HttpUrl.parse(baseUrl);
        if (httpUrl == null) {
            return null;
        }

        HttpUrl.Builder urlBuilder = httpUrl.newBuilder();
        for (String segment : pathSegments) {
            urlBuilder.addPathSegment(segment);
        }

        return urlBuilder.build().toString();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    protected ResourceHelper getResourceHelperInternal() {
        return new ResourceHelper();
    }

    @Override
    protected void initUploadService() {
        // upload service config
        UploadServiceConfig.initialize(this, UPLOAD_NOTIF_CHANNEL_ID, BuildConfig.DEBUG);
    }

    @Override
    protected UIHelper getUiHelperInternal() {
        // no ui helper needed at the moment
        return null;
    }

    @Override
    public String getApplicationID() {
        return BuildConfig.APPLICATION_ID;
    }

    @Override
    public String getVersionName() { return BuildConfig.VERSION_NAME; }

    @Override
    protected void firstAppStartSettings() {
        // this is the code to perform actions like breakingpush subscription only after first start

        // check to false in order to perform only once
        if (!SettingsHelper.contains(getApplicationContext(), PREF_KEY_FIRST_START)) {
            // push subscription
            BreakingPush.getInstance().subscribe("DEF");

            // we won't need to do this now perform only once, so we update the setting
            SettingsHelper.set(getApplicationContext(), PREF_KEY_FIRST_START, true);
        }
    }

    @Override
    public int getVersionCode() { return BuildConfig.VERSION_CODE; }


    //
    // KonsoleAutoInterface Implementation
    //

    @Override
    public String getUrlForStreamChannels (Context context) {
        // Kept null because getStreamChannels is overridden below, so the default channel fetch
        // that would use this URL does not run.
        return null;
    } // this is used by default impl of getStreamChannels method, we override it here!

    @Override
    public String getQuantumCastListenerId (Context context) {
        // returns the listenerID for quantumcastutils, this might be empty, in that case the
        // implementation has to inject this part in another way!
        return QuantumCastUtils.getListenerId(context);
    }


    @Override
    public boolean needCustomSerializationForChannels() { return false; }

    @Override
    public List<ChannelModel> getChannelsFromResponse(String responseStr) {
        // in this case we return null, so the parsing can be done by the default parser!
        return null;
    }

    /**
     * Routes a browse request by node: null returns the two roots, the streams root reads the
     * local store, the podcasts root loads the podcast list, and a node tagged with the podcasts
     * id loads that podcast's episodes by its channelId. Any other node gives null. The lock
     * covers the network loaders too, so a concurrent getBitmapForChannel or getStreamChannels
     * call waits until a podcast request finishes or times out.
     */
    @Override
    public List<ChannelModel> getSubChannels (Context context, ChannelModel channelModel) {
        if (channelModel == null) {
            return getStreamChannels(context);
        }

        synchronized (this) {
            if (StringUtils.equalsIgnoreCase(channelModel.channelId, AUTO_STREAMS_CHANNEL)) {
                return loadStreamChannelsFromDB(context);
            }

            if (StringUtils.equalsIgnoreCase(channelModel.channelId, AUTO_PODCASTS_CHANNEL)) {
                return loadPodcastChannels(context);
            }

            if (channelModel.tag != null) {
                if (StringUtils.equalsIgnoreCase((String)channelModel.tag, AUTO_PODCASTS_CHANNEL)) {
                    return loadPodcastEpisodes(context, channelModel.channelId);
                }
            }
        }

        return null;
    }

    /**
     * Builds live-stream channels from the local "stream" records, ordered by their pos field
     * ascending. A missing data key or an empty list gives an empty list, not null.
     */
    private List<ChannelModel> loadStreamChannelsFromDB(Context context) {
        ChannelModel channel;
        List<ChannelModel> finalList = new ArrayList<>();
        File file = Utils.getCloudantStoreFile(context);
        SyncDocumentStore store = new SyncDocumentStore(Constants.DATA_FILES_STORE_NAME, file);
        List<Map> sort = new ArrayList<>();
        Map<String, String> sortBy = new HashMap<>();
        sortBy.put("pos", "asc");
        sort.add(sortBy);


        Map<String, Object> data = store.getData("stream", 0, 0, sort);
        if (data == null || !data.containsKey("data"))
            return finalList;

        List<Map<String , Object>> channels = (List<Map<String, Object>>) data.get("data");
        if (channels == null || channels.size() <= 0) {
            return finalList;
        }

        for (Map<String, Object> entry : channels ) {
            channel = new ChannelModel();
            channel.channelId = (String)entry.get("id");
            channel.name = (String)entry.get("name");
            channel.isBrowsable = false;

            // determine stream url: prefer androidauto, then mp3hq, and fallback to mp3_fallback;
            // entries without any of them are skipped
            if (entry.containsKey("androidauto") &&  entry.get("androidauto") instanceof String &&
                    StringUtils.isNotEmpty(SubCommandInterface.convertToString(entry.get("androidauto"))) &&
                    !StringUtils.equalsIgnoreCase(SubCommandInterface.convertToString(entry.get("androidauto")), "false")) {
                channel.streamUrl = (String) entry.get("androidauto");
            } else if (entry.containsKey("mp3hq") && entry.get("mp3hq") instanceof String &&
                    StringUtils.isNotEmpty(SubCommandInterface.convertToString(entry.get("mp3hq"))) &&
                    !StringUtils.equalsIgnoreCase(SubCommandInterface.convertToString(entry.get("mp3hq")), "false")) {
                channel.streamUrl = (String)entry.get("mp3hq");
            } else if (entry.containsKey("mp3_fallback") && entry.get("mp3_fallback") instanceof String &&
                    StringUtils.isNotEmpty(SubCommandInterface.convertToString(entry.get("mp3_fallback"))) &&
                    !StringUtils.equalsIgnoreCase(SubCommandInterface.convertToString(entry.get("mp3_fallback")), "false")) {
                channel.streamUrl = (String)entry.get("mp3_fallback");
            } else {
                continue;
            }

            channel.shortDesc = (String)entry.get("short");
            channel.channelKey = (String)entry.get("skey");
            channel.coverUrl = (String)entry.get("logo");
            channel.fetchIcyMetadata = false;
            channel.streamType = ChannelModel.StreamType.LIVE;

            finalList.add(channel);
        }

        return finalList;
    }

    /**
     * Fetches the podcast list with a blocking call on the caller's thread. Any failure (non-2xx
     * status, empty body, exception during the call or parsing) ends in an empty list, because
     * jsonDataMap stays null.
     */
    private List<ChannelModel> loadPodcastChannels(Context context) {

        List<ChannelModel> finalList = new ArrayList<>();
        Map<String , Object> jsonDataMap = null;

        // Covers a config document that arrived after onCreate: the URL is read again once before
        // the request is abandoned.
        if (StringUtils.isEmpty(podcastUrl))
            loadBaseConfigData(context.getApplicationContext());

        if (StringUtils.isEmpty(podcastUrl))
            return finalList;

        HttpUrl httpUrl = HttpUrl.parse(podcastUrl);
        if (httpUrl == null)
            return finalList;

        HttpUrl url = httpUrl.newBuilder().build();

        Request request = new Request.Builder()
                .url(url.url())
                .build();
        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful())
                return finalList;

            ResponseBody httpBody = response.body();
            String fetchedData = httpBody != null ? httpBody.string() : "";
            if (StringUtils.isEmpty(fetchedData)) {
                return finalList;
            }

            // parse json string
            jsonDataMap = JSONUtils.JSONToMap(fetchedData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonDataMap == null || !jsonDataMap.containsKey("data"))
            return finalList;

        List<Map<String, Object>> subChannels = (List<Map<String, Object>>)jsonDataMap.get("data");
        if (subChannels == null || subChannels.size() == 0)
            return finalList;


        ChannelModel channelModel;
        for (Map<String, Object> entry : subChannels) {
            channelModel = new ChannelModel();
            channelModel.channelId = (String)entry.get("id");
            // The podcast id serves as both id and key; the id is what loadPodcastEpisodes later
            // sends as the podcastId query parameter.
            channelModel.channelKey = (String)entry.get("id");
            channelModel.name  = SubCommandInterface.convertToString(entry.get("title"));
            channelModel.isBrowsable = true;
            channelModel.fetchIcyMetadata = false; // we don't request icy data here
            channelModel.tag = AUTO_PODCASTS_CHANNEL; // keep reference to the parent
            channelModel.streamType = ChannelModel.StreamType.PODCAST;
            channelModel.shortDesc = SubCommandInterface.convertToString(entry.get("description"));
            channelModel.coverUrl = SubCommandInterface.convertToString(entry.get("imgSq"));
            // Left empty on purpose; episodes are fetched only when this node is opened through
            // getSubChannels.
            channelModel.subChannels = new ArrayList<>();

            finalList.add(channelModel);
        }

        return finalList;
    }

    /**
     * Fetches one podcast's episodes the same way as loadPodcastChannels, and every failure path
     * likewise yields an empty list. An empty podcastId returns before any config reload or
     * request.
     */
    private List<ChannelModel> loadPodcastEpisodes(Context context, String podcastId) {

        Log.d (TAG, "loadPodcastEpisodes :: " + podcastId + "  Thread :: " + Thread.currentThread().getName());
        List<ChannelModel> finalList = new ArrayList<>();
        Map<String, Object> jsonData = null;

        if (StringUtils.isEmpty(podcastId))
            return finalList;

        if (StringUtils.isEmpty(podcastEpisodesUrl))
            loadBaseConfigData(context.getApplicationContext());

        if (StringUtils.isEmpty(podcastEpisodesUrl))
            return finalList;

        HttpUrl httpUrl = HttpUrl.parse(podcastEpisodesUrl);
        if (httpUrl == null)
            return finalList;

        // HttpUrl encodes the query values, so the JSON order value is sent escaped; the server is
        // asked for the newest 30 by ts.
        HttpUrl url = httpUrl.newBuilder()
                .addQueryParameter("podcastId", podcastId)
                .addQueryParameter("limit", String.valueOf(MAX_EPISODES_PER_PODCAST_AUTO))
                .addQueryParameter("order", "{\"ts\": \"desc\"}")
                .build();

        Request request = new Request.Builder()
                .url(url.url())
                .build();

        try (Response response = okHttpClient.newCall(request).execute()) {
            if (!response.isSuccessful())
                return finalList;

            ResponseBody httpBody = response.body();
            String fetchedData = httpBody != null ? httpBody.string() : "";
            if (StringUtils.isEmpty(fetchedData)) {
                return finalList;
            }

            // parse json string
            jsonData = JSONUtils.JSONToMap(fetchedData);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (jsonData == null || !jsonData.containsKey("data"))
            return finalList;

        List<Map<String, Object>> subChannels = (List<Map<String, Object>>)jsonData.get("data");
        if (subChannels == null || subChannels.size() <= 0)
            return finalList;


        ChannelModel channelModel;

        // Sort episodes by title ascending, entries without title last
        Collections.sort(subChannels, (ep1, ep2) -> {
            String title1 = SubCommandInterface.convertToString(ep1.get("title"));
            String title2 = SubCommandInterface.convertToString(ep2.get("title"));

            if (title1 == null && title2 == null) return 0;
            if (title1 == null) return 1;
            if (title2 == null) return -1;

            return title1.compareTo(title2);
        });

        int cnt = 0;
        for (Map<String, Object> entry : subChannels) {

            // Counted before building each model, so at most 30 models are added whatever the
            // response length.
            if (cnt >= MAX_EPISODES_PER_PODCAST_AUTO)
                break;

            cnt++;

            channelModel = new ChannelModel();
            channelModel.channelId = (String)entry.get("id");
            channelModel.isBrowsable = false;
            channelModel.name  = SubCommandInterface.convertToString(entry.get("title"));
            channelModel.streamUrl = SubCommandInterface.convertToString(entry.get("url"));
            channelModel.shortDesc = SubCommandInterface.convertToString(entry.get("description"));
            // The channel key holds the episode's typ value rather than an id.
            channelModel.channelKey = SubCommandInterface.convertToString(entry.get("typ"));
            channelModel.coverUrl = SubCommandInterface.convertToString(entry.get("img"));
            channelModel.fetchIcyMetadata = false; // we don't request icy data here
            channelModel.streamType = ChannelModel.StreamType.PODCAST;

            finalList.add(channelModel);
        }

        return finalList;
    }

    /**
     * Returns two new browsable root nodes on each call, with empty child lists; their children
     * load only when getSubChannels is called with one of them.
     */
    @Override
    public List<ChannelModel> getStreamChannels (Context context) {

        synchronized (this) {
            // just return 2 root nodes here, no really sub channels, everything is lazy!!!
            List<ChannelModel> fakeChannels = new ArrayList<>();

            ChannelModel streams = new ChannelModel();
            streams.name = "Streams";
            streams.isBrowsable = true;
            streams.fetchIcyMetadata = false;
            streams.channelId = AUTO_STREAMS_CHANNEL;
            streams.channelKey = AUTO_STREAMS_CHANNEL;
            streams.coverUrl = "";
            streams.subChannels = new ArrayList<>();
            fakeChannels.add(streams);

            ChannelModel podcasts = new ChannelModel();
            podcasts.name = "Podcasts";
            podcasts.isBrowsable = true;
            podcasts.fetchIcyMetadata = false;
            podcasts.channelId = AUTO_PODCASTS_CHANNEL;
            podcasts.channelKey = AUTO_PODCASTS_CHANNEL;
            podcasts.coverUrl = "";
            podcasts.subChannels = new ArrayList<>();
            fakeChannels.add(podcasts);

            return fakeChannels;
        }
    }


    @Override
    public String getSongInfoURLWithQueryParams(Context context, Map<String, String> queryParams) {
        // The resource URL is read before the branch but used only when autoMetaUrl is empty.
        String baseUrl = getString(R.string.song_info_url);
        String skey = queryParams.get("channelKey");

        if (StringUtils.isNotEmpty(autoMetaUrl)) {
            // Plain concatenation with no separator, e.g. prefix X and key abc give Xabc; a
            // missing channelKey appends the text null.
            return autoMetaUrl + skey;
        }

        if (StringUtils.isEmpty(baseUrl))
            return null;

        // Without a ctrl URL, the key is sent as the k query parameter of the resource URL,
        // encoded by HttpUrl.
        HttpUrl httpUrl = HttpUrl.parse(baseUrl);
        HttpUrl url = httpUrl.newBuilder().addQueryParameter("k", skey).build();
        return url.toString();
    }

    /**
     * Returns a Uri only for covers that start with http (https included). Store keys and empty
     * covers give Uri.EMPTY and are served by getBitmapForChannel instead.
     */
    @Override
    public Uri getIconUriForChannel(Context context, ChannelModel channelModel) {

        if (channelModel == null)
            return Uri.EMPTY;

        // for now we just use the logo field directly
        if (StringUtils.isNotEmpty(channelModel.coverUrl) && channelModel.coverUrl.startsWith("http"))
            return Uri.parse(channelModel.coverUrl);

        return Uri.EMPTY;
    }

    /**
     * Covers the two cases the Uri method skips. A non-empty cover that does not start with http
     * is read as an attachment key in the image store and decoded. A non-browsable channel with an
     * empty or http cover gets the bundled fallback image. Everything else returns null, including
     * a stored key without an attachment or with a read error, and any browsable node with an http
     * cover.
     */
    @Override
    public Bitmap getBitmapForChannel(Context context, ChannelModel channelModel) {

        synchronized (this) {
            if (StringUtils.isNotEmpty(channelModel.coverUrl) && !channelModel.coverUrl.startsWith("http")) {

                File file = Utils.getCloudantStoreFile(context);
                SyncDocumentStore store = new SyncDocumentStore(Constants.IMAGES_STORE_NAME, file);
                Attachment att = store.getAttachmentFromDoc(channelModel.coverUrl);

                if (att != null) {
                    // try-with-resources closes the attachment stream after decoding; an
                    // IOException is printed and the method falls through to null.
                    try (InputStream stream = att.getInputStream()) {
                        return BitmapFactory.decodeStream(stream);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            } else if (!channelModel.isBrowsable) {
                // for live streams we fallback to standard placeholder icon!
                return BitmapFactory.decodeResource(context.getResources(), R.drawable.fallback_cover);
            }

        }

        return null;
    }
}
