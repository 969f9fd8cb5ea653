/*
 * Boots the launcher screen and its services under Robolectric's native graphics, then reports
 * what the screen shows. After the Host drains the started services, the decor view is measured
 * and laid out at 480 by 800, so the toolbar, the now-playing title, the playlist rows and the
 * controls reach their final state. Only the controls that are VISIBLE are listed, by content
 * description. The same view tree is then drawn into a bitmap of that size.
 */
package com.mivorio.dev598876.app704443;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would (run with mvn -q test -Dtest=Start): the application and the
 * launcher screen from the manifest, with the services it binds and starts, then prints what the
 * screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Host host = new Host().bindable(AudioService.class, "com.mivorio.dev598876.app704443.audio.action.START");
        Audio224848 activity = Robolectric.buildActivity(Audio224848.class).setup().get();
        host.runStartedServices();

        // Laying out the whole decor view, not just the list, gives a size to every view that is
        // drawn into the image.
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);

        System.out.println("Title: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        System.out.println("Now playing: " + ((TextView) activity.findViewById(R.id.track_title)).getText());
        RecyclerView list = activity.findViewById(R.id.recycler);
        // Every row must be a TextView; any other row view would fail the cast.
        for (int index = 0; index < list.getChildCount(); index++) {
            System.out.println("Row " + index + ": " + ((TextView) list.getChildAt(index)).getText());
        }
        int[] controls = { R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.next, R.id.indicator_repeat };
        StringBuilder shown = new StringBuilder("Controls shown:");
        for (int id : controls) {
            View control = activity.findViewById(id);
            // Controls that are not VISIBLE are left out, so the printed set shows which of play
            // and pause the screen currently displays.
            if (control.getVisibility() == View.VISIBLE) {
                shown.append(' ').append(control.getContentDescription());
            }
        }
        System.out.println(shown);

        // The bitmap has the same size as the layout, and native graphics mode is what makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // The target directory must already exist, as it does under a Maven build; PNG is
        // lossless, so the quality value of 100 is ignored.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen: target/screen.png");
    }
}
