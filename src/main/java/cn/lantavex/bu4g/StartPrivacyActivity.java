/*
 * Shows a bundled privacy page in a WebView above agree and disagree buttons. Disagreeing just
 * closes the screen. Agreeing saves the consent flag in preferences, then opens registration when
 * the stored key or mobile number is empty, or the main screen otherwise.
 */
package cn.lantavex.bu4g;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import cn.lantavex.bu4g.utils.PrefSettings;

public class StartPrivacyActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = "WebActivity";
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);
        initView();
        // Must run after initView, because mWebView is only assigned there; loading first would
        // throw a NullPointerException.
        this.mWebView.loadUrl("file:///android_asset/BU4G_privacy.html");
    }

    private void initView() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        // Shows the agree/disagree panel on this shared web layout.
        findViewById(R.id.view_confirm).setVisibility(View.VISIBLE);
        findViewById(R.id.privacy_agree).setOnClickListener(this);
        findViewById(R.id.privacy_disagree).setOnClickListener(this);
        this.mWebView = findViewById(R.id.web);
        this.mWebView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.privacy_disagree) {
            finish();
        } else if (view.getId() == R.id.privacy_agree) {
            // Saved before either screen starts, so consent is recorded whichever path follows.
            PrefSettings.setPrivacyAsked(this, true);
            String mobile = PrefSettings.getMobile(this);
            // Unregistered users go to registration first
            if (TextUtils.isEmpty(PrefSettings.getKey(this)) || TextUtils.isEmpty(mobile)) {
                startActivity(new Intent(this, RegisterActivity.class));
            } else {
                startActivity(new Intent(this, MainActivity.class));
            }
            // Closing after starting the next screen keeps the privacy page out of the back stack.
            finish();
        }
    }
}
