/*
 * Drives the launcher activity through setup, drains the main looper so posted work runs, draws
 * the decor view into a bitmap of the window's size and writes it out as a PNG. It then walks the
 * view tree and prints the text of each visible, non-empty TextView. printTexts recurses
 * depth-first and stops at any view that is not VISIBLE, so children of a hidden or gone parent
 * are never printed, even if they are themselves visible.
 */
package qmcx.meicam.effectsdk;

import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import app.gallery.MediaStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start: runs the launcher activity in its host, Robolectric, on a phone-sized
 * window, saves the window as target/start.png and prints the texts on screen. Kept out of the
 * test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Registered before the activity is built, so it is in place for everything start-up does.
        MediaStoreStandIn.register();
        InitActivity activity = Robolectric.buildActivity(InitActivity.class).setup().get();
        // Runs the tasks posted during setup, so the drawn window includes their effects.
        ShadowLooper.idleMainLooper();
        View root = activity.getWindow().getDecorView();
        // At xhdpi the 360x640dp window is 720x1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(bitmap));
        // A relative path, so it resolves against the working directory.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + activity.getClass().getSimpleName() + ", window saved as " + png.getAbsolutePath());
        System.out.println("Texts on screen:");
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  [" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
