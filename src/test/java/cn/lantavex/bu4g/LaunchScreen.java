/*
 * Starts a local AppServer on a free port and points the app's server property and the
 * "petalspeed.servers" property at it. It then builds StartPrivacyActivity with Robolectric,
 * renders its decor view into target/launch-screen.png and prints the visible texts and web pages
 * on that screen. Both properties are set before the activity is built, so the requests the
 * activity makes from the start reach the local server. The finally block stops the server even
 * when rendering or writing the file throws.
 */
package cn.lantavex.bu4g;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import cn.lantavex.bu4g.utils.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.server.AppServer;

/**
 * The README's start command: starts the server stand-in, points the app at it, runs the launcher
 * activity, saves the screen it shows as target/launch-screen.png and prints the texts on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LaunchScreen {
    @Test
    public void start() throws Exception {
        // Port 0 lets the server take any free port; baseUrl then reports the port it chose.
        AppServer server = AppServer.start(0);
        System.setProperty(HttpUtil.SERVER_PROPERTY, server.baseUrl());
        System.setProperty("petalspeed.servers", server.baseUrl());
        System.out.println("server stand-in: " + server.baseUrl());
        try {
            Activity activity = Robolectric.buildActivity(StartPrivacyActivity.class).setup().get();
            // Runs the tasks the activity posted during setup, so the drawn screen includes what
            // they change.
            shadowOf(activity.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size; the NATIVE graphics mode makes
            // Canvas draw real pixels instead of doing nothing.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/launch-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
            printTexts(root);
        } finally {
            server.stop();
        }
    }

    /**
     * Walks the view tree depth first and skips any view that is not VISIBLE together with all its
     * children. For a WebView it prints the last URL loaded, and for a TextView it prints only
     * non-empty text.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("page: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
