package com.mivorio.dev622020.app663222;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of an asset file opened with AssetManager.openFd, and closes the descriptor.
 */
public class AssetTrackInfoTask extends TrackInfoTask.TagTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Callback callback) {
        super(callback);
    }

    @Override
    AudioItem load(final AssetFileDescriptor fd) throws Exception {
        try {
            // Only the asset's slice is read, using its start offset and length.
            return readTags("", retriever ->
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        } finally {
            // The descriptor is closed even when reading fails, so callers must not use it after
            // load.
            fd.close();
        }
    }
}
