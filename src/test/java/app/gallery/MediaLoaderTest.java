/*
 * Checks that MediaLoader.loadImages gives its callback one MediaEntry per image, each carrying
 * its media store id. The test writes two small files into DCIM/Camera on Robolectric's external
 * storage and registers MediaStoreStandIn. It then replaces the shared thread pool with a direct
 * executor, so loading runs on the calling thread and the callback has fired before the assertion.
 * restorePool puts the original pool back after each test.
 */
package app.gallery;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MediaLoaderTest {

    /**
     * Captured when the test instance is built, before any test replaces the pool.
     */
    private final Executor pool = ThreadPoolHolder.threadPool;

    @After
    public void restorePool() {
        ThreadPoolHolder.threadPool = pool;
    }

    /** Each image carries its media store id. */
    @Test
    public void imagesCarryTheirIds() throws Exception {
        File camera = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        camera.mkdirs();
        for (String name : new String[]{"IMG_1.jpg", "IMG_2.jpg"}) {
            try (FileOutputStream out = new FileOutputStream(new File(camera, name))) {
                out.write(new byte[16]);
            }
        }
        MediaStoreStandIn.register();
        // With a run-in-place executor, loadImages finishes, callback included, before it returns.
        ThreadPoolHolder.threadPool = Runnable::run;
        final List<Integer> ids = new ArrayList<>();
        MediaLoader.loadImages(Robolectric.buildActivity(Activity.class).get(), new MediaLoader.MediaListCallback() {
            @Override
            public void onResult(List<MediaEntry> list) {
                for (MediaEntry entry : list) {
                    ids.add(entry.getId());
                }
            }
        });
        assertEquals(Arrays.asList(1, 2), ids);
    }
}
