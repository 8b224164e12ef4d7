/*
 * Robolectric tests for the launcher's privacy screen. They check that the bundled privacy page
 * and its confirm panel are shown. Agreeing stores the privacy_asked flag in the "bu4g"
 * preferences and moves on, to RegisterActivity when no key is stored or to MainActivity when a
 * key and mobile are. Disagreeing closes the screen and stores nothing. Each test builds its own
 * screen on the fresh application Robolectric gives every test.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import cn.lantavex.bu4g.utils.PrefSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartPrivacyActivityTest {
    private boolean privacyFlag() {
        // Reads the flag straight from the preferences file; the false default means an absent key
        // counts as not agreed.
        return RuntimeEnvironment.getApplication().getSharedPreferences("bu4g", Context.MODE_PRIVATE)
                .getBoolean("privacy_asked", false);
    }

    private Intent click(StartPrivacyActivity activity, int buttonId) {
        activity.findViewById(buttonId).performClick();
        // Returns null when the click started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void launcherShowsPrivacyPageWithItsPanel() {
        StartPrivacyActivity activity = Robolectric.setupActivity(StartPrivacyActivity.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_confirm).getVisibility());
        WebView web = activity.findViewById(R.id.web);
        assertEquals("file:///android_asset/BU4G_privacy.html", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void agreeStoresFlagAndOpensRegistrationWithoutKey() {
        StartPrivacyActivity activity = Robolectric.setupActivity(StartPrivacyActivity.class);
        Intent next = click(activity, R.id.privacy_agree);
        assertTrue(privacyFlag());
        assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeOpensMainScreenWhenRegistered() {
        Context context = RuntimeEnvironment.getApplication();
        // The key and mobile are saved before the screen opens, so agreeing sees a registered
        // user.
        PrefSettings.saveKey(context, "k1");
        PrefSettings.saveMobile(context, "13800000000");
        StartPrivacyActivity activity = Robolectric.setupActivity(StartPrivacyActivity.class);
        Intent next = click(activity, R.id.privacy_agree);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void disagreeClosesWithoutStoring() {
        StartPrivacyActivity activity = Robolectric.setupActivity(StartPrivacyActivity.class);
        // Disagreeing starts nothing, so no next intent is recorded.
        assertNull(click(activity, R.id.privacy_disagree));
        assertFalse(privacyFlag());
        assertTrue(activity.isFinishing());
    }
}
