package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;

import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.lantavex.bu4g.utils.PrefSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private AppServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.resetStatics();
        server = TestSupport.startServer();
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_NR, 85);
        TestSupport.signIn(server);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
        TestSupport.resetStatics();
    }

    private MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    private AlertDialog latestAlert(String message) {
        TestSupport.waitFor(message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                        .getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void keyNearExpiryIsRefreshed() {
        Context context = TestSupport.app();
        String old = PrefSettings.getKey(context);
        PrefSettings.saveExpiredTime(context, System.currentTimeMillis() + 3600 * 1000);
        start();
        TestSupport.waitFor("new key", () -> !old.equals(PrefSettings.getKey(context)));
        assertTrue(PrefSettings.getExpiredTime(context) > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);
    }

    @Test
    public void unknownKeyAsksToLogInAgain() {
        Context context = TestSupport.app();
        PrefSettings.saveKey(context, "0123456789abcdef");
        PrefSettings.saveExpiredTime(context, System.currentTimeMillis());
        MainActivity activity = start();
        latestAlert("登录过期，请重新登录").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("closing", activity::isFinishing);
        assertNull(PrefSettings.getKey(context));
        assertEquals(RegisterActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void failedRefreshClosesTheScreen() {
        PrefSettings.saveExpiredTime(TestSupport.app(), System.currentTimeMillis());
        server.stop();
        MainActivity activity = start();
        latestAlert("更新密钥失败, 请稍后再试").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("closing", activity::isFinishing);
    }

    @Test
    public void showsCellAndAreasOfTheRegisteredCounty() {
        MainActivity activity = start();
        TestSupport.waitFor("villages", () -> ((Spinner) activity.findViewById(R.id.spinner_village)).getCount() > 1);
        assertEquals("5G SA", ((TextView) activity.findViewById(R.id.ssid)).getText().toString());
        assertEquals("1220703-635", ((TextView) activity.findViewById(R.id.cellid)).getText().toString());
        assertEquals("101", ((TextView) activity.findViewById(R.id.pci)).getText().toString());
        assertEquals("-85", ((TextView) activity.findViewById(R.id.rsrp)).getText().toString());
    }
}
