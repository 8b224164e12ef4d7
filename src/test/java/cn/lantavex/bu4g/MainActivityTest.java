package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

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
