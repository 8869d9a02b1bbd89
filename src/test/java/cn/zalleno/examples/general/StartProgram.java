/*
 * Starts the test services and opens the main activity at a 360 by 780 dp screen size. It waits
 * while the status still shows its loading text. It then prints the visible texts and button
 * labels of the view tree and renders the window into a PNG file.
 */
package cn.zalleno.examples.general;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testsupport.Services;

/**
 * The start (README): runs the replacement map service, opens MainActivity in Robolectric as
 * Android would, prints what its screen shows and writes it to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp")
public class StartProgram {
    @Test
    public void start() throws Exception {
        Services.start();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Lets the map load from the server (when the manifest has a key) and its callbacks reach
        // the main thread.
        for (int i = 0; i < 200 && String.valueOf(activity.statusView.getText()).startsWith("正在加载"); i++) {
            // Each of at most 200 rounds advances the main looper by 100 ms and sleeps 50 ms of
            // real time. The wait therefore stops after 20 s of looper time even if loading never
            // ends.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Lays the window out at exactly 1080 by 1920 pixels, the same size as the bitmap it is
        // drawn into.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The output path can be changed through the start.png system property.
        try (FileOutputStream out = new FileOutputStream(System.getProperty("start.png", "target/start.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, String indent) {
        // A hidden view is skipped together with all its children. Buttons print in brackets,
        // marked when disabled, and text views print only when not empty.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Button) {
            System.out.println(indent + "[" + ((Button) view).getText() + "]" + (view.isEnabled() ? "" : " (disabled)"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children keep the same indent, so the output is a flat list in tree order.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
