/*
 * Downloads one file per queued intent. onHandleIntent reads the source URI, the target path and
 * the options from extras, then streams the HTTP body into a ".part" file beside the target and
 * renames it into place. Cancelling works through currentUri and cancelled, which are shared
 * between onStartCommand on the main thread and the copy loop on the worker thread. A cancel takes
 * effect only when its URI matches the transfer in progress. An existing target is reported as
 * downloaded without any request unless OVERWRITE is set.
 */
package com.mivorio.dev622020.app663222;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * IntentService that downloads one file per intent over HTTP into a temporary file, renamed to the
 * target path on success. Results go out as DOWNLOADING, DOWNLOADED, CANCELLED or ERROR broadcasts.
 */
public class FileDownloader extends IntentService {

    private static final String EXTRA = "com.mivorio.dev622020.app663222.extra.";
    private static final String ACTION_CANCEL = "com.mivorio.dev622020.app663222.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "com.mivorio.dev622020.app663222.FileDownloader.broadcast.";

    /**
     * The URI being transferred and its cancel flag. The flag is set from onStartCommand on the
     * main thread and read by the copy loop on the worker thread, hence volatile.
     */
    private volatile String currentUri;
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is handled here, because onHandleIntent runs queued intents one at a time.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            // A cancel for a URI that is queued but not yet running matches nothing here, so that
            // download still runs in full later.
            if (fromUri != null && fromUri.equals(currentUri)) {
                cancelled = true;
            }
        }
        // The cancel intent still enters the queue, and onHandleIntent drops it on arrival.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        String acceptHeader = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
        boolean autoplay = intent.getBooleanExtra(EXTRA + "AUTOPLAY", false);
        boolean overwrite = intent.getBooleanExtra(EXTRA + "OVERWRITE", false);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");

        File target = new File(toPath);
        // Without OVERWRITE an existing file counts as finished, and AUTOPLAY is passed on in the
        // broadcast unchanged.
        if (!overwrite && target.exists()) {
            broadcastDownloaded(fromUri, toPath, autoplay);
            return;
        }

        // Set before connecting, so a cancel that arrives while the connection is opening is still
        // honoured. Resetting the flag clears a cancel left over from an earlier transfer.
        currentUri = fromUri;
        cancelled = false;
        // Writing to a separate file keeps a partial body from ever appearing at the target path.
        File tempFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            if (acceptHeader != null) {
                connection.setRequestProperty("Accept", acceptHeader);
            }
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                broadcastError(fromUri, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                for (String mimeType : unacceptableMimeTypes) {
                    // Prefix match that ignores case, so an entry "text/" rejects "Text/HTML;
                    // charset=utf-8".
                    if (contentType.toLowerCase().startsWith(mimeType.toLowerCase())) {
                        broadcastError(fromUri, "Unacceptable content type " + contentType);
                        return;
                    }
                }
            }

            Intent downloading = new Intent(BROADCAST + "DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            downloading.putExtra(EXTRA + "FROM_URI", fromUri);
            downloading.putExtra(EXTRA + "TO_PATH", toPath);
            sendBroadcast(downloading);

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel is noticed between chunks of
                // at most 8192 bytes, not during a read that is blocked.
                while (!cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
                in.close();
            }

            // A cancelled transfer discards the partial file and sends CANCELLED, not ERROR.
            if (cancelled) {
                tempFile.delete();
                Intent cancelledIntent = new Intent(BROADCAST + "CANCELLED");
                cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
                cancelledIntent.putExtra(EXTRA + "FROM_URI", fromUri);
                sendBroadcast(cancelledIntent);
            } else if (tempFile.renameTo(target)) {
                broadcastDownloaded(fromUri, toPath, autoplay);
            } else {
                tempFile.delete();
                broadcastError(fromUri, "Unable to write " + toPath);
            }
        } catch (IOException ioException) {
            // Covers failures in connecting, reading and writing. The temp file may not exist yet,
            // in which case delete simply returns false.
            tempFile.delete();
            broadcastError(fromUri, ioException.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            // Cleared so that later cancel intents for this URI no longer match.
            currentUri = null;
        }
    }

    private void broadcastDownloaded(String fromUri, String toPath, boolean autoplay) {
        Intent intent = new Intent(BROADCAST + "DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "TO_PATH", toPath);
        intent.putExtra(EXTRA + "AUTOPLAY", autoplay);
        sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", fromUri);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", errorMessage);
        sendBroadcast(intent);
    }
}
