package com.mivorio.dev622020.app663222;

import java.util.HashMap;

/**
 * Reads the tags of a track given by URL or file path.
 */
public class UrlTrackInfoTask extends TrackInfoTask.TagTask<String> {

    public UrlTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    AudioItem load(final String url) throws Exception {
        // An unusable URL or path makes setDataSource throw, and the base task reports that
        // through fail.
        return readTags(url, retriever -> retriever.setDataSource(url, new HashMap<String, String>()));
    }
}
