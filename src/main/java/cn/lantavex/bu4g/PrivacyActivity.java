/*
 * Shows the privacy page bundled in the app's assets in a WebView, under a toolbar whose up arrow
 * closes the screen. The layout's confirm panel is hidden, so the page can only be read here.
 */
package cn.lantavex.bu4g;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The bundled privacy page for reading again, without the agree/disagree panel of the start screen.
 */
public class PrivacyActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.privacy);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());
        findViewById(R.id.view_confirm).setVisibility(View.GONE);
        ((WebView) findViewById(R.id.web)).loadUrl("file:///android_asset/BU4G_privacy.html");
    }
}
