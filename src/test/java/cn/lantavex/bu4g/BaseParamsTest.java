/*
 * Robolectric tests of where the app meets the telephony module. The first checks that the request
 * parameters built by the history screen carry the emulated NR signal strength, network code and
 * carrier name. The second checks that the network-type helper tells 5G, LTE and NSA apart as the
 * emulated phone changes.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;

import android.telephony.TelephonyManager;

import cn.lantavex.bu4g.utils.CommonUtils;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Where the app joins the telephony module and the signal-strength converters.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseParamsTest extends SignedInTest {

    @Before
    public void startMobileInfo() {
        // Runs the app's permission-granted start-up before each test, ahead of any screen being
        // opened.
        App.getInstance().initWithPermission();
    }

    @Test
    public void requestParametersCarryTheNrSignalStrength() throws Exception {
        JSONObject params = open(HistoryActivity.class, null).getBaseParams();
        JSONObject strength = params.getJSONObject("signalStrength");
        assertEquals(-85, strength.getInt("mSsRsrp"));
        assertEquals(-11, strength.getInt("mSsRsrq"));
        assertEquals(15, strength.getInt("mSsSinr"));
        // The network code is a string in the parameters, while the helper tested below returns an
        // int.
        assertEquals("5", params.getString("networkTypeCode"));
        assertEquals("中国移动", params.getString("carrierName"));
    }

    @Test
    public void networkTypeTellsSaNsaAndLte() {
        // Each step changes the emulated phone and expects a new code for slot 0: 5 before any
        // change, 4 once the network is LTE, and 100 once an NSA service state is set on top of
        // that.
        assertEquals(5, CommonUtils.getNetworkType(TestSupport.app(), 0));
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_LTE, 95);
        assertEquals(4, CommonUtils.getNetworkType(TestSupport.app(), 0));
        TestSupport.telephony().setServiceState(TestSupport.nsaServiceState());
        assertEquals(100, CommonUtils.getNetworkType(TestSupport.app(), 0));
    }
}
