package com.mivorio.dev622020.app663222;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistScreenTest {

    private static ViewGroup rows(Audio188222 screen) {
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    @Test
    public void listsEveryTrackAndPlaysTheTappedRow() {
        AndroidHost host = new AndroidHost();
        Audio188222 screen = Robolectric.buildActivity(Audio188222.class).setup().get();
        host.run();

        ViewGroup rows = rows(screen);
        String[] titles = screen.getResources().getStringArray(R.array.Audio188222_track_titles);
        assertEquals(titles.length, rows.getChildCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((TextView) rows.getChildAt(i).findViewById(R.id.item_title)).getText().toString());
        }
        assertTrue(rows.getChildAt(0).isActivated());

        rows.getChildAt(2).performClick();
        host.run();
        AudioService service = host.service(AudioService.class);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals(titles[2], service.getNowPlayingText());
        assertTrue(rows(screen).getChildAt(2).isActivated());
        assertFalse(rows(screen).getChildAt(0).isActivated());
    }

    @Test
    public void buildsFromResourcesAtOnceWhenThePlaylistIsNotExpandable() throws Exception {
        AndroidHost host = new AndroidHost();
        PackageManager pm = host.app.getPackageManager();
        shadowOf(pm).getInternalMutablePackageInfo(host.app.getPackageName()).applicationInfo.metaData
                .putBoolean("playlist_expandable", false);
        Audio188222 screen = Robolectric.buildActivity(Audio188222.class).setup().get();
        assertEquals(4, rows(screen).getChildCount());
        assertEquals(PlaylistStatus.UNKNOWN, Audio188222_PlaylistManager.getStatus(screen));
        host.run();
        assertEquals(AudioService.State.Playing, host.service(AudioService.class).getState());
    }
}
