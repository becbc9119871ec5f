/*
 * Checks that RecordFinishActivity, started with a "file_path" extra, shows that path after a
 * "file path:" prefix in its result text view.
 */
package qmcx.meicam.effectsdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import qmcx.com.trackercamera.R;

@RunWith(RobolectricTestRunner.class)
public class RecordFinishActivityTest {

    @Test
    public void showsFilePathExtra() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RecordFinishActivity.class)
                .putExtra("file_path", "/sdcard/DCIM/v.mp4");
        // setup() runs create, start and resume, so the text view is already filled when the
        // activity is returned.
        RecordFinishActivity activity = Robolectric.buildActivity(RecordFinishActivity.class, intent).setup().get();
        assertEquals("file path:/sdcard/DCIM/v.mp4", ((TextView) activity.findViewById(R.id.tv_result)).getText().toString());
    }
}
