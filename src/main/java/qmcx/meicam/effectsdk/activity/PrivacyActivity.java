/*
 * Shows a back button and loads into a WebView a bundled asset file whose name is read from a
 * string resource.
 */
package qmcx.meicam.effectsdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import qmcx.com.trackercamera.R;

public class PrivacyActivity extends Activity {
    public WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy);
        Button backButton = (Button) findViewById(R.id.Privacy_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PrivacyActivity.this.onBackPressed();
            }
        });
        webView = (WebView) findViewById(R.id.Privacy_webView);
        webView.loadUrl("file:///android_asset/"+getResources().getString(R.string.privacy_file_name));
    }
}
