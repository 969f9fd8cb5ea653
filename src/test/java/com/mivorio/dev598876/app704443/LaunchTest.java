/*
 * Checks that the launcher screen is built from the app's resources, and checks the Playlist
 * builder's parsing rules. The first test launches Audio224848 with AudioService bindable and
 * drains the started services. It then lays out the list and expects one row per title, in order,
 * along with the tint filters on a transport control and a mode indicator. The second test feeds
 * Builder.setTracks arrays of unequal lengths. It expects the folder and name to be split from the
 * path, blank titles for missing entries, each item's type to follow its type word, and TimeFormat
 * to print minutes and seconds.
 */
package com.mivorio.dev598876.app704443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launcherScreenShowsThePlaylistFromTheArrays() throws Exception {
        // Registered before the activity is built, so that the activity's bind to this action
        // reaches AudioService.
        Host host = new Host().bindable(AudioService.class, "com.mivorio.dev598876.app704443.audio.action.START");
        Audio224848 activity = Robolectric.buildActivity(Audio224848.class).setup().get();
        host.runStartedServices();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MivorioApplication);

        assertEquals("Sounds", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Measuring and laying out at an exact 480 by 800 makes the RecyclerView bind its rows, so
        // getChildCount counts the three titles.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        String[] titles = { "Bell", "Chime", "Horn" };
        assertEquals(titles.length, list.getChildCount());
        for (int index = 0; index < titles.length; index++) {
            assertEquals(titles[index], ((TextView) list.getChildAt(index)).getText().toString());
        }
        assertEquals(0, activity.parentClassIndex);

        // Transport controls take the toolbar_theme overlay's primary text colour, the mode
        // indicators its secondary one.
        assertEquals(new PorterDuffColorFilter(0xffffffff, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.play)).getColorFilter());
        // The equality check depends on the filters comparing their colour and mode; the indicator
        // is expected to use a different colour from the play button.
        assertEquals(new PorterDuffColorFilter(0xb3ffffff, PorterDuff.Mode.SRC_IN),
                ((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
    }

    @Test
    public void builderTakesFolderNameAndTypesFromItsInput() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "sounds/list";
        // One title for three URLs and an empty second array: items without a title come out with
        // an empty string, as the check on item 1 shows.
        builder.setTracks(new String[] { "a.wav", "http://x/live", "http://x/b.mp3" }, new String[] { "A" },
                new String[0], new String[] { "asset", "LIVE", "stream" });
        // The path "sounds/list" is split at the slash into folder "sounds" and name "list", and
        // the current index starts at 0.
        Playlist playlist = builder.build();
        assertEquals("sounds", playlist.folder);
        assertEquals("list", playlist.name);
        assertEquals(0, playlist.getCurrentIndex());
        assertEquals("", playlist.getItem(1).title);
        // The upper-case word "LIVE" still gives a live item, and the "stream" item with an .mp3
        // URL is cacheable.
        assertTrue(playlist.getItem(0).isAsset() && playlist.getItem(1).type.isLive() && playlist.getItem(2).isCacheable());

        // The same builder is reused with a path that has no slash, which gives an empty folder;
        // the type word "unknown" still leaves item 0 as an asset.
        builder.path = "list";
        builder.setTracks(new String[] { "a.wav" }, new String[0], new String[0], new String[] { "unknown" });
        playlist = builder.build();
        assertEquals("", playlist.folder);
        assertTrue(playlist.getItem(0).isAsset());
        // 75000 ms is 75 s, printed as 1 minute and zero-padded 15 seconds; a negative time prints
        // as 0:00.
        assertEquals("1:15", TimeFormat.format(75000));
        assertEquals("0:00", TimeFormat.format(-1));
    }
}
