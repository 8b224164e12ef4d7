/*
 * Tests SIM-level readings of TelephonyManagerCompat, SubscriptionTool and DeviceInfoCollector on
 * a Robolectric phone set up by TestSupport, with static state reset around each test. They cover
 * how the operator code is chosen among the service state, the network operator and the
 * subscription info. They also check that concurrent network-type requests with no direct reading
 * share one data-connection listener, which is removed once answered. The remaining tests cover
 * the lookup order of the preferred network type across a system property and global settings, and
 * that data roaming follows the TelephonyManager setting.
 */
package com.huawei.hms.petalspeed.mobileinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import cn.lantavex.bu4g.App;
import cn.lantavex.bu4g.TestSupport;

import com.huawei.hms.petalspeed.mobileinfo.api.TelephonyManagerCompat;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataSimInfo;
import com.huawei.hms.petalspeed.mobileinfo.bean.MobileNetworkType;
import com.huawei.hms.petalspeed.mobileinfo.statusinfo.SIMCard;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * SIM facts, subscription ids, network types and roaming of the SIM in slot 0 (中国移动, 46000).
 */
@RunWith(RobolectricTestRunner.class)
public class SimInfoTest {
    private TelephonyManager tm;

    @Before
    public void setUp() {
        // Clears static collectors and listeners from earlier tests before the phone is
        // configured, so NetworkTypeTool starts with no pending request.
        TestSupport.resetStatics();
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_NR, 85);
        App.getInstance().initWithPermission();
        tm = TestSupport.app().getSystemService(TelephonyManager.class);
    }

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    private DataSimInfo simInfo() {
        // A new compat per call, so each read sees the shadow state the test has just changed, and
        // the card asked for is always the default one.
        TelephonyManagerCompat compat = new TelephonyManagerCompat(TestSupport.app());
        return compat.getSimInfo(compat.getDefaultSimcard());
    }

    @Test
    public void defaultSimGivesOperatorCarrierAndSubscription() {
        assertEquals(SIMCard.SIM_CARD_1, new TelephonyManagerCompat(TestSupport.app()).getDefaultSimcard());
        DataSimInfo info = simInfo();
        assertTrue(info.isActive());
        assertEquals(460, info.getMcc());
        assertEquals(0, info.getMnc());
        assertEquals("中国移动", info.getOperatorName());
        assertEquals("89860000000000000001", info.getIccid());
        // Slot 0 maps to subscription id 1, which is also the default data subscription and the id
        // whose network type is read.
        assertEquals(1, SubscriptionTool.getSubscriptionId(TestSupport.app(), 0));
        assertEquals(1, SubscriptionTool.getDefaultDataSubId(TestSupport.app()));
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, SubscriptionTool.getNetworkType(TestSupport.app(), 1));
    }

    @Test
    public void operatorCodeMustBeFiveDigitsElseSubscriptionNamesTheCarrier() {
        // the service state's five-digit code wins over the network operator
        TestSupport.telephony().setServiceState(ServiceStateBuilder.newBuilder()
                .setOperatorName("China Unicom", "CU", "46001").build());
        DataSimInfo unicom = simInfo();
        // The code 46001 is split after the three-digit MCC, giving MNC 01, read as 1.
        assertEquals(1, unicom.getMnc());
        assertEquals("中国联通", unicom.getOperatorName());

        // not five digits: the network operator is read instead
        TestSupport.telephony().setServiceState(ServiceStateBuilder.newBuilder()
                .setOperatorName("?", "?", "4600").build());
        // The four-digit code is rejected, so the name comes from the network operator configured
        // in setUp.
        assertEquals("中国移动", simInfo().getOperatorName());

        // six digits: no MCC/MNC; the name comes from the subscription's own 460 / 5 as "46005"
        TestSupport.telephony().setServiceState(null);
        TestSupport.telephony().setNetworkOperator("460110");
        shadowOf(TestSupport.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).setMcc("460").setMnc("05")
                        .buildSubscriptionInfo());
        DataSimInfo fallback = simInfo();
        // With no usable code the SIM reads as inactive with MCC -1, yet the name is still derived
        // from the subscription.
        assertFalse(fallback.isActive());
        assertEquals(-1, fallback.getMcc());
        assertEquals("中国电信", fallback.getOperatorName());
    }

    @Test
    public void mergedNetworkTypeRequestsShareOneAnswer() throws Exception {
        // no direct reading: both callers wait on the one data-connection registration
        TestSupport.telephony().setNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        TestSupport.telephony().setDataNetworkType(TelephonyManager.NETWORK_TYPE_UNKNOWN);
        AtomicInteger first = new AtomicInteger(-1);
        AtomicInteger second = new AtomicInteger(-1);
        Thread a = new Thread(() -> first.set(SubscriptionTool.getNetworkType(TestSupport.app(), 1)));
        Thread b = new Thread(() -> second.set(SubscriptionTool.getNetworkType(TestSupport.app(), 1)));
        a.start();
        b.start();
        // callbacks is read inside synchronized (collector), the same monitor on every poll, so
        // the size check never sees the list mid-update.
        NetworkTypeTool.NetworkTypeCollector collector = NetworkTypeTool.networkTypeCollector;
        TestSupport.waitFor("two callers", () -> {
            synchronized (collector) {
                return collector.callbacks.size() == 2;
            }
        });
        // Two waiting callers still produce only one data-connection registration.
        assertEquals(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE, TestSupport.telephony().getEventFlags());
        // One data-connection event answers both waiting threads with its network type.
        TestSupport.telephony().getListener().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED,
                TelephonyManager.NETWORK_TYPE_NR);
        a.join();
        b.join();
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, first.get());
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, second.get());
        // answered, the collector unregisters and takes the next request afresh
        TestSupport.waitFor("unregistered", () -> !collector.requesting);
        assertEquals(PhoneStateListener.LISTEN_NONE, TestSupport.telephony().getEventFlags());
        // No callbacks are left over, so the next request starts a new registration rather than
        // waiting on a stale one.
        assertTrue(collector.callbacks.isEmpty());
    }

    @Test
    public void preferredNetworkTypeLookupOrder() {
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_LTE, 95);
        // With an LTE phone and nothing configured, the result is OTHER. Each later step adds a
        // source that wins over the earlier ones.
        assertEquals(MobileNetworkType.NETWORK_TYPE_OTHER, SubscriptionTool.getPreferredNetworkType(TestSupport.app(), 0));
        ShadowSystemProperties.override("ro.telephony.default_network", "23");
        // The system property value 23 is expected to map to 5G.
        assertEquals(MobileNetworkType.NETWORK_TYPE_5G, SubscriptionTool.getPreferredNetworkType(TestSupport.app(), 0));
        Settings.Global.putInt(TestSupport.app().getContentResolver(), "preferred_network_mode", 1);
        // The global preferred_network_mode value 1 overrides the property and gives 2G.
        assertEquals(MobileNetworkType.NETWORK_TYPE_2G, SubscriptionTool.getPreferredNetworkType(TestSupport.app(), 0));
        Settings.Global.putInt(TestSupport.app().getContentResolver(), "preferred_network_mode0", 3);
        // The slot-specific preferred_network_mode0 value 3 overrides the global key and gives 3G.
        assertEquals(MobileNetworkType.NETWORK_TYPE_3G, SubscriptionTool.getPreferredNetworkType(TestSupport.app(), 0));
        Settings.Global.putInt(TestSupport.app().getContentResolver(), "preferred_network_mode1", 9);
        // preferred_network_mode1 with 9 gives 4G even though slot 0 is asked, so this key is
        // expected to win over preferred_network_mode0.
        assertEquals(MobileNetworkType.NETWORK_TYPE_4G, SubscriptionTool.getPreferredNetworkType(TestSupport.app(), 0));
        // a 5G default network wins over every setting
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_NR, 85);
        // A 5G phone gives 5G even with every setting above still in place.
        assertEquals(MobileNetworkType.NETWORK_TYPE_5G, SubscriptionTool.getPreferredNetworkType(TestSupport.app(), 0));
    }

    @Test
    public void roamingFollowsTheSimsSetting() {
        tm.setDataRoamingEnabled(true);
        // Reads the flag back for SIM 1 through DeviceInfoCollector after each change made on tm.
        assertTrue(DeviceInfoCollector.getInstance().isDataRoamingEnabled(TestSupport.app(), SIMCard.SIM_CARD_1));
        tm.setDataRoamingEnabled(false);
        assertFalse(DeviceInfoCollector.getInstance().isDataRoamingEnabled(TestSupport.app(), SIMCard.SIM_CARD_1));
    }
}
