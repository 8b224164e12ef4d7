/*
 * Base screen that the app's activities extend. onCreate loads the stored login, asks for any
 * missing permissions and, once location is granted, starts getLocation, which fills the shared
 * static GPS fix and map-SDK location. getBaseParams gathers device, SIM, serving cell and
 * position into the JSON that the requests shown start from, and subclasses add their own keys to
 * it; it reads the cell through getCellId, which also refreshes the cell fields. Location
 * listeners, the fallback and request results check destroyed, which onDestroy sets before it
 * removes the pending fallback and stops both location sources. While someone is logged in, the
 * town and village lists of their county are downloaded into the content provider's tables until
 * one download succeeds in the process.
 */
package cn.lantavex.bu4g;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.telephony.CellIdentityLte;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellSignalStrengthLte;
import android.telephony.CellSignalStrengthNr;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cn.lantavex.bu4g.converters.Converter;
import cn.lantavex.bu4g.converters.cellstrength.CellStrengthCdmaConverter;
import cn.lantavex.bu4g.converters.cellstrength.CellStrengthGsmConverter;
import cn.lantavex.bu4g.converters.cellstrength.CellStrengthLteConverter;
import cn.lantavex.bu4g.converters.cellstrength.CellStrengthNrConverter;
import cn.lantavex.bu4g.converters.cellstrength.CellStrengthWcdmaConverter;
import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Gps;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.PositionUtil;
import cn.lantavex.bu4g.utils.PrefSettings;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.huawei.hms.petalspeed.mobileinfo.api.TelephonyManagerCompat;
import com.huawei.hms.petalspeed.mobileinfo.statusinfo.SIMCard;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared base of the app's screens: the stored login, the position (GPS fix and the map SDK's
 * location), the serving cell, the checks before a test and the parameters every request carries.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Checked one by one in onCreate; only those not yet granted are requested, all together in
     * one request.
     */
    private static final String[] PERMISSIONS = {Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA};
    /**
     * Matched in onRequestPermissionsResult so that results of other requests are ignored.
     */
    private static final int REQUEST_PERMISSIONS = 4098;
    /**
     * Each converter returns an empty object for strengths of other radio families.
     */
    private static final Converter[] SIGNAL_CONVERTERS = {new CellStrengthNrConverter(),
            new CellStrengthLteConverter(), new CellStrengthWcdmaConverter(),
            new CellStrengthGsmConverter(), new CellStrengthCdmaConverter()};

    /**
     * The last GPS fix and the last map-SDK (BD-09) location, shared by all screens.
     */
    public static Location location;
    public static BDLocation bdLocation;

    /**
     * Login key and phone number, read from PrefSettings once in onCreate; an empty key means
     * nobody is logged in, which skips the village download.
     */
    protected String key;
    protected String mobile;
    /**
     * The serving NR or LTE cell as read by getCellId; cid is 0 when none is known.
     */
    protected long cid;
    /**
     * Written only when getCellId finds a registered NR or LTE cell; otherwise they keep what they
     * held before.
     */
    protected int pci;
    protected int arfcn;
    protected int rsrp;
    protected int rsrq;
    /**
     * Station work mode, 0 宏站 by default (see CommonUtils.getWorkModeName).
     */
    protected int wmode;
    /**
     * Columns of the town and village tables, the same two keys downloadTownsAndVillages writes
     * into each row.
     */
    protected final String[] projection = {"_id", "name"};
    /**
     * Set before onCreate: keep GPS updates coming (else a single fix), and take the map SDK's
     * location as the fix when GPS has not answered within getLocation's delay.
     */
    protected boolean needLocationUpdate;
    protected boolean getBaiduLocationWhenDelayed;
    /**
     * Set first in onDestroy; callbacks that outlive the screen (location listeners, the fallback,
     * request results) check it and drop their work.
     */
    protected boolean destroyed;
    /**
     * Set when the user refuses the location permission, so registration goes on without a fix.
     */
    protected boolean ignoreGPSPermission;

    /**
     * The last registered cell getCellId looked at: the NR or LTE cell it returned for, or else
     * the last registered cell of another radio; null when none is registered or the read failed.
     */
    private CellInfo registeredCell;
    private TelephonyManagerCompat telephonyCompat;
    private LocationClient locationClient;
    /**
     * Main-thread handler that runs the map-SDK fallback once getLocation's delay has passed.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One instance for the screen's lifetime, so removeUpdates in onDestroy matches the listener
     * registered in getLocation.
     */
    private final LocationListener gpsListener = this::onGpsLocation;
    /**
     * Acts only if no GPS fix has come and the map SDK has answered. Its BD-09 coordinates are
     * converted to WGS-84 so location holds the same datum as a GPS fix, with the SDK's radius as
     * the accuracy and the current time as the fix time.
     */
    private final Runnable baiduFallback = () -> {
        if (location == null && bdLocation != null && !destroyed) {
            Gps gps = PositionUtil.bd09_To_Gps84(bdLocation.getLatitude(), bdLocation.getLongitude());
            Location fromBaidu = new Location("baidu");
            fromBaidu.setLatitude(gps.getWgLat());
            fromBaidu.setLongitude(gps.getWgLon());
            fromBaidu.setAccuracy(bdLocation.getRadius());
            fromBaidu.setTime(System.currentTimeMillis());
            updateToNewLocation(fromBaidu);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read once per screen, so a login made elsewhere is seen only by screens created after
        // it.
        key = PrefSettings.getKey(this);
        mobile = PrefSettings.getMobile(this);
        // Mobile-info wrapper that checkMainCard and getBaseParams use to find the default data
        // SIM.
        telephonyCompat = new TelephonyManagerCompat(getApplicationContext());

        List<String> missing = new ArrayList<>();
        for (String permission : PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        // With every permission already granted, location starts at once; otherwise it waits for
        // onRequestPermissionsResult.
        if (missing.isEmpty()) {
            getLocation(2);
        } else {
            requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSIONS);
        }

        // Skipped once a download has succeeded in this process (onVillageUpdated sets the flag)
        // and while no key is stored.
        if (!App.gCheckedUpdate && !TextUtils.isEmpty(key)) {
            downloadTownsAndVillages();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // Only fine location decides here; the phone-state and camera results are not looked at. A
        // refusal lets registration go on without a fix.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            getLocation(2);
        } else {
            ignoreGPSPermission = true;
        }
    }

    @Override
    protected void onDestroy() {
        // Set before the cleanup so that a callback already queued finds the screen gone.
        destroyed = true;
        handler.removeCallbacks(baiduFallback);
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(gpsListener);
        if (locationClient != null) {
            locationClient.stop();
        }
        super.onDestroy();
    }

    /**
     * Asks the device for a GPS fix (continuing updates when needLocationUpdate) and the map SDK
     * for its location. With getBaiduLocationWhenDelayed, a GPS fix still missing after
     * delaySeconds is replaced by the map SDK's location converted to WGS-84.
     */
    void getLocation(int delaySeconds) {
        // Without fine location nothing starts: no GPS, no map SDK and no fallback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // A disabled GPS provider is skipped silently; the map SDK, and with
        // getBaiduLocationWhenDelayed the fallback, still run.
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            if (needLocationUpdate) {
                // An update every 1000 ms with no minimum distance, delivered on the main thread.
                manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, gpsListener, Looper.getMainLooper());
            } else {
                manager.requestSingleUpdate(LocationManager.GPS_PROVIDER, gpsListener, Looper.getMainLooper());
            }
        }
        // The client and its listener are made once per screen, so repeated calls add no extra
        // listeners; start is still called on every call.
        if (locationClient == null) {
            locationClient = new LocationClient(getApplicationContext());
            locationClient.registerLocationListener(new BDAbstractLocationListener() {
                @Override
                public void onReceiveLocation(BDLocation received) {
                    if (!destroyed) {
                        BaseActivity.this.onReceiveLocation(received);
                    }
                }
            });
        }
        locationClient.start();
        if (getBaiduLocationWhenDelayed) {
            // Removing first means only the latest call's delay counts: getLocation(2) runs the
            // fallback 2000 ms after this call.
            handler.removeCallbacks(baiduFallback);
            handler.postDelayed(baiduFallback, delaySeconds * 1000L);
        }
    }

    private void onGpsLocation(Location fix) {
        if (!destroyed) {
            updateToNewLocation(fix);
        }
    }

    /**
     * The base only stores the fix in the shared static that getBaseParams and the fallback read;
     * an override that skips super leaves it unset.
     */
    public void updateToNewLocation(Location newLocation) {
        location = newLocation;
    }

    public void onReceiveLocation(BDLocation received) {
        bdLocation = received;
    }

    /**
     * Reads the registered cell; an NR cell gives its NCI, an LTE cell its ECI, along with PCI,
     * ARFCN, RSRP and RSRQ. Any other radio, no cell or no permission gives 0.
     */
    long getCellId() {
        // Cleared first so a failed read leaves no earlier cell for getBaseParams.
        registeredCell = null;
        List<CellInfo> cells;
        try {
            // Without the location permission getAllCellInfo throws SecurityException, which is
            // reported as no cell.
            cells = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getAllCellInfo();
        } catch (SecurityException e) {
            return 0;
        }
        if (cells == null) {
            return 0;
        }
        // Unregistered neighbour cells are skipped. The first registered NR or LTE cell ends the
        // search; registered cells of other radios are passed over but still left in
        // registeredCell.
        for (CellInfo info : cells) {
            if (!info.isRegistered()) {
                continue;
            }
            registeredCell = info;
            if (info instanceof CellInfoNr) {
                CellIdentityNr identity = (CellIdentityNr) info.getCellIdentity();
                CellSignalStrengthNr signal = (CellSignalStrengthNr) info.getCellSignalStrength();
                pci = identity.getPci();
                arfcn = identity.getNrarfcn();
                rsrp = signal.getSsRsrp();
                rsrq = signal.getSsRsrq();
                // The NR cell identity is already a long; LTE's int ECI below widens to long.
                return identity.getNci();
            }
            if (info instanceof CellInfoLte) {
                CellIdentityLte identity = ((CellInfoLte) info).getCellIdentity();
                CellSignalStrengthLte signal = ((CellInfoLte) info).getCellSignalStrength();
                pci = identity.getPci();
                arfcn = identity.getEarfcn();
                rsrp = signal.getRsrp();
                rsrq = signal.getRsrq();
                return identity.getCi();
            }
        }
        return 0;
    }

    /**
     * True, after telling the user, while the phone is on Wi-Fi.
     */
    protected boolean checkWifi() {
        return checkWifi("请先关闭Wifi连接, 使用5G移动网络");
    }

    /**
     * Only a connected network of Wi-Fi type counts; mobile data or no network gives false.
     */
    protected boolean checkWifi(String message) {
        ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            showTextDialog(message);
            return true;
        }
        return false;
    }

    /**
     * The test needs the default data SIM to be present and registered with an operator; false,
     * after telling the user, otherwise.
     */
    protected boolean checkMainCard() {
        SIMCard card = telephonyCompat.getDefaultSimcard();
        if (card != null && telephonyCompat.getSimInfo(card).isActive()) {
            return true;
        }
        showTextDialog("未检测到可用的主卡, 请将测试SIM卡设为默认数据卡");
        return false;
    }

    protected void showTextToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    protected void showTextToast(int resId) {
        showTextToast(getString(resId));
    }

    protected void showTextDialog(String text) {
        // A dialog on a finishing or destroyed activity could not attach its window, so the
        // message is dropped instead.
        if (destroyed || isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.prompt).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }

    protected void showTextDialog(int resId) {
        showTextDialog(getString(resId));
    }

    /**
     * What every request carries: login, device and SIM, the network and serving cell with its
     * signal strength as JSON, and the GPS position when there is a fix.
     */
    protected JSONObject getBaseParams() {
        JSONObject params = new JSONObject();
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        jsonAdd(params, "key", key);
        jsonAdd(params, "mobile", mobile);
        jsonAdd(params, "imei", CommonUtils.getIMEI(this));
        jsonAdd(params, "mccmnc", tm.getNetworkOperator());
        SIMCard card = telephonyCompat.getDefaultSimcard();
        // Empty operator name when there is no default data SIM.
        jsonAdd(params, "carrierName", card == null ? "" : telephonyCompat.getSimInfo(card).getOperatorName());
        jsonAdd(params, "networkTypeCode", String.valueOf(CommonUtils.getNetworkType(this, 0)));
        jsonAdd(params, "networkType", CommonUtils.getNetworkTypeName(this));
        // Refreshes the cell fields and registeredCell before they are added, so each call sends
        // the serving cell as it is at that moment.
        cid = getCellId();
        jsonAdd(params, "cid", String.valueOf(cid));
        jsonAdd(params, "pci", pci);
        jsonAdd(params, "arfcn", arfcn);
        jsonAdd(params, "rsrp", String.valueOf(rsrp));
        jsonAdd(params, "rsrq", String.valueOf(rsrq));
        // The first converter that returns a non-empty object supplies signalStrength, with NR
        // tried first; the key is left out when none recognises the strength.
        if (registeredCell != null) {
            for (Converter converter : SIGNAL_CONVERTERS) {
                JSONObject strength = converter.toJsonObject(registeredCell.getCellSignalStrength());
                if (strength.length() > 0) {
                    jsonAdd(params, "signalStrength", strength);
                    break;
                }
            }
        }
        jsonAdd(params, "wmode", wmode);
        jsonAdd(params, "mode", PrefSettings.getMode(this));
        // Position keys are left out until a fix exists. Coordinates get seven decimals: a
        // longitude of 113.264444 is sent as 113.2644440 in a locale that uses a point.
        if (location != null) {
            jsonAdd(params, "longitude", String.format(Locale.getDefault(), "%.7f", location.getLongitude()));
            jsonAdd(params, "latitude", String.format(Locale.getDefault(), "%.7f", location.getLatitude()));
            jsonAdd(params, "altitude", String.valueOf(location.getAltitude()));
        }
        jsonAdd(params, "phoneBrand", Build.BRAND);
        jsonAdd(params, "phoneModel", Build.MODEL);
        jsonAdd(params, "appVer", CommonUtils.getVersion(this));
        jsonAdd(params, "platform", "Android");
        return params;
    }

    /**
     * A failed put is logged and only that key is left out; the rest of the object is still built.
     */
    protected void jsonAdd(JSONObject json, String name, Object value) {
        try {
            json.put(name, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * False, after telling the user, when the parameters carry no device id.
     */
    boolean hasImei(JSONObject params) {
        // optString gives an empty string for an absent key, so a missing id and an empty one are
        // treated alike.
        if (TextUtils.isEmpty(params.optString("imei"))) {
            showTextToast(R.string.no_imei_permission);
            return false;
        }
        return true;
    }

    /**
     * Called once the town and village tables hold the registered area's lists.
     */
    void onVillageUpdated() {
        App.gCheckedUpdate = true;
    }

    /**
     * Replaces the town and village tables with the registered county's lists from the server
     * ("name&lt;TAB&gt;id" lines; 9-digit ids are towns, 12-digit ids villages).
     */
    private void downloadTownsAndVillages() {
        // Level 3 of the registered area is taken as the county and sent as the area key.
        final String county = String.valueOf(PrefSettings.getLevelId(this, 3));
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                // Built on the worker thread, so the cell and SIM reads in getBaseParams happen
                // off the main thread.
                JSONObject params = getBaseParams();
                jsonAdd(params, "area", county);
                String result = HttpUtil.post("https://app.rural5g.example/api/nc5g/area/village", params.toString());
                // No response counts as a failure, and the tables are left as they were.
                if (result == null) {
                    return false;
                }
                List<ContentValues> towns = new ArrayList<>();
                List<ContentValues> villages = new ArrayList<>();
                for (String line : result.split("\n")) {
                    String[] fields = line.split("\t");
                    // A line must hold exactly one tab and a numeric id; other lines are skipped.
                    // For example, a name, a tab and 123456789 becomes a town row with _id
                    // 123456789.
                    if (fields.length != 2 || !TextUtils.isDigitsOnly(fields[1].trim())) {
                        continue;
                    }
                    ContentValues values = new ContentValues();
                    values.put("name", fields[0].trim());
                    values.put("_id", Long.parseLong(fields[1].trim()));
                    // Ids with a length other than 9 or 12 digits are parsed but go into neither
                    // table.
                    if (fields[1].trim().length() == 9) {
                        towns.add(values);
                    } else if (fields[1].trim().length() == 12) {
                        villages.add(values);
                    }
                }
                ContentResolver resolver = getContentResolver();
                Uri townUri = Uri.parse("content://cn.lantavex.nc5g.db/town");
                Uri villageUri = Uri.parse("content://cn.lantavex.nc5g.db/village");
                // Each table is emptied before its new rows go in, so it holds only the latest
                // county's list; an empty list leaves it empty.
                resolver.delete(townUri, null, null);
                resolver.bulkInsert(townUri, towns.toArray(new ContentValues[0]));
                resolver.delete(villageUri, null, null);
                resolver.bulkInsert(villageUri, villages.toArray(new ContentValues[0]));
                return true;
            }

            @Override
            protected void onPostExecute(Boolean ok) {
                // A result that arrives after the screen closed is dropped, so the flag stays
                // unset and the next screen downloads again.
                if (destroyed) {
                    return;
                }
                if (ok) {
                    onVillageUpdated();
                } else {
                    showTextToast("更新乡镇和村资料失败, 请检查网络");
                }
            }
        }.execute();
    }
}
