/*
 * Tests for setting a track as a ringtone, notification or alarm sound from the row context menu,
 * for sharing a track, and for SetRingtoneService on its own. Before each test, external storage
 * is marked mounted and MediaStoreStandIn is registered under the media store authority; only
 * after that is the screen built. Each ringtone request goes through the screen's permission steps
 * (write-settings dialog and settings screen, then the storage permission), then the service,
 * which copies the asset into the matching public directory, inserts a media row and broadcasts a
 * result. The tests check the copied file, the inserted values and the service's last broadcast.
 */
package com.mivorio.dev622020.app663222;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Prefix shared by the service's actions and extra keys, as in SERVICE + "RINGTONE_TYPE".
     */
    private static final String SERVICE = "com.mivorio.dev622020.app663222.SetRingtoneService.";
    private AndroidHost host;
    private Audio188222 screen;
    private final MediaStoreStandIn media = new MediaStoreStandIn();

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, media);
        host = new AndroidHost();
        screen = Robolectric.buildActivity(Audio188222.class).setup().get();
        host.run();
    }

    /** The device's media store (Robolectric's refuses a delete that matches no row; a device returns 0). */
    public static class MediaStoreStandIn extends ContentProvider {
        /**
         * Counts inserts so each inserted row gets the next id, 1, 2, 3, appended to the insert
         * uri.
         */
        private int rows;
        /**
         * Values of the most recent insert; tests read it after each choice to see what the
         * service stored.
         */
        ContentValues last;

        public boolean onCreate() { return true; }

        /**
         * Returns no cursor for any query.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return null; }

        public String getType(Uri uri) { return null; }

        public Uri insert(Uri uri, ContentValues values) {
            last = values;
            return ContentUris.withAppendedId(uri, ++rows);
        }

        public int delete(Uri uri, String where, String[] args) { return 0; }

        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }

    /**
     * Sets the WRITE_SETTINGS app op for this process's uid and package; MODE_ERRORED makes the
     * screen ask first, MODE_ALLOWED lets it go on.
     */
    private void allowWriteSettings(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(), mode);
    }

    /** The last broadcast of SetRingtoneService, or null. */
    private Intent serviceBroadcast() {
        // reduce((a, b) -> b) keeps the last matching broadcast.
        return shadowOf(host.app).getBroadcastIntents().stream()
                .filter(i -> i.getAction().startsWith(SERVICE)).reduce((a, b) -> b).orElse(null);
    }

    @Test
    public void setsTheAssetAsEachKindOfSound() throws Exception {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] folders = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_ALARM };
        long length;
        // The asset's length is read up front so the copied file's size can be compared with it.
        try (AssetFileDescriptor fd = host.app.getAssets().openFd("Audio188222/tone_a.wav")) {
            length = fd.getLength();
        }
        for (int i = 0; i < 3; i++) {
            // Menu groups 1, 2 and 3 pick the ringtone, notification and alarm sound, matching the
            // types, folders and flags at index i.
            TrackInfoTest.choose(screen, 0, i + 1);
            host.run();
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "tone_a.wav");
            assertEquals(length, file.length());
            ContentValues values = media.last;
            assertEquals(file.getAbsolutePath(), values.getAsString(MediaStore.MediaColumns.DATA));
            for (int f = 0; f < 3; f++) {
                // Only the flag of the chosen kind is true; for the alarm (i = 2), IS_RINGTONE and
                // IS_NOTIFICATION are false.
                assertEquals(f == i, values.getAsBoolean(flags[f]));
            }
            Intent done = serviceBroadcast();
            assertEquals(SERVICE + "RINGTONE_SET", done.getAction());
            assertEquals(types[i], done.getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
            // The uri the service broadcasts is the one RingtoneManager now reports as the default
            // for that type.
            assertEquals(done.getParcelableExtra(SERVICE + "RINGTONE_URI"),
                    RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]));
        }
    }

    @Test
    public void aLiveStreamIsRefused() {
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // Row 3 is a live stream; picking group 3 on it shows a toast and the service sends
        // nothing.
        TrackInfoTest.choose(screen, 3, 3);
        host.run();
        assertEquals("A live stream can't be set as the alarm sound", ShadowToast.getTextOfLatestToast());
        assertNull(serviceBroadcast());
    }

    @Test
    public void aDeviceWithoutAPhoneOffersNoRingtone() {
        // With phone type NONE the row has no group-1 ringtone item, while the group-2 item
        // remains.
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(TrackInfoTest.menuItem(screen, 0, 1));
        assertNotNull(TrackInfoTest.menuItem(screen, 0, 2));
    }

    @Test
    public void asksForWriteSettingsThenStorageBeforeSettingTheRingtone() {
        // With the app op errored the screen shows a dialog; its positive button starts the
        // settings screen for a result with request code 50.
        allowWriteSettings(AppOpsManager.MODE_ERRORED);
        TrackInfoTest.choose(screen, 0, 1);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(50, settings.requestCode);

        allowWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // The storage request code here is 1 for the ringtone item; the next test gets 2 for the
        // notification item.
        assertEquals(1, request.requestCode);
        assertEquals(WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
        shadowOf(host.app).grantPermissions(WRITE_EXTERNAL_STORAGE);
        // The grant is given to both the app shadow and onRequestPermissionsResult before the
        // service runs.
        screen.onRequestPermissionsResult(1, request.requestedPermissions, new int[] { PackageManager.PERMISSION_GRANTED });
        host.run();
        assertEquals(RingtoneManager.TYPE_RINGTONE, serviceBroadcast().getIntExtra(SERVICE + "RINGTONE_TYPE", -1));
    }

    @Test
    public void aDeniedStoragePermissionDropsTheRequest() {
        TrackInfoTest.choose(screen, 0, 2);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] { PackageManager.PERMISSION_DENIED });
        // A settings result with code 50 after a denied storage request does not ask again; the
        // same request object is still the last one, and no broadcast follows.
        screen.onActivityResult(50, Activity.RESULT_OK, null);
        host.run();
        assertSame(request, shadowOf(screen).getLastRequestedPermission());
        assertNull(serviceBroadcast());
    }

    @Test
    public void sharesTheListeningToTextWithTheTracksDetails() {
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        playlist.getItem(0).artist = "Artist";
        playlist.getItem(0).year = "2001";
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).artist = "Artist";
        playlist.getItem(1).year = "2001";
        playlist.getItem(2).title = "";
        playlist.getItem(3).album = "Album";
        // Missing details are left out of the parentheses, an empty title falls back to the file
        // name "tone_c.wav", a row with no details has no parentheses, and the live stream's uri
        // follows the parentheses.
        String[] texts = { "Listening to Tone A (Artist, 2001)", "Listening to Tone C sharp (Album, Artist, 2001)",
                "Listening to tone_c.wav", "Listening to Live radio (Album) " + playlist.getItem(3).uri };
        for (int i = 0; i < texts.length; i++) {
            TrackInfoTest.choose(screen, i, 4);
            Intent send = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(texts[i], send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    /**
     * Starts the service directly with a FILE item and the asset folder, without the screen, and
     * then calls host.run().
     */
    private void startService(String uri, int type) {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem(uri, "Title", "", AudioItem.Type.FILE));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio188222");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        host.app.startService(intent);
        host.run();
    }

    @Test
    public void theServiceReportsAMissingTrackOrAnUnknownType() {
        startService("missing.wav", RingtoneManager.TYPE_ALARM);
        Intent error = serviceBroadcast();
        assertEquals(SERVICE + "ERROR", error.getAction());
        assertEquals("Unable to set the alarm sound", error.getStringExtra(SERVICE + "ERROR_MESSAGE"));
        startService("tone_a.wav", 99);
        // An unknown type gives the number itself in the message, here "Unable to set the 99".
        assertEquals("Unable to set the 99", serviceBroadcast().getStringExtra(SERVICE + "ERROR_MESSAGE"));
    }
}
