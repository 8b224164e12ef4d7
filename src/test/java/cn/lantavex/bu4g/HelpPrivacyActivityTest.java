/*
 * Robolectric test of the help and privacy screens. On help, it gathers the text of every TextView
 * under the content view and looks for the app name, the version line and the description. On
 * privacy, it checks that the confirm view is hidden and that the WebView loaded the bundled asset
 * page.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.lantavex.bu4g.utils.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelpPrivacyActivityTest {
    /**
     * Walks the view tree depth first, appending each TextView's text and a newline; other leaf
     * views add nothing. The newline lets the checks below require that a text ends a line.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('\n');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    @Test
    public void helpShowsNameVersionAndDescriptionAndPrivacyShowsThePageOnly() {
        HelpActivity help = Robolectric.setupActivity(HelpActivity.class);
        StringBuilder text = new StringBuilder();
        collectText(help.findViewById(android.R.id.content), text);
        // The newline in the search string means the name must end a line, not merely start some
        // longer text.
        assertTrue(text.toString(), text.indexOf("5G乡村\n") >= 0);
        assertTrue(text.toString(), text.indexOf("版本 " + CommonUtils.getVersion(help) + "\n") >= 0);
        assertTrue(text.toString(), text.indexOf(help.getString(R.string.bda_describe)) >= 0);

        PrivacyActivity privacy = Robolectric.setupActivity(PrivacyActivity.class);
        // Opened on its own, the privacy screen shows only the page, so its confirm view is gone.
        assertEquals(View.GONE, privacy.findViewById(R.id.view_confirm).getVisibility());
        WebView web = privacy.findViewById(R.id.web);
        assertEquals("file:///android_asset/BU4G_privacy.html", shadowOf(web).getLastLoadedUrl());
    }
}
