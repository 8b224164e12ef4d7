package cn.lantavex.bu4g;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.DataSpecificRegistrationInfo;
import android.telephony.NetworkRegistrationInfo;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.Spinner;

import androidx.core.content.FileProvider;

import cn.lantavex.bu4g.speedtest.SpeedTestActivity;
import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.PrefSettings;

import com.huawei.hms.petalspeed.mobileinfo.NetworkTypeTool;
import com.huawei.hms.petalspeed.mobileinfo.PhoneStateListenerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.NetworkRegistrationInfoTestBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import standin.server.AppServer;

/**
 * Test fixtures: the server stand-in, a phone on a 5G network, waiting for background work, and
 * resetting the app's process-wide state between tests.
 */
public final class TestSupport {
    public static final String MOBILE = "13800138000";
    public static final long NR_NCI = 5000000123L;

    private TestSupport() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Starts the server stand-in and points the app and the HMS stand-in at it.
     */
    public static AppServer startServer() throws Exception {
        AppServer server = AppServer.start(0);
        System.setProperty(HttpUtil.SERVER_PROPERTY, server.baseUrl());
        System.setProperty("petalspeed.servers", server.baseUrl());
        return server;
    }

    /**
     * Process-wide state that outlives one test's application.
     */
    public static void resetStatics() {
        // FileProvider keeps the first test's file roots
        try {
            java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((java.util.Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        BaseActivity.location = null;
        BaseActivity.bdLocation = null;
        App.gCheckedUpdate = false;
        App.useHuaweiTest = false;
        SpeedTestActivity.SpeedTable = null;
        SpeedTestActivity.SpeedTestTime = 0;
        SpeedTestActivity.DestURL = null;
        SpeedTestActivity.DestIP = null;
        PhoneStateListenerImpl.instances.clear();
        NetworkTypeTool.networkTypeCollector = new NetworkTypeTool.NetworkTypeCollector();
        NetworkTypeTool.signalStrengthCollector = new NetworkTypeTool.SignalStrengthCollector();
        System.clearProperty(HttpUtil.SERVER_PROPERTY);
        System.clearProperty("petalspeed.servers");
    }

    public static void grantAll() {
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.CAMERA);
    }

    public static ShadowTelephonyManager telephony() {
        return shadowOf(app().getSystemService(TelephonyManager.class));
    }

    /**
     * A SIM of 中国移动 in slot 0 (subscription 1, the default data SIM) on the given network type,
     * registered to one NR or LTE cell with the given RSRP (also the answer to requestCellInfoUpdate);
     * READ_PHONE_STATE and location granted.
     */
    public static void phone(int networkType, int rsrp) {
        grantAll();
        TelephonyManager tm = app().getSystemService(TelephonyManager.class);
        ShadowTelephonyManager shadow = shadowOf(tm);
        shadow.setSimState(0, TelephonyManager.SIM_STATE_READY);
        shadowOf(app().getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setSimSlotIndex(0)
                        .setMcc("460").setMnc("00").setIccId("89860000000000000001").buildSubscriptionInfo());
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);
        shadow.setTelephonyManagerForSubscriptionId(1, tm);
        shadow.setNetworkOperator("46000");
        shadow.setNetworkOperatorName("中国移动");
        shadow.setImei("860000000000001");
        shadow.setNetworkType(networkType);
        shadow.setDataNetworkType(networkType);
        CellInfo cell = networkType == TelephonyManager.NETWORK_TYPE_NR
                ? CellInfoNrBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityNrBuilder.newBuilder().setNci(NR_NCI).setPci(101)
                                .setNrarfcn(504990).setTac(4101).setMcc("460").setMnc("00").build())
                        .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-rsrp)
                                .setSsRsrq(-11).setSsSinr(15).build()).build()
                : CellInfoLteBuilder.newBuilder().setRegistered(true)
                        .setCellIdentity(CellIdentityLteBuilder.newBuilder().setCi(12345678).setPci(201)
                                .setEarfcn(1850).setTac(4101).setMcc("460").setMnc("00").build())
                        .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp)
                                .setRsrq(-10).setRssnr(12).build()).build();
        shadow.setAllCellInfo(Arrays.asList(cell));
        shadow.setCallbackCellInfos(Arrays.asList(cell));
    }

    /**
     * A service state whose LTE data registration reports NR as available: the marker of 5G NSA.
     */
    public static ServiceState nsaServiceState() {
        return ServiceStateBuilder.newBuilder().setNetworkRegistrationInfoList(Arrays.asList(
                NetworkRegistrationInfoTestBuilder.newBuilder().setDomain(NetworkRegistrationInfo.DOMAIN_PS)
                        .setAccessNetworkTechnology(TelephonyManager.NETWORK_TYPE_LTE).setDataSpecificInfo(
                                new DataSpecificRegistrationInfo.Builder(4).setNrAvailable(true).build())
                        .build())).build();
    }

    /**
     * A GPS fix from the device's location service.
     */
    public static Location gpsFix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAltitude(88.6);
        fix.setAccuracy(5.4f);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(app().getSystemService(LocationManager.class)).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();
        return fix;
    }

    /**
     * The texts a spinner lists.
     */
    public static List<String> items(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(spinner.getItemAtPosition(i).toString());
        }
        return names;
    }

    /**
     * Holds the background work of every AsyncTask started from now on; the caller runs the list
     * when the answers are to come, for example after the screen has closed.
     */
    public static List<Runnable> holdBackgroundWork() {
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        return held;
    }

    /**
     * Closes the screen, then lets the held background work answer on the main looper.
     */
    public static void closeThenAnswer(ActivityController<?> screen, List<Runnable> held) {
        screen.pause().stop().destroy();
        held.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the condition holds (background work posts its results there).
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Signs in on the server stand-in as the app does and stores the login like RegisterActivity:
     * mode 0, service area 兴宁区 (广西 / 南宁市 / 兴宁区), with the city's counties in the provider
     * as registration's download leaves them. Returns the key.
     */
    public static String signIn(AppServer server) throws Exception {
        JSONObject codeRequest = new JSONObject().put("mobile", MOBILE).put("imei", "860000000000001")
                .put("md5", CommonUtils.getMd5String("BU" + new StringBuilder(MOBILE).reverse() + "APP"));
        HttpUtil.post("https://api.vendor.example/api/sendCode", codeRequest.toString());
        JSONObject login = new JSONObject(HttpUtil.post("https://api.vendor.example/api/login",
                new JSONObject().put("mobile", MOBILE).put("imei", "860000000000001").put("mode", 0)
                        .put("srvarea", "450102").put("code", server.lastCode(MOBILE)).toString()));
        Context context = app();
        PrefSettings.saveKey(context, login.getString("key"));
        PrefSettings.saveExpiredTime(context, login.getLong("expireTime"));
        PrefSettings.saveMobile(context, MOBILE);
        PrefSettings.saveMode(context, 0);
        PrefSettings.saveLevelId(context, 1, 45);
        PrefSettings.saveLevelName(context, 1, "广西壮族自治区");
        PrefSettings.saveLevelId(context, 2, 4501);
        PrefSettings.saveLevelName(context, 2, "南宁市");
        PrefSettings.saveLevelId(context, 3, 450102);
        PrefSettings.saveLevelName(context, 3, "兴宁区");
        ContentValues xingning = new ContentValues();
        xingning.put("_id", 450102L);
        xingning.put("name", "兴宁区");
        ContentValues longan = new ContentValues();
        longan.put("_id", 450123L);
        longan.put("name", "隆安县");
        context.getContentResolver().bulkInsert(Uri.parse("content://cn.lantavex.nc5g.db/county"),
                new ContentValues[]{xingning, longan});
        return login.getString("key");
    }
}
