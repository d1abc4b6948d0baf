/*
 * Runs one player screen in a Robolectric test with native drawing, waits for its grid to show
 * items, and forces a layout at window size. It then writes the texts it shows to standard output
 * and the drawn window to a PNG file.
 */
package com.mireto.myapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Starts the app under Robolectric: `mvn -q test -Dtest=AppStart [-Dscreen=radio]` launches a
 * player screen, lets its playlist load or expand, prints the texts it shows and writes a
 * screenshot to target/SCREEN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws IOException {
        // Any value but radio, including none, picks the audiobooks screen.
        String screen = System.getProperty("screen", "audiobooks");
        Class<? extends Activity> type = screen.equals("radio")
                ? Audioplayer_1612273375_7d1333d0a3.class : Audioplayer_1612273370_fb24654c5f.class;
        Host host = new Host();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        ViewGroup grid = activity.findViewById(R.id.grid);
        // The condition holds once the adapter has bound at least one grid item, that is, once the
        // playlist has loaded or been expanded.
        host.await(() -> grid.getChildCount() > 0);
        View root = activity.getWindow().getDecorView();
        // Measures with the root's own size as EXACTLY specs and lays it out at the origin, so the
        // drawing below covers the whole window.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        host.await(() -> true);
        System.out.println(activity.getTitle());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Named after the screen property, so -Dscreen=radio writes target/radio.png; the target
        // directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/" + screen + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/" + screen + ".png");
    }

    private static void print(View view) {
        // Walks the tree depth first, printing each shown text view that has text and descending
        // into view groups; other views print nothing.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
