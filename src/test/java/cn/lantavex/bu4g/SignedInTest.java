package cn.lantavex.bu4g;

import android.app.Activity;
import android.content.Intent;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.server.AppServer;

/**
 * A user signed in on a 5G SA phone, with the server stand-in running; the screen a test opens
 * into controller is closed after it.
 */
public abstract class SignedInTest {
    protected AppServer server;
    protected ActivityController<?> controller;

    @Before
    public void signInOnFiveGPhone() throws Exception {
        TestSupport.resetStatics();
        server = TestSupport.startServer();
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_NR, 85);
        TestSupport.signIn(server);
    }

    /**
     * Opens the screen as the app would start it with this intent (null: no extras).
     */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> opened = Robolectric.buildActivity(type, intent).setup();
        controller = opened;
        return opened.get();
    }

    @After
    public void closeScreenAndServer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        TestSupport.resetStatics();
    }
}
