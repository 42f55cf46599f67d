/*
 * Runs one job per intent on the IntentService worker thread: onHandleIntent reads the item,
 * playlist folder and sound type from the extras, and maps the type to a public storage folder. It
 * then copies the track there through openTrack and copy, replaces the media store row for that
 * path and points the system default of that type at the new row. The run ends by broadcasting
 * either RINGTONE_SET, with the type and content URI, or ERROR, with a message built from the
 * unable_to_set_sound string.
 */
package com.mivorio.dev622020.app663222;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track into the shared ringtone, notification or alarm folder, registers it with the
 * media store and makes it the default sound of that type. Broadcasts RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev622020.app663222.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    private static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type extra gives -1, which matches no RingtoneManager type and lands in the
        // default branch.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);

        String directory;
        String typeName;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                // An unknown type has no localized name, so its number fills the message; a
                // missing extra puts "-1" there.
                broadcastError(getString(R.string.unable_to_set_sound, String.valueOf(type)));
                return;
        }

        try {
            // The mkdirs result is not checked; if the folder cannot be made, opening the output
            // file throws IOException and the catch broadcasts an error.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            // A null item throws NullPointerException here, which is caught below as a
            // RuntimeException; a file of the same name is overwritten by copy.
            File file = new File(dir, AudioItem.getFileName(item.uri));
            // openTrack runs before copy opens the output, so a track that fails to open leaves no
            // new file behind.
            copy(openTrack(item, folder), file);
            String path = file.getAbsolutePath();

            String name = file.getName();
            // The extension is the text after the last dot, lowercased for the MIME lookup:
            // "Tune.MP3" gives "mp3". A name without a dot gives the whole name, and an extension
            // the map does not know leaves MIME_TYPE null.
            String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, path);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension));
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);

            Uri contentUri = MediaStore.Audio.Media.getContentUriForPath(path);
            // A row left from setting the same file before would clash with the new one.
            getContentResolver().delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            Uri uri = getContentResolver().insert(contentUri, values);
            if (uri == null) {
                broadcastError(getString(R.string.unable_to_set_sound, typeName));
                return;
            }
            // This runs only after the row exists, because the setting stores its content URI; any
            // RuntimeException it throws goes to the catch.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);

            Intent done = new Intent(ACTION_RINGTONE_SET);
            done.addCategory(Intent.CATEGORY_DEFAULT);
            done.putExtra(EXTRA_RINGTONE_TYPE, type);
            done.putExtra(EXTRA_RINGTONE_URI, uri);
            sendBroadcast(done);
        } catch (IOException | RuntimeException e) {
            broadcastError(getString(R.string.unable_to_set_sound, typeName));
        }
    }

    /**
     * Opens the track: an asset of the playlist folder, a remote URL or a local file path.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String fileName = item.uri;
            // A null or empty folder opens the asset from the asset root; otherwise folder "music"
            // and uri "a.mp3" open "music/a.mp3".
            if (folder != null && !"".equals(folder)) {
                fileName = folder + "/" + fileName;
            }
            return getAssets().open(fileName);
        } else if (item.isRemote()) {
            return new URL(item.uri).openStream();
        } else {
            return new FileInputStream(item.uri);
        }
    }

    /**
     * Copies in 8192-byte chunks until read returns -1; the nested finally blocks close the output
     * first and close the input even when the output file cannot be opened.
     */
    private static void copy(InputStream in, File file) throws IOException {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(intent);
    }
}
