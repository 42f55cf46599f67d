/*
 * Builds the AndroidHost before the activity, so the service bindings and media durations are in
 * place, then sets the playlist activity up through its lifecycle and runs the host until it
 * settles. It gathers the toolbar title, list rows, control bar text, visible buttons and
 * AudioService state into one printout. It asserts nothing; failures come from missing views, the
 * file write or AndroidHost.run giving up.
 */
package com.mivorio.dev622020.app663222;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app as a person would: `mvn test -Dtest=AppStart`. Launches the playlist screen,
 * lets the app run, prints what the screen shows and saves a picture of it under target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        Audio188222 screen = Robolectric.buildActivity(Audio188222.class).setup().get();
        host.run();

        StringBuilder out = new StringBuilder("\n=== Mivorio Audio ===\n");
        out.append("Title: ").append(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()).append('\n');
        // The rows are taken from the first child of the recycler view, so that child must be the
        // ViewGroup holding them.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            out.append(row.isActivated() ? " > " : "   ")
                    .append(text(row, R.id.item_title)).append(" - ").append(text(row, R.id.item_description)).append('\n');
        }
        View controls = screen.findViewById(R.id.music_controls);
        out.append("Now playing: ").append(text(controls, R.id.track_title))
                .append("  [").append(text(controls, R.id.time_current)).append(" / ")
                .append(text(controls, R.id.time_total)).append("]\n");
        out.append("Buttons:");
        // names and ids are parallel arrays, so a new button needs an entry at the same index in
        // both.
        String[] names = {"shuffle", "prev", "play", "pause", "stop", "next", "repeat"};
        int[] ids = {R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat};
        for (int i = 0; i < ids.length; i++) {
            if (screen.findViewById(ids[i]).getVisibility() == View.VISIBLE) {
                out.append(' ').append(names[i]);
            }
        }
        out.append("\nPlayer: ").append(host.service(AudioService.class).getState()).append('\n');

        View root = screen.getWindow().getDecorView();
        // The decor view has its laid-out size after setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        try (OutputStream file = new FileOutputStream("target/app-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, file);
        }
        out.append("Screen saved as target/app-screen.png\n");
        System.out.println(out);
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
