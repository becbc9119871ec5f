/*
 * Shows the path passed in the "file_path" extra as text on a result screen.
 */
package qmcx.meicam.effectsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import qmcx.com.trackercamera.R;

public class RecordFinishActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_finish);
        Intent intent = getIntent();
        String filePath = intent.getStringExtra("file_path");
        TextView view = findViewById(R.id.tv_result);
        // Without the extra, getStringExtra returns null and the text reads "file path:null".
        view.setText("file path:" + filePath);
    }
}
