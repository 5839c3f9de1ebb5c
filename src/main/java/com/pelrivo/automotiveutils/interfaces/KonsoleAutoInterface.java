package com.pelrivo.automotiveutils.interfaces;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.pelrivo.automotiveutils.models.ChannelModel;

import java.util.List;
import java.util.Map;

/**
 * Implemented by the app's Application; KonsoleAutoService takes it from getApplication().
 */
public interface KonsoleAutoInterface {

    String getUrlForStreamChannels(Context context);

    String getQuantumCastListenerId(Context context);

    boolean needCustomSerializationForChannels();

    List<ChannelModel> getChannelsFromResponse(String responseStr);

    /** Blocks on network I/O: call it off the main thread. A null parent gives the root list. */
    List<ChannelModel> getSubChannels(Context context, ChannelModel channelModel);

    List<ChannelModel> getStreamChannels(Context context);

    String getSongInfoURLWithQueryParams(Context context, Map<String, String> queryParams);

    Uri getIconUriForChannel(Context context, ChannelModel channelModel);

    Bitmap getBitmapForChannel(Context context, ChannelModel channelModel);
}
