/*
 * Tests PreviewActivity, the gallery that pages through DCIM/Camera media. setUp registers
 * MediaStoreStandIn, points dcimPath at this test's external storage and writes two JPEG photos
 * and one 2 KB .mp4 with spaced modification times. The media are loaded on a background pool and
 * posted back, so start(), restart() and recreate are each followed by loaded(), which polls the
 * main looper until the pager gets a new adapter. The tests then cover the newest-first order,
 * deleting through the confirm popup (including a file already gone), reloading after leaving the
 * screen, recreation through the fragment manager, and the play, pause and reset states of a video
 * page.
 */
package qmcx.meicam.effectsdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import app.gallery.MediaStoreStandIn;
import app.preview.PreviewFragment;

import java.io.File;
import java.io.FileOutputStream;

import qmcx.com.trackercamera.R;

@RunWith(RobolectricTestRunner.class)
public class PreviewActivityTest {

    private File oldPhoto;
    private File video;
    private File newPhoto;
    private ActivityController<PreviewActivity> controller;

    @Before
    public void setUp() throws Exception {
        MediaStoreStandIn.register();
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        // Evaluated once per JVM; each test gets its own external storage.
        PreviewActivity.dcimPath = dcim.getAbsolutePath();
        // The media sit in DCIM/Camera, and mkdirs() creates the folder on the fresh storage each
        // test gets.
        File camera = new File(dcim, "Camera");
        camera.mkdirs();
        // Rounds down to a whole second, for example 1234567 ms to 1234000. The files then lie 30
        // s, 20 s and 10 s before it, which fixes the expected order newPhoto, video, oldPhoto.
        long now = System.currentTimeMillis() / 1000 * 1000;
        oldPhoto = photo(new File(camera, "IMG_1.jpg"), now - 30000);
        video = new File(camera, "VID_2.mp4");
        try (FileOutputStream out = new FileOutputStream(video)) {
            // The video holds 2048 zero bytes, which is enough for it to be listed as a file; its
            // content is never decoded.
            out.write(new byte[2048]);
        }
        video.setLastModified(now - 20000);
        newPhoto = photo(new File(camera, "IMG_3.jpg"), now - 10000);
    }

    private static File photo(File file, long modified) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 8x6 JPEG is written so the image page has something to decode into a
            // drawable.
            Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The time is set after the stream closes, because closing the stream counts as a write
        // and would change the time again.
        file.setLastModified(modified);
        return file;
    }

    /** Starts the gallery and waits, bounded, for MediaLoader's pool to post the list back. */
    private PreviewActivity start() throws Exception {
        controller = Robolectric.buildActivity(PreviewActivity.class).setup();
        return loaded(controller.get(), null);
    }

    /** Leaves the gallery and comes back to it; onStart loads the media again. */
    private void restart(PreviewActivity activity) throws Exception {
        // The current adapter is kept so that loaded() waits for the reload's adapter instead of
        // returning at once with the stale one.
        Object old = activity.pager.getAdapter();
        // Moving through pause, stop, restart, start and resume drives onStart again, which starts
        // a new media load.
        controller.pause().stop().restart().start().resume();
        loaded(activity, old);
    }

    /** Waits, bounded, until the pager holds an adapter other than old. */
    private static PreviewActivity loaded(PreviewActivity activity, Object old) throws Exception {
        // The wait is bounded at 200 rounds of 10 ms, about two seconds. Each sleep gives the pool
        // thread time to run, and each idle runs whatever it has posted to the main looper.
        for (int i = 0; i < 200 && activity.pager.getAdapter() == old; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // One more idle runs work the new adapter posted, such as creating pages, before the test
        // reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static PreviewFragment page(PreviewActivity activity, int index) {
        // getItem returns the fragment the adapter keeps for that position, and each fragment has
        // its file path in its "path" argument.
        return (PreviewFragment) ((PreviewActivity.FragmentAdapter) activity.pager.getAdapter()).getItem(index);
    }

    private static String path(PreviewActivity activity, int index) {
        return page(activity, index).getArguments().getString("path");
    }

    private static void deleteCurrent(PreviewActivity activity) {
        // The delete button only opens a confirm popup; the file is removed when Preview_Del
        // inside that popup is tapped.
        activity.deleteButton.performClick();
        View popup = activity.deletePopup.getContentView();
        popup.findViewById(R.id.Preview_Del).performClick();
        // Runs the pager and adapter updates the delete posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The gallery's job: DCIM photos and video in a pager, newest first. */
    @Test
    public void showsDcimMediaNewestFirst() throws Exception {
        PreviewActivity activity = start();
        assertEquals(3, activity.pager.getAdapter().getCount());
        assertEquals(newPhoto.getAbsolutePath(), path(activity, 0));
        assertEquals(video.getAbsolutePath(), path(activity, 1));
        assertEquals(oldPhoto.getAbsolutePath(), path(activity, 2));
        // Page 1 is the video, and mediaType 1 means video; photos are 2, as
        // recreatedGalleryKeepsMediaTypes checks.
        assertEquals(1, page(activity, 1).mediaType);
        // The photo page has already decoded its image when it is shown.
        assertTrue(page(activity, 0).imageView.getDrawable() != null);
    }

    @Test
    public void deleteRemovesCurrentFileAndPage() throws Exception {
        PreviewActivity activity = start();
        // Index 2 is oldPhoto, the last page, and false skips the scroll animation.
        activity.pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        deleteCurrent(activity);
        assertFalse(oldPhoto.exists());
        assertTrue(newPhoto.exists() && video.exists());
        assertEquals(2, activity.pager.getAdapter().getCount());
        assertEquals(2, activity.fragments.size());
        // With the last page gone, the list is newPhoto then video.
        assertEquals(video.getAbsolutePath(), path(activity, 1));
    }

    @Test
    public void deletingMissingFileShowsFailureToast() throws Exception {
        PreviewActivity activity = start();
        // The file is removed behind the gallery's back, so page 0 still lists it when delete is
        // tapped.
        newPhoto.delete();
        deleteCurrent(activity);
        // The toast names the missing path inside the Chinese failure message.
        assertEquals("删除图片文件失败：" + newPhoto.getAbsolutePath() + "不存在！", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterFailedDeleteNextDeleteRemovesShownFile() throws Exception {
        PreviewActivity activity = start();
        newPhoto.delete();
        // The failed delete leaves video as the shown page, so the second delete must remove video
        // and keep oldPhoto.
        deleteCurrent(activity);
        deleteCurrent(activity);
        assertFalse(video.exists());
        assertTrue(oldPhoto.exists());
    }

    /** Back in the gallery after a delete, the pages shown are the reloaded ones. */
    @Test
    public void deleteAfterReturningRemovesShownFile() throws Exception {
        PreviewActivity activity = start();
        // Page 0 (newPhoto) is deleted; the restart reloads the two remaining files, and the next
        // delete must act on the reloaded list, where video is first.
        deleteCurrent(activity);
        restart(activity);
        deleteCurrent(activity);
        assertFalse(video.exists());
        assertTrue(oldPhoto.exists());
        assertEquals(1, activity.pager.getAdapter().getCount());
    }

    /** Files removed elsewhere while the gallery was left on its last page. */
    @Test
    public void returningWithFewerFilesFromALaterPage() throws Exception {
        PreviewActivity activity = start();
        // The gallery is left on page 2. Two of the three files are then removed, so after the
        // reload only one page exists and it must be oldPhoto at index 0.
        activity.pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        newPhoto.delete();
        video.delete();
        restart(activity);
        assertEquals(1, activity.pager.getAdapter().getCount());
        assertEquals(oldPhoto.getAbsolutePath(), path(activity, 0));
    }

    /** Recreation brings the pages back through the fragment manager, each with its media type. */
    @Test
    public void recreatedGalleryKeepsMediaTypes() throws Exception {
        start();
        // recreate() destroys and rebuilds the activity; loaded() with null then waits for the new
        // instance's adapter.
        PreviewActivity activity = loaded(controller.recreate().get(), null);
        assertEquals(3, activity.pager.getAdapter().getCount());
        // These are the fragments the fragment manager brought back, not new ones from the
        // adapter, so each must still carry its media type.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            PreviewFragment page = (PreviewFragment) fragment;
            // A path ending in .mp4 must be type 1 and anything else type 2.
            assertEquals(page.getArguments().getString("path").endsWith(".mp4") ? 1 : 2, page.mediaType);
        }
    }

    @Test
    public void videoPlaysPausesAndShowsPlayButtonAtCompletion() throws Exception {
        PreviewActivity activity = start();
        activity.pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        PreviewFragment fragment = page(activity, 1);
        // Tapping the video toggles playback; while it plays, the play button and the preview
        // image are hidden.
        fragment.videoView.performClick();
        assertTrue(fragment.videoView.isPlaying());
        assertEquals(View.GONE, fragment.playButton.getVisibility());
        assertEquals(View.GONE, fragment.previewImage.getVisibility());
        fragment.videoView.performClick();
        assertFalse(fragment.videoView.isPlaying());
        assertEquals(View.VISIBLE, fragment.playButton.getVisibility());
        // The play button resumes playback after a pause.
        fragment.playButton.performClick();
        assertTrue(fragment.videoView.isPlaying());
        // Completion is fired directly through the shadow's listener, because nothing actually
        // plays on this host.
        shadowOf(fragment.videoView).getOnCompletionListener().onCompletion(null);
        assertEquals(View.VISIBLE, fragment.playButton.getVisibility());
        assertEquals(View.VISIBLE, fragment.previewImage.getVisibility());
    }

    @Test
    public void pagingAwayResetsPlayingVideo() throws Exception {
        PreviewActivity activity = start();
        activity.pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        PreviewFragment fragment = page(activity, 1);
        fragment.videoView.performClick();
        // Leaving the video's page must stop playback and show its play button and preview image
        // again.
        activity.pager.setCurrentItem(2, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(fragment.videoView.isPlaying());
        assertEquals(View.VISIBLE, fragment.playButton.getVisibility());
        assertEquals(View.VISIBLE, fragment.previewImage.getVisibility());
    }
}
