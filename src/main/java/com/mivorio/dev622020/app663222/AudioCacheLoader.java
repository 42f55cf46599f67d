package com.mivorio.dev622020.app663222;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;

/**
 * IntentService that reads an AudioCacheMap written by AudioCacheSaver and reports LOADED (with
 * the map), CANCELLED or ERROR. A file that does not exist yet loads as an empty map.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * The same extra prefix is used by AudioCacheSaver.
     */
    private static final String EXTRA = "com.mivorio.dev622020.app663222.extra.";
    private static final String BROADCAST = "com.mivorio.dev622020.app663222.AudioCacheLoader.broadcast.";

    /** Set in onDestroy on the main thread, read on the worker thread. */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        AudioCacheMap cacheMap = null;
        // A null or empty file name, or a destroyed service, leaves the map null; the branches
        // below then report CANCELLED or ERROR.
        if (fileName != null && fileName.length() > 0 && !destroyed) {
            File file = getFileStreamPath(fileName);
            if (!file.exists()) {
                // First start: nothing saved yet.
                cacheMap = new AudioCacheMap();
            } else {
                try {
                    DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)));
                    try {
                        cacheMap = AudioCacheMap.readFrom(in);
                    } finally {
                        in.close();
                    }
                } catch (IOException | IllegalArgumentException exception) {
                    exception.printStackTrace();
                }
            }
        }
        Intent broadcast;
        // Checked again after loading, so a load that ends after onDestroy is reported as
        // cancelled and its map dropped.
        if (destroyed) {
            broadcast = new Intent(BROADCAST + "CANCELLED");
        } else if (cacheMap != null) {
            broadcast = new Intent(BROADCAST + "LOADED");
            broadcast.putExtra(EXTRA + "AUDIO_CACHE", cacheMap);
        } else {
            broadcast = new Intent(BROADCAST + "ERROR");
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name is sent back, even when null, so a receiver can match the reply to its
        // request.
        broadcast.putExtra(EXTRA + "FILENAME", fileName);
        sendBroadcast(broadcast);
    }
}
