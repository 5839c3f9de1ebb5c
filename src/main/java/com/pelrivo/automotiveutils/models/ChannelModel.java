package com.pelrivo.automotiveutils.models;

import java.util.List;

/**
 * One entry of the Android Auto browse tree: a browsable node or a playable stream.
 */
public class ChannelModel {

    public enum StreamType {
        LIVE,
        PODCAST
    }

    public String channelId;
    public String name;
    public boolean isBrowsable;
    public String streamUrl;
    public String shortDesc;
    public String channelKey;
    public String coverUrl;
    public boolean fetchIcyMetadata;
    public StreamType streamType;
    public Object tag;
    public List<ChannelModel> subChannels;
}
