package com.mivorio.dev622020.app663222;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * IntentService that writes an AudioCacheMap to a private app file and reports SAVED, CANCELLED or
 * ERROR. The map is written to a temporary file first, so a cancelled or failed save leaves the
 * previous file in place.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * The same extra prefix is used by AudioCacheLoader.
     */
    private static final String EXTRA = "com.mivorio.dev622020.app663222.extra.";
    private static final String BROADCAST = "com.mivorio.dev622020.app663222.AudioCacheSaver.broadcast.";

    /** Set in onDestroy on the main thread, read on the worker thread. */
    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA + "FILENAME");
        AudioCacheMap cacheMap = intent.getParcelableExtra(EXTRA + "AUDIO_CACHE");
        String result = "ERROR";
        // Checked before writing, so a service already being destroyed writes nothing.
        if (destroyed) {
            result = "CANCELLED";
        } else if (fileName != null && fileName.length() > 0 && cacheMap != null) {
            // The old file stays intact until the temporary one is complete and renamed over it.
            String tempName = fileName + ".tmp";
            try {
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                        openFileOutput(tempName, Context.MODE_PRIVATE)));
                try {
                    cacheMap.writeTo(out);
                } finally {
                    out.close();
                }
                File tempFile = getFileStreamPath(tempName);
                // Checked again after the write; a cancel now discards the finished temporary file
                // instead of replacing the saved one.
                if (destroyed) {
                    tempFile.delete();
                    result = "CANCELLED";
                } else if (tempFile.renameTo(getFileStreamPath(fileName))) {
                    result = "SAVED";
                } else {
                    // A failed rename removes the temporary file and the result stays ERROR.
                    tempFile.delete();
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
                // A failed write removes any partial temporary file.
                getFileStreamPath(tempName).delete();
            }
        }
        Intent broadcast = new Intent(BROADCAST + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back, even when null, so the receiver can tell which save this
        // was.
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
