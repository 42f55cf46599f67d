package com.mivorio.dev622020.app663222;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.function.Consumer;

/**
 * Base of the tasks that fetch a track's details off the main thread. A subclass does its work in
 * load; a thrown exception is reported through fail instead of a result. A cancelled task reports
 * nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    public interface Callback {
        void onComplete(AudioItem item);

        void onError(String message);
    }

    /**
     * Written on the background thread and read in onPostExecute. AsyncTask makes that write
     * visible on the main thread.
     */
    private String errorMessage;

    abstract Result load(Params source) throws Exception;

    abstract void complete(Result result);

    abstract void fail(String message);

    @SafeVarargs
    @Override
    protected final Result doInBackground(Params... sources) {
        try {
            // Only the first source is used. Executing with no source throws inside the try and
            // ends in fail.
            return load(sources[0]);
        } catch (Exception e) {
            // Some exceptions carry no message; toString still names the class.
            errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();
            return null;
        }
    }

    @Override
    protected final void onPostExecute(Result result) {
        // A null result without an error still goes to complete, so load may return null as a
        // result.
        if (errorMessage == null) {
            complete(result);
        } else {
            fail(errorMessage);
        }
    }

    /**
     * A task whose result is the track's tags, reported to a Callback.
     */
    abstract static class TagTask<Params> extends TrackInfoTask<Params, AudioItem> {
        private final Callback callback;

        TagTask(Callback callback) {
            this.callback = callback;
        }

        @Override
        void complete(AudioItem item) {
            callback.onComplete(item);
        }

        @Override
        void fail(String message) {
            callback.onError(message);
        }
    }

    /**
     * Reads title, artist, album and year with a retriever given its data source by setSource,
     * then releases the retriever.
     */
    static AudioItem readTags(String uri, Consumer<MediaMetadataRetriever> setSource) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource.accept(retriever);
            // extractMetadata returns null for a missing tag, so the title, artist, album and year
            // may each be null.
            AudioItem item = new AudioItem(uri,
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE), "", AudioItem.Type.FILE);
            item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            item.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return item;
        } finally {
            // In finally so that a failing setSource or read still frees the retriever.
            retriever.release();
        }
    }
}
