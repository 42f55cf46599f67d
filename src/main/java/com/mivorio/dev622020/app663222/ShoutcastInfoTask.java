/*
 * Works inside the flow of TrackInfoTask: in the background, load builds the status page address
 * from the stream URL, downloads the page and parses it with ShoutcastInfo.parse. The base class
 * then calls complete or fail, which pass the parsed info or the error message to the Callback.
 */
package com.mivorio.dev622020.app663222;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the /7.html status page of the SHOUTcast server that serves a stream.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String, ShoutcastInfo> {

    public interface Callback {
        void onComplete(ShoutcastInfo info);

        void onError(String message);
    }

    private static final int TIMEOUT_MS = 10000;

    private final Callback callback;

    public ShoutcastInfoTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    ShoutcastInfo load(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        // Keeps the scheme, host and port and replaces the path, so a stream on port 8000 at path
        // /live gives /7.html on port 8000; a URL without a port passes -1, meaning the scheme's
        // default.
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            // SHOUTcast servers serve this page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            int responseCode = connection.getResponseCode();
            // A non-200 answer becomes an IOException whose text, such as "HTTP 404 Not Found",
            // reaches onError.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    body.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
            // A malformed page throws IllegalArgumentException, which TrackInfoTask also turns
            // into a fail call.
            return ShoutcastInfo.parse(body.toString("UTF-8"));
        } finally {
            connection.disconnect();
        }
    }

    @Override
    void complete(ShoutcastInfo info) {
        callback.onComplete(info);
    }

    @Override
    void fail(String message) {
        callback.onError(message);
    }
}
