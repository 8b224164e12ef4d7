/*
 * Tests how TelephonyManagerCompat reads cells and signal strength from Robolectric's shadow
 * telephony service. Static state is reset before and after each test, and each test starts from a
 * fresh NR phone. Each test feeds cell lists, a cell location or signal strengths through
 * ShadowTelephonyManager, then reads them back through getMainCellInfo, getMainCellInfoAsync,
 * getSignalData or the signal listener. Asynchronous reads are awaited with a latch or a joined
 * thread, and TestSupport.waitFor polls until listener registration reaches the expected state.
 * NSA detection, operator matching, splitting one cell list between two SIMs and
 * PhoneStateListenerImpl's flag throttling are covered too.
 */
package com.huawei.hms.petalspeed.mobileinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.telephony.CellInfo;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthNr;
import android.telephony.PhoneStateListener;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import cn.lantavex.bu4g.App;
import cn.lantavex.bu4g.TestSupport;

import com.huawei.hms.petalspeed.mobileinfo.api.TelephonyManagerCompat;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataCellInfo;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataNeighborCellInfo;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataSignalStrength;
import com.huawei.hms.petalspeed.mobileinfo.statusinfo.SIMCard;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * Main and neighbour cells and signal readings of the 5G phone's SIM, through ECellInfo.
 */
@RunWith(RobolectricTestRunner.class)
public class CellInfoTest {
    private TelephonyManager tm;
    private ShadowTelephonyManager shadow;
    private TelephonyManagerCompat compat;
    /**
     * Set by the neighbour callback in mainCellOf and replaced on every call, so assertions on it
     * must come right after the mainCellOf call they check.
     */
    private List<DataNeighborCellInfo> neighbours;

    @Before
    public void setUp() {
        // Clears static state left by an earlier test before the phone is configured; tearDown
        // clears it again for whatever runs next.
        TestSupport.resetStatics();
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_NR, 85);
        App.getInstance().initWithPermission();
        tm = TestSupport.app().getSystemService(TelephonyManager.class);
        shadow = TestSupport.telephony();
        // A new compat per test, built on the app context after the phone and permissions are in
        // place.
        compat = new TelephonyManagerCompat(TestSupport.app());
    }

    @After
    public void tearDown() {
        TestSupport.resetStatics();
    }

    /**
     * PCI, MCC, MNC and SS-RSRP are fixed, so NR cells built here differ only in registration and
     * NCI, which is what the SIM-split test keys on.
     */
    private static CellInfo nr(boolean registered, long nci) {
        return CellInfoNrBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(nci).setPci(7).setMcc("460").setMnc("00").build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-100).build()).build();
    }

    /**
     * CI 777 and RSRP -101 are what the neighbour assertions expect; the MNC is a parameter so
     * matchesCellOperator can get a cell whose MNC differs from the network operator's.
     */
    private static CellInfo lte(boolean registered, String mnc) {
        return CellInfoLteBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(777).setPci(33).setEarfcn(1850)
                        .setMcc("460").setMnc(mnc).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-101).setRsrq(-9).build()).build();
    }

    /**
     * PSC 210, UARFCN 10700 and RSSI -80 are the values the WCDMA neighbour assertions look for.
     */
    private static CellInfo wcdma(boolean registered) {
        return CellInfoWcdmaBuilder.newBuilder().setRegistered(registered)
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setLac(12).setCid(3456).setPsc(210)
                        .setUarfcn(10700).setMcc("460").setMnc("01").build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRssi(-80).build()).build();
    }

    /**
     * The main cell that getMainCellInfoAsync reports for the card; its neighbours go to the field.
     */
    private DataCellInfo mainCellOf(SIMCard card) throws InterruptedException {
        AtomicReference<DataCellInfo> main = new AtomicReference<>();
        CountDownLatch done = new CountDownLatch(1);
        // Only the neighbour callback counts down the latch, so main.get() returns whatever the
        // main-cell callback set before it, or null if that callback never ran.
        compat.getMainCellInfoAsync(card, main::set, list -> {
            neighbours = list;
            done.countDown();
        });
        // The 5-second bound makes a missing neighbour callback fail the test instead of hanging
        // it.
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return main.get();
    }

    @Test
    public void mainCellAndNeighboursOfEveryFamily() throws Exception {
        // Read synchronously from the cell list TestSupport installed, before any list is set
        // here; the expected NCI comes from TestSupport.NR_NCI.
        DataCellInfo main = compat.getMainCellInfo();
        assertEquals(5, main.getType());
        assertEquals(TestSupport.NR_NCI, main.getNci());
        assertEquals(101, main.getPci());
        assertEquals(504990, main.getArfcn());
        assertEquals(460, main.getMcc());
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, main.getActualNetwork());
        assertEquals(550, main.getNetworkMode());

        CellInfo gsm = CellInfoGsmBuilder.newBuilder()
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setLac(9).setCid(4321).setArfcn(60)
                        .setMcc("460").setMnc("00").build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-77).build()).build();
        // The first entry is the phone's own NR cell from getAllCellInfo and becomes the main
        // cell. LTE and WCDMA are built unregistered, and GSM leaves the flag at the builder
        // default, so all three come back as neighbours in list order.
        shadow.setCallbackCellInfos(Arrays.asList(tm.getAllCellInfo().get(0), lte(false, "00"), gsm, wcdma(false)));
        assertEquals(TestSupport.NR_NCI, mainCellOf(SIMCard.SIM_CARD_1).getNci());
        // Three neighbours from four cells: the main cell is not repeated among them.
        assertEquals(3, neighbours.size());
        DataNeighborCellInfo lte = neighbours.get(0);
        assertEquals(4, lte.getCellInfo().getType());
        assertEquals(777, lte.getCellInfo().getEci());
        assertEquals(-101, lte.getSignalStrength().getRsrp());
        DataNeighborCellInfo gsmInfo = neighbours.get(1);
        assertEquals(21, gsmInfo.getCellInfo().getType());
        // The GSM CID lands in the generic ci field and its RSSI in the neighbour's signal
        // strength.
        assertEquals(4321, gsmInfo.getCellInfo().getCi());
        assertEquals(-77, gsmInfo.getSignalStrength().getRssi());
        DataNeighborCellInfo wcdmaInfo = neighbours.get(2);
        assertEquals(31, wcdmaInfo.getCellInfo().getType());
        assertEquals(210, wcdmaInfo.getCellInfo().getPsc());
        // For WCDMA, the UARFCN is reported through the same arfcn field that carries NR's ARFCN
        // on the main cell.
        assertEquals(10700, wcdmaInfo.getCellInfo().getArfcn());
        assertEquals(-80, wcdmaInfo.getSignalStrength().getRssi());
    }

    @Test
    public void cellLocationStandsInWhenNoCellIsRegistered() throws Exception {
        // The only cell is unregistered, so no main cell can be taken from the list. The
        // GsmCellLocation set below has to supply LAC and CID instead.
        shadow.setCallbackCellInfos(Arrays.asList(nr(false, 1L)));
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(4101, 987654);
        shadow.setCellLocation(location);
        DataCellInfo main = mainCellOf(SIMCard.SIM_CARD_1);
        assertEquals(5, main.getType());
        assertEquals(4101, main.getLac());
        // The location's CID becomes the NCI. The type and network mode still follow the NR
        // network the phone reports.
        assertEquals(987654L, main.getNci());
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, main.getActualNetwork());
        assertEquals(550, main.getNetworkMode());
    }

    /**
     * What getSignalData reads from the phone's next signal reading.
     */
    private DataSignalStrength signalDataFor(CellSignalStrength reading) throws InterruptedException {
        AtomicReference<DataSignalStrength> data = new AtomicReference<>();
        // getSignalData blocks until a reading arrives, so it runs on its own thread while this
        // one pushes the reading.
        Thread reader = new Thread(() -> data.set(compat.getSignalData(0, TimeUnit.SECONDS)));
        reader.start();
        // The reading is pushed only once the listener has registered for signal strengths; pushed
        // earlier, there would be no listener to deliver it to.
        TestSupport.waitFor("signal registration",
                () -> shadow.getEventFlags() == PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        shadow.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(reading)).build());
        reader.join();
        // Waiting for the collector to stop requesting keeps its unregistration from overlapping
        // the next registration in the same test.
        TestSupport.waitFor("unregistered", () -> !NetworkTypeTool.signalStrengthCollector.requesting);
        return data.get();
    }

    @Test
    public void signalDataAndListener() throws Exception {
        CellSignalStrengthNr reading = CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-90).setSsRsrq(-12)
                .setSsSinr(10).build();
        DataSignalStrength data = signalDataFor(reading);
        assertEquals(-90, data.getRsrp());
        assertEquals(-12, data.getSsRsrq());
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, data.getActualNetwork());
        // The substitute is expected at -85 even though the pushed reading has RSRP -90.
        assertEquals(-85, data.getSubstitute().getSsRsrp());

        // A copy-on-write list lets the listener callback append while waitFor keeps reading the
        // size.
        List<List<DataSignalStrength>> events = new CopyOnWriteArrayList<>();
        compat.setSignalListener(SIMCard.SIM_CARD_1, events::add);
        shadow.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(Arrays.asList(reading)).build());
        TestSupport.waitFor("signal event", () -> events.size() == 1);
        assertEquals(-90, events.get(0).get(0).getSsRsrp());
        assertEquals(-85, events.get(0).get(0).getSubstitute().getRsrp());
        // Stopping must drop every listen flag, not just stop delivering.
        compat.stopSignalListener();
        assertEquals(PhoneStateListener.LISTEN_NONE, shadow.getEventFlags());
    }

    @Test
    public void lteRssiThatIsUnavailableStaysUnavailable() throws Exception {
        // On LTE, an RSSI the builder never set must come back as CellInfo.UNAVAILABLE rather than
        // a converted number, while the RSRP passes through.
        shadow.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        DataSignalStrength data = signalDataFor(CellSignalStrengthLteBuilder.newBuilder().setRsrp(-101).build());
        assertEquals(-101, data.getRsrp());
        assertEquals(CellInfo.UNAVAILABLE, data.getRssi());
    }

    @Test
    public void nsaIsLteWithAnNrMarkerInTheServiceState() {
        shadow.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // An LTE network type alone is not NSA; it takes the NR marker from nsaServiceState as
        // well.
        assertFalse(compat.defaultNetworkIsNsa(TestSupport.app()));
        shadow.setServiceState(TestSupport.nsaServiceState());
        assertTrue(compat.defaultNetworkIsNsa(TestSupport.app()));
        assertTrue(compat.slotNetworkIsNsa(TestSupport.app(), 0));
        assertTrue(compat.checkNsaWithPermission(1, TelephonyManager.NETWORK_TYPE_LTE));
        // With NR as the network type, the same service state no longer counts as NSA.
        shadow.setNetworkType(TelephonyManager.NETWORK_TYPE_NR);
        assertFalse(compat.defaultNetworkIsNsa(TestSupport.app()));
        assertFalse(compat.checkNsaWithPermission(1, TelephonyManager.NETWORK_TYPE_NR));
    }

    @Test
    public void cellOperatorNeedsTheFamilyAndForARegisteredCellTheMnc() {
        int lteType = TelephonyManager.NETWORK_TYPE_LTE;
        // The last argument turns on the MNC comparison for registered cells; a cell must also be
        // of the family of the given network type.
        assertTrue(compat.matchesCellOperator(tm, lteType, lte(true, "00"), true));
        assertTrue(compat.matchesCellOperator(tm, TelephonyManager.NETWORK_TYPE_NR, nr(true, 1), true));
        assertFalse(compat.matchesCellOperator(tm, TelephonyManager.NETWORK_TYPE_NR, lte(true, "00"), true));
        // A registered LTE cell with MNC 01 fails with the check on, passes with it off, and also
        // passes when unregistered, because then only the family is compared.
        assertFalse(compat.matchesCellOperator(tm, lteType, lte(true, "01"), true));
        assertTrue(compat.matchesCellOperator(tm, lteType, lte(true, "01"), false));
        assertTrue(compat.matchesCellOperator(tm, lteType, lte(false, "01"), true));
        // With a six-digit network operator even the MNC 00 cell stops matching.
        shadow.setNetworkOperator("460000");
        assertFalse(compat.matchesCellOperator(tm, lteType, lte(true, "00"), true));
    }

    @Test
    public void registeredCellsSplitTheListBySim() throws Exception {
        // a second SIM in slot 1, subscription 2
        shadowOf(TestSupport.app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0).buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        // Slot 1 has to be ready and subscription 2 has to resolve to a TelephonyManager before
        // SIM 2 can be queried. Both subscriptions share tm, so both read the same cell list.
        shadow.setSimState(1, TelephonyManager.SIM_STATE_READY);
        shadow.setTelephonyManagerForSubscriptionId(2, tm);
        // [n, R, n, n, R, n]: the leading neighbour belongs to no SIM
        shadow.setCallbackCellInfos(Arrays.asList(nr(false, 10), nr(true, 11), nr(false, 12), nr(false, 13),
                nr(true, 21), nr(false, 22)));
        // Each registered cell opens a group, and the unregistered cells up to the next registered
        // one are its neighbours. SIM 1 gets 11 with 12 and 13, SIM 2 gets 21 with 22, and 10 goes
        // to neither.
        assertEquals(11, mainCellOf(SIMCard.SIM_CARD_1).getNci());
        assertEquals(2, neighbours.size());
        assertEquals(12, neighbours.get(0).getCellInfo().getNci());
        assertEquals(21, mainCellOf(SIMCard.SIM_CARD_2).getNci());
        assertEquals(1, neighbours.size());
        assertEquals(22, neighbours.get(0).getCellInfo().getNci());
    }

    @Test
    public void cellFamilyOverridesAnotherFamilysNetworkType() {
        // LTE reported, NR cell registered: the NR type is recorded
        shadow.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // TestSupport's cell list still holds a registered NR cell, so the LTE the phone reports
        // is overridden by the cell's family.
        DataCellInfo main = compat.getMainCellInfo();
        assertEquals(TelephonyManager.NETWORK_TYPE_NR, main.getActualNetwork());
        assertEquals(550, main.getNetworkMode());
        // HSPA+ with a WCDMA cell is the same family and stays as reported
        shadow.setNetworkType(TelephonyManager.NETWORK_TYPE_HSPAP);
        // A registered WCDMA cell replaces the NR one, and HSPA+ is then kept as reported.
        shadow.setCallbackCellInfos(Arrays.asList(wcdma(true)));
        main = compat.getMainCellInfo();
        assertEquals(31, main.getType());
        assertEquals(TelephonyManager.NETWORK_TYPE_HSPAP, main.getActualNetwork());
        assertEquals(350, main.getNetworkMode());
    }

    @Test
    public void listenerPushesChangedFlagsAndThrottlesTheRest() {
        // Each callback set on the listener adds its listen flag, and listen passes the combined
        // flags to the TelephonyManager.
        PhoneStateListenerImpl listener = PhoneStateListenerImpl.getInstance(TestSupport.app(), SIMCard.SIM_CARD_1);
        listener.setSignalStrengthCallback(strength -> { });
        listener.listen(tm);
        assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, shadow.getEventFlags());
        listener.setCellLocationCallback(location -> { });
        listener.listen(tm);
        assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION,
                shadow.getEventFlags());
        // clearing a flag that is not set changes nothing, so within 2000 ms nothing is sent
        listener.setCellInfoCallback(null);
        listener.listen(tm);
        assertEquals(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_CELL_LOCATION,
                shadow.getEventFlags());
        // clearing every flag is a change, sent at once
        listener.resetAndListen(tm);
        assertEquals(PhoneStateListener.LISTEN_NONE, shadow.getEventFlags());
    }
}
