/*
 * Runs a field-test screen that gathers the phone's location, serving-cell readings, a photo and a
 * speed-test result for a chosen administrative area and place type, then submits them to a
 * server. onCreate sends unregistered users to RegisterActivity and refreshes the key near its
 * expiry. It then restores the saved province-to-village chain and fills the spinners by chaining
 * loadCounty, loadTown and loadVillage through onItemSelected. A PhoneStateListener, registered in
 * onResume and removed in onPause, routes cell changes into updateStationInfo, which redraws the
 * cell panel and asks loadHistory for the latest report at the current cell and area. takePic and
 * callSpeedTest check the selections and location before starting the camera or SpeedTestActivity,
 * and onActivityResult stores what they return. commit validates those results and their timing,
 * uploads the photo, then posts the report; the shared result fields are reset by clearResult.
 */
package cn.lantavex.bu4g;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.location.Location;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import cn.lantavex.bu4g.speedtest.SpeedTestActivity;
import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Constants;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.ImageUtil;
import cn.lantavex.bu4g.utils.LogUtils;
import cn.lantavex.bu4g.utils.PrefSettings;
import cn.lantavex.bu4g.utils.RSAUtil;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationConfiguration;
import com.baidu.mapapi.map.MyLocationData;
import com.tencent.bugly.crashreport.BuglyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onItemSelected serves all four spinners and one onClick serves every button, the thumbnail
 * and the full-image overlay; both dispatch by comparing the source view.
 */
public class MainActivity extends BaseActivity implements AdapterView.OnItemSelectedListener, View.OnClickListener {
    static final String LOG_TAG = "BU4G";
    /**
     * Request code for the camera intent started by openCamera, matched again in onActivityResult.
     */
    public static final int PHOTO_REQUEST_CAMERA = 1;// 拍照
    /**
     * Request code for SpeedTestActivity; only a RESULT_OK reply with this code copies speed
     * results into the fields below.
     */
    public static final int REQUEST_SPEED_TEST = 4099;

    /**
     * Last SignalStrength delivered by the listener; stored only when the callback passes a
     * non-null value.
     */
    SignalStrength currSignalStrength;
    TelephonyManager telephonyManager;

    /**
     * The five levels form one chain whose ids nest numerically: counties of city C have ids in
     * [C*100, C*100+100), towns of county K in [K*1000, K*1000+1000), villages of town T in
     * (T*1000, T*1000+1000). For example, city 5301 owns counties 530100 to 530199.
     */
    LocationItem currProvince;
    LocationItem currCity;
    LocationItem currCounty;
    LocationItem currTown;
    LocationItem currVillage;

    Spinner countySpinner;
    Spinner townSpinner;
    Spinner villageSpinner;
    Spinner typeSpinner;
    ArrayAdapter<LocationItem> countyAdapter;
    ArrayAdapter<LocationItem> townAdapter;
    ArrayAdapter<LocationItem> villageAdapter;
    ArrayAdapter<String> typeAdapter;

    /**
     * FileProvider Uri given to the camera as EXTRA_OUTPUT; onActivityResult opens it twice, once
     * to decode the picture and once to read its EXIF orientation.
     */
    private Uri imageUri;// 相机拍照输出文件的Uri
    /**
     * Scaled and rotated photo waiting for commit; null means no photo, which commit rejects in
     * mode 0.
     */
    Bitmap image;
    ImageView picImageView;
    ImageView fullImageView;

    TextView SSIDTV;
    TextView cellIdTV;

    TextView pciTV;
    TextView arfcnTV;
    TextView rsrpTV;
    TextView rsrqTV;
    TextView latTV;
    TextView longTV;
    TextView altTV;
    TextView haTV;
    TextView vaTV;
    TextView provinceAndCityTV;
    TextView mobileTV;
    TextView speedResultTV;
    TextView speedTimeTV;
    TextView picTimeTV;
    TextView wmodeTV;
    TextView takePicDescTV;
    TextView commitHint;
    TextView photoHint;
    TextView picTitleTV;
    Button changeModeBtn;
    Button commitButton;
    Button testButton;
    Button picButton;

    View wifiPanel;
    View areaTable;
    View areaTableR1;
    View areaTableR2;
    View areaTableR3;
    View speedPanel;
    View photoPanel;
    TextView areaLabel;
    private MapView mMapView = null;
    private BaiduMap mBaiduMap;

    View viewRRU;
    RadioButton rRRU;
    RadioButton rpRRU;
    EditText eRRU;

    TextView historyTimeTV;
    TextView historyCellIdTV;
    TextView historyVillageTV;
    TextView historyVillageLabel;
    ProgressBar historyLoadBar;

    /**
     * SpeedTestTime, SpeedTable, DestURL and DestIP are copied from SpeedTestActivity's static
     * fields after a test; SpeedTestTime 0 means no test yet.
     */
    public long SpeedTestTime;
    public JSONArray SpeedTable;
    public String speedStr;
    public String upSpeedStr;
    public String rttStr;
    /**
     * Time the photo result was accepted in onActivityResult, not the shutter time; 0 means no
     * photo.
     */
    public long takePicTime;
    public String DestURL;
    public String DestIP;

    TextView cellPanelTitle;

    /**
     * Set from bdLocation only while null, by openCamera and callSpeedTest, so it keeps the first
     * fix of a test round until clearResult nulls it.
     */
    BDLocation firstLocation;
    /**
     * Zero means there is no usable fix; takePic, callSpeedTest and commit refuse to run while it
     * is 0 unless wmode is WMODE_SF, and the reset-location button sets it back to 0.
     */
    long generatedTime = 0;
    long lastTime = 0;
    Button resetLocationButton;
    String longText;
    String latText;
    String altText;
    String haText;
    String vaText;

    /**
     * Address and Location captured when a speed-test result arrives; the address goes into the
     * report's address field.
     */
    String speedTestAddress;
    Location speedTestLocation;

    /**
     * Address and Location captured when a photo arrives; the address goes into the image upload
     * and the location into the overlay text.
     */
    String picAddress;
    Location picLocation;

    /**
     * Formatted cell id shown in the panel; updateStationInfo nulls it on each pass and sets it
     * again only when the cid is positive.
     */
    String cidStr;
    View pictureContainer;
    TextView pictureText;

    TextView sampleLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both flags are set before super.onCreate runs, so they are in place during it.
        needLocationUpdate = true;
        getBaiduLocationWhenDelayed = true;
        // Passing null instead of savedInstanceState means no saved fragment or view state is
        // restored, so the screen always starts fresh after recreate().
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        App.getInstance().initWithPermission();

        // Without a stored key and mobile number the screen hands over to registration and returns
        // before any view is looked up, which is why onDestroy must allow for a null map view.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(mobile)) {
            startActivity(new Intent(this, RegisterActivity.class));
            finish();
            return;
        }

        long t = PrefSettings.getExpiredTime(this);
        // Refreshes once the clock is within 24 h (86,400,000 ms) of expiry. With expiry at T, any
        // start at or after T - 86,400,000 calls updateKey; a stored expiry of 0 always triggers
        // it.
        if (System.currentTimeMillis() > t - 24 * 3600 * 1000) {// refresh one day before expiry
            updateKey();
        }

        setSupportActionBar(findViewById(R.id.toolbar));
        setTitle(R.string.app_name);
        getSupportActionBar().setTitle(R.string.app_name);

        // Get TextView
        longTV = findViewById(R.id.longitude);
        latTV = findViewById(R.id.latitude);
        altTV = findViewById(R.id.altitude);
        haTV = findViewById(R.id.h_accuracy);
        vaTV = findViewById(R.id.v_accuracy);

        provinceAndCityTV = findViewById(R.id.province_city);
        SSIDTV = findViewById(R.id.ssid);

        pciTV = findViewById(R.id.pci);
        arfcnTV = findViewById(R.id.arfcn);
        rsrpTV = findViewById(R.id.rsrp);
        rsrqTV = findViewById(R.id.rsrq);
        wmodeTV = findViewById(R.id.wmode);
        changeModeBtn = findViewById(R.id.change_mode_btn);
        cellIdTV = findViewById(R.id.cellid);

        wifiPanel = findViewById(R.id.wifi_panel);

        mobileTV = findViewById(R.id.mobile);
        speedResultTV = findViewById(R.id.speed_result);
        speedTimeTV = findViewById(R.id.speed_time);
        picTimeTV = findViewById(R.id.pic_time);
        areaTable = findViewById(R.id.area_table);
        areaTableR1 = findViewById(R.id.area_table_r1);
        areaTableR2 = findViewById(R.id.area_table_r2);
        areaTableR3 = findViewById(R.id.area_table_r3);
        areaLabel = findViewById(R.id.label_area);

        photoPanel = findViewById(R.id.photo_panel);
        speedPanel = findViewById(R.id.speed_panel);

        photoHint = findViewById(R.id.photo_hint);
        picTitleTV = findViewById(R.id.pic_title);
        takePicDescTV = findViewById(R.id.pic_desc);
        commitHint = findViewById(R.id.commit_label);


        mMapView = findViewById(R.id.bmapView);

        viewRRU = findViewById(R.id.l_rru);
        rRRU = findViewById(R.id.r_rru);
        rpRRU = findViewById(R.id.r_prru);
        eRRU = findViewById(R.id.e_rru);
        historyTimeTV = findViewById(R.id.history_time);
        historyCellIdTV = findViewById(R.id.history_cellid);
        historyVillageTV = findViewById(R.id.history_village);
        historyVillageLabel = findViewById(R.id.history_village_label);
        historyLoadBar = findViewById(R.id.history_load);

        // Turns on the own-location layer, zooms to level 16 and uses FOLLOWING mode so the map
        // recentres on each point that onReceiveLocation supplies.
        mBaiduMap = mMapView.getMap();
        mBaiduMap.setMyLocationEnabled(true);
        MapStatus.Builder builder = new MapStatus.Builder();
        builder.zoom(16.0f);

        MyLocationConfiguration configuration = new MyLocationConfiguration(
                MyLocationConfiguration.LocationMode.FOLLOWING, false,
                null);
        mBaiduMap.setMyLocationConfiguration(configuration);
        mBaiduMap.setMapStatus(MapStatusUpdateFactory.newMapStatus(builder.build()));

        cellPanelTitle = findViewById(R.id.cell_panel);

        mobileTV.setText(mobile);
        picImageView = this.findViewById(R.id.pic);
        fullImageView = this.findViewById(R.id.full_image);
        pictureText = findViewById(R.id.picture_text);
        pictureContainer = findViewById(R.id.picture_container);
        sampleLink = findViewById(R.id.pic_sample);
        // The whole text is one ClickableSpan that opens the overlay with the sample drawable and
        // no caption; LinkMovementMethod is needed or the span never gets the tap.
        SpannableString sp = new SpannableString("点击查看示例");
        sp.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                fullImageView.setImageResource(R.drawable.sample);
                pictureText.setText(null);
                pictureContainer.setVisibility(View.VISIBLE);
            }
        }, 0, sp.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        sampleLink.setText(sp, TextView.BufferType.SPANNABLE);
        sampleLink.setMovementMethod(LinkMovementMethod.getInstance());

        // Get Button
        resetLocationButton = this.findViewById(R.id.reset_location);
        commitButton = this.findViewById(R.id.commit);
        picButton = this.findViewById(R.id.pic_button);
        testButton = this.findViewById(R.id.speed_test_btn);

        resetLocationButton.setOnClickListener(this);
        // The reset-location button stays wired but hidden, so its onClick case runs only if
        // something makes the button visible again.
        resetLocationButton.setVisibility(View.GONE);

        commitButton.setOnClickListener(this);
        picButton.setOnClickListener(this);
        testButton.setOnClickListener(this);
        changeModeBtn.setOnClickListener(this);
        picImageView.setOnClickListener(this);
        pictureContainer.setOnClickListener(this);
        // The overlay starts hidden; onBackPressed and a tap on the overlay hide it again.
        pictureContainer.setVisibility(View.GONE);

        // Restores the last chosen area from preferences, levels 1 (province) to 5 (village), so
        // loadCounty and the later loaders can preselect the matching rows.
        currProvince = new LocationItem();
        currCity = new LocationItem();
        currCounty = new LocationItem();
        currTown = new LocationItem();
        currVillage = new LocationItem();

        currProvince.id = PrefSettings.getLevelId(this, 1);
        currProvince.name = PrefSettings.getLevelName(this, 1);
        currCity.id = PrefSettings.getLevelId(this, 2);
        currCity.name = PrefSettings.getLevelName(this, 2);
        currCounty.id = PrefSettings.getLevelId(this, 3);
        currCounty.name = PrefSettings.getLevelName(this, 3);
        currTown.id = PrefSettings.getLevelId(this, 4);
        currTown.name = PrefSettings.getLevelName(this, 4);
        currVillage.id = PrefSettings.getLevelId(this, 5);
        currVillage.name = PrefSettings.getLevelName(this, 5);

        provinceAndCityTV.setText(currProvince.name + " " + currCity.name);

        townSpinner = findViewById(R.id.spinner_town);
        villageSpinner = findViewById(R.id.spinner_village);
        countySpinner = findViewById(R.id.spinner_county);
        typeSpinner = findViewById(R.id.spinner_type);
        townAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        villageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        countyAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        // The mode read here decides which place labels the type spinner offers and, through
        // updateUIByType, which area rows are visible.
        mode = PrefSettings.getMode(this);
        // Position 0 is the blank entry, meaning no test location chosen; takePic, callSpeedTest
        // and commit stop while it is selected. The label text itself is what getAreaType passes
        // to CommonUtils.getAreaTypeFromName. Mode 2 offers 基站 only.
        typeAdapter.add(""); // index = 0

        if (mode == 0) {
            typeAdapter.add("基站");
            typeAdapter.add("村委会");
            typeAdapter.add("学校");
            typeAdapter.add("卫生室");
            typeAdapter.add("其他");
        } else if (mode == 1) {
            typeAdapter.add("口岸");
            typeAdapter.add("边民通道");
            typeAdapter.add("边民互市点");
            typeAdapter.add("边防派出所");
            typeAdapter.add("边防检查站");
            typeAdapter.add("基站");
        } else if (mode == 2) {
            typeAdapter.add("基站");
        }

        villageSpinner.setOnItemSelectedListener(this);
        townSpinner.setOnItemSelectedListener(this);
        countySpinner.setOnItemSelectedListener(this);
        typeSpinner.setOnItemSelectedListener(this);
        villageSpinner.setAdapter(villageAdapter);
        townSpinner.setAdapter(townAdapter);
        countySpinner.setAdapter(countyAdapter);
        typeSpinner.setAdapter(typeAdapter);

        // Order matters: updateUIByType sets the visible rows first, then loadCounty builds the
        // county list, which cascades into the town and village lists through onItemSelected.
        updateUIByType();
        loadCounty();
        // checkMainCard runs here only when Wi-Fi testing is disabled and checkWifi returns true.
        if (!Constants.ENABLE_WIFI_TEST && checkWifi()) {
            checkMainCard();
        }
        // clearResult resets the type and village spinners to their blank entries, zeroes all
        // results and asks for a new fix.
        clearResult();

        // Applies the title and commit label for the current remote-mode flag and redraws the cell
        // panel.
        updateRemoteMode();
    }

    @Override
    void onVillageUpdated() {
        super.onVillageUpdated();
        LogUtils.d("BUAPP", "onVillageUpdated");
        loadCounty();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mMapView.onResume();
        try {
            telephonyManager.listen(mListener, PhoneStateListener.LISTEN_CELL_LOCATION | PhoneStateListener.LISTEN_CELL_INFO | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE | PhoneStateListener.LISTEN_DATA_ACTIVITY | PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
            updateStationInfo();
        } catch (Exception e) {
            showTextToast("请检查是否授权获取地理位置等权限");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops all phone-state callbacks while paused, so updateStationInfo is not driven from
        // the background.
        telephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
        mMapView.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A screen that finished in onCreate before the map was set up has nothing to release.
        if (mMapView != null) {
            // Turns off the location layer before destroying the view, then nulls the field so
            // onReceiveLocation ignores later fixes.
            mBaiduMap.setMyLocationEnabled(false);
            mMapView.onDestroy();
            mMapView = null;
        }
    }

    /**
     * Each callback ends in updateStationInfo; null cell data is ignored, and a data-connection
     * change always triggers a redraw.
     */
    PhoneStateListener mListener = new PhoneStateListener() {
        @Override
        public void onCellLocationChanged(CellLocation location) {
            if (location != null) {
                updateStationInfo();
            }
        }

        @Override
        public void onCellInfoChanged(List<CellInfo> cellInfo) {
            if (cellInfo != null) {
                updateStationInfo();
            }
        }

        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            if (signalStrength != null) {
                currSignalStrength = signalStrength;
                updateStationInfo();
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            updateStationInfo();
        }
    };

    /**
     * Counts consecutive failed cid reads. On failures 1 and 2 a redraw is scheduled 100 ms later;
     * the third failure schedules nothing, and the count goes back to 0 only after a positive cid
     * is read.
     */
    int lteRetryTimes = 0;

    /**
     * Without READ_PHONE_STATE the panel is left unchanged. Otherwise it shows network type and
     * work mode, resets every cell field to the unavailable text and fills them only when
     * getCellId gives a positive cid, then calls loadHistory.
     */
    void updateStationInfo() {
        if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        SSIDTV.setText(CommonUtils.getNetworkTypeName(getApplicationContext()));
        wmodeTV.setText(CommonUtils.getWorkModeName(wmode));
        // The RRU/pRRU input row is shown only in WMODE_SF, the only mode in which commit reads
        // it.
        if (wmode == Constants.WMODE_SF) {
            viewRRU.setVisibility(View.VISIBLE);
        } else {
            viewRRU.setVisibility(View.GONE);
        }
        changeModeBtn.setText("更改模式 (" + CommonUtils.getWorkModeName(wmode) + ")");
        // Resetting to the unavailable text first keeps values from an earlier cell on screen only
        // when a new cid is found.
        cellIdTV.setText("无法获取");
        pciTV.setText("无法获取");
        arfcnTV.setText("无法获取");
        rsrpTV.setText("无法获取");
        rsrqTV.setText("无法获取");
        cidStr = null;

        cid = getCellId();
        if (cid > 0) {
            lteRetryTimes = 0;
            cidStr = CommonUtils.getCidString(cid);
        } else {
            if (++lteRetryTimes < 3) {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        updateStationInfo();
                    }
                }, 100);
            }
        }

        if (!TextUtils.isEmpty(cidStr)) {
            cellIdTV.setText(cidStr);
            pciTV.setText(String.valueOf(pci));
            arfcnTV.setText(String.valueOf(arfcn));

            // Any reading above 1000 in magnitude, such as Integer.MAX_VALUE, the platform's value
            // for an unavailable measurement, is shown as unavailable instead of a number.
            if (Math.abs(rsrp) > 1000 || Math.abs(rsrq) > 1000) {
                rsrpTV.setText("无法获取");
                rsrqTV.setText("无法获取");
            } else {
                rsrpTV.setText(String.valueOf(rsrp));
                rsrqTV.setText(String.valueOf(rsrq));
            }
        }

        // Called on every redraw; loadHistory itself returns early unless the cid or area has
        // changed.
        loadHistory();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_main, menu);

        // The item's title follows remoteMode; updateRemoteMode calls invalidateOptionsMenu so
        // this runs again after each switch.
        MenuItem item = menu.findItem(R.id.enable_remote);
        if (remoteMode)
            item.setTitle("退出拉远模式");
        else
            item.setTitle("启用拉远模式");

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.succlist1) {
            Intent intent = new Intent(this, HistoryActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.register) {
            // Logging out clears the key and number both in memory and in preferences before
            // showing registration and closing this screen.
            key = null;
            mobile = null;
            PrefSettings.saveKey(this, null);
            Intent intent = new Intent(this, RegisterActivity.class);
            startActivity(intent);
            finish();
        } else if (item.getItemId() == R.id.privacy) {
            Intent intent = new Intent(this, PrivacyActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.about) {
            Intent intent = new Intent(this, HelpActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.download_manual) {
            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://files.rural5g.example/manual.pdf"));
            startActivity(intent);
        } else if (item.getItemId() == R.id.enable_remote) {
            // Leaving remote mode takes effect at once; entering it needs confirmation through
            // EnableRemoteDialogFragment.
            if (remoteMode) {
                remoteMode = false;
                updateRemoteMode();
            } else {
                showEnableRemotePrompt();
            }
        } else if (item.getItemId() == R.id.switch_mode) {
            switchMode();
        } else if (item.getItemId() == R.id.switch_speedtest) {
            // Flips the static flag in App that selects the speed-test method, and toasts which
            // method is now active.
            App.useHuaweiTest = !App.useHuaweiTest;
            if (App.useHuaweiTest) {
                showTextToast("当前使用HMS测速方式");
            } else {
                showTextToast("当前使用下载测速方式");
            }
        }

        return true;
    }

    /**
     * Shows a single-choice list preselected at the current mode; the AtomicInteger is a mutable
     * holder that both lambdas can capture. Choosing the same mode does nothing; a new one is
     * posted to the server on a background thread, saved to preferences, and applied by recreate()
     * once the notice is acknowledged.
     */
    public void switchMode() {
        final String[] items = new String[]{"行政村模式", "边疆模式"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AtomicInteger chosenMode = new AtomicInteger(mode);

        builder.setTitle("选择测试区域模式").setPositiveButton(android.R.string.ok, ((dialog, which) -> {
            if (chosenMode.get() == mode) {
                return;
            }

            mode = chosenMode.get();
            new Thread() {
                @Override
                public void run() {
                    JSONObject params = getBaseParams();
                    try {
                        // The server request is fire-and-forget: its result is ignored, and the
                        // local save below does not wait for it.
                        params.put("mode", mode);
                    } catch (JSONException e) {
                    }
                    HttpUtil.post("https://app.rural5g.example/api/updateMode", params.toString());
                }
            }.start();

            PrefSettings.saveMode(this, mode);
            AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
            builder2.setMessage("新模式保存完毕，程序将会自动重启以使新模式生效").setTitle("提示");
            builder2.setPositiveButton(android.R.string.ok, (dialog2, which2) -> {
                recreate();
            });
            builder2.create().show();
        })).setSingleChoiceItems(items, mode, ((dialog, which) -> {
            chosenMode.set(which);
        }));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Sets the title, action-bar title and commit label for remote or normal mode, then redraws
     * the cell panel and rebuilds the options menu so its toggle title matches.
     */
    public void updateRemoteMode() {
        if (remoteMode) {
            this.setTitle("5G乡村（拉远模式）");
            this.getSupportActionBar().setTitle("5G乡村（拉远模式）");
            commitButton.setText("提交结果（拉远模式）");
        } else {
            setTitle(R.string.app_name);
            this.getSupportActionBar().setTitle(R.string.app_name);
            commitButton.setText(R.string.commit);
        }

        updateStationInfo();
        invalidateOptionsMenu();
    }

    void showEnableRemotePrompt() {
        // The fragment keeps only a WeakReference to this activity and sets remoteMode through it
        // when confirmed.
        EnableRemoteDialogFragment dialog = new EnableRemoteDialogFragment(this);
        dialog.show(getSupportFragmentManager(), "remote");
    }

    @Override
    public void onBackPressed() {
        // Back first closes the full-image overlay; only when the overlay is hidden does it leave
        // the screen.
        if (pictureContainer.getVisibility() == View.VISIBLE) {
            pictureContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void updateToNewLocation(Location location) {
        super.updateToNewLocation(location);
        if (MainActivity.location != null) {
            longText = String.format(Locale.US, "%.5f", (long) (MainActivity.location.getLongitude() * 1e5) / 1e5);
            longTV.setText(longText);
            latText = String.format(Locale.US, "%.5f", (long) (MainActivity.location.getLatitude() * 1e5) / 1e5);
            latTV.setText(latText);
            altText = String.valueOf((int) MainActivity.location.getAltitude());
            altTV.setText(altText);

            haText = String.valueOf((int) MainActivity.location.getAccuracy());
            haTV.setText(haText);
            vaText = "0";
            vaTV.setText(vaText);
            generatedTime = System.currentTimeMillis();

            // lastTime records fixes only while a village is chosen.
            if (currVillage.id != 0) {
                lastTime = generatedTime;
            }

            Date date = new Date(generatedTime);
            generatedTime += 8 * 3600 * 1000;
            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss", Locale.US);

            SpannableString ss = new SpannableString(addSpace(String.valueOf(generatedTime / 1000)));
            ss.setSpan(new StyleSpan(Typeface.BOLD), 0, ss.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(ss);
            ssb.append(" (" + timeformat.format(date) + " 半小时内有效)");

            showTextToast("位置已更新");
        }
    }

    /**
     * Inserts a space after every fourth character and trims the trailing one. For example
     * "1712345678" becomes "1712 3456 78", and "12345678" becomes "1234 5678".
     */
    public String addSpace(String in) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            builder.append(in.charAt(i));
            if (((i + 1) % 4 == 0)) {
                builder.append(' ');
            }
        }
        return builder.toString().trim();
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (parent == countySpinner) {
                currCounty = countyAdapter.getItem(position);
                loadTown();
            } else if (parent == townSpinner) {
                currTown = townAdapter.getItem(position);
                loadVillage();
            } else if (parent == villageSpinner) {
                currVillage = villageAdapter.getItem(position);
                loadHistory();
            } else if (parent == typeSpinner) {
                updateUIByType();
            }
        } catch (IndexOutOfBoundsException e) {
            showTextToast("程序异常，请退出后重新进入");
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    void updateUIByType() {
        // Modes 1 and 2 hide area rows 2 and 3, and mode 2 hides row 1 too; mode 1 also relabels
        // the history line and photo texts. The speed, photo and hint panels are shown in every
        // mode.
        if (mode > 0) {
            areaTableR2.setVisibility(View.GONE);
            areaTableR3.setVisibility(View.GONE);
            if (mode == 1) {
                setTitle("边疆模式");
                this.getSupportActionBar().setTitle("边疆模式");
                historyVillageLabel.setText("区县");
                picTitleTV.setText("测试地点取景(可选)");
                takePicDescTV.setText("拍照要求：\n1. 请勿拍摄涉密涉军等敏感信息；\n2. 图片清晰，明确区分拍摄地标志和背景。");
            } else if (mode == 2) {
                areaTableR1.setVisibility(View.GONE);
                setTitle("海岛模式");
                this.getSupportActionBar().setTitle("海岛模式");
            }
        }

        speedPanel.setVisibility(View.VISIBLE);
        commitHint.setVisibility(View.VISIBLE);
        photoHint.setText(R.string.photo_hint);
        commitHint.setText(R.string.hint_commit);
        photoHint.setVisibility(View.VISIBLE);
        photoPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Mode 1 reads the county1 table instead of county. The range query picks ids from
     * currCity.id*100 to +99; for city 5301 that is 530100 to 530199.
     */
    void loadCounty() {
        countyAdapter.clear();
        String uri_suffix = (mode == 1) ? "/county1" : "/county";
        Cursor cur = getContentResolver().query(Uri.parse("content://cn.lantavex.nc5g.db" + uri_suffix), projection,
                "_id>=? AND _id<?",
                new String[]{String.valueOf(currCity.id * 100), String.valueOf(currCity.id * 100 + 100)}, null);
        // A null cursor leaves the county list empty and loads no towns.
        if (cur == null) {
            return;
        }

        int count = 0;
        int selectedPos = 0;
        LocationItem item;
        if (cur.moveToFirst()) {
            do {
                item = new LocationItem();
                item.id = cur.getLong(0);
                item.name = cur.getString(1);
                countyAdapter.add(item);
                // Preselects the saved county if it is among the rows; otherwise position 0 stays
                // selected.
                if (item.id == currCounty.id) {
                    selectedPos = count;
                }
                count++;
            } while (cur.moveToNext());
        }

        cur.close();
        // A city without county rows gets one blank county, which the selection below then reads.
        if (count == 0) {
            item = new LocationItem();
            item.id = 0;
            item.name = "";
            countyAdapter.add(item);
        }

        // Calling onItemSelected directly makes loadTown run even when the spinner position does
        // not change.
        countySpinner.setSelection(selectedPos);
        onItemSelected(countySpinner, null, selectedPos, 0);
    }

    /**
     * Loads towns with ids from currCounty.id*1000 to +999; for county 530102 that is 530102000 to
     * 530102999. A saved town is preselected when present, and that selection cascades into
     * loadVillage.
     */
    void loadTown() {
        townAdapter.clear();
        Cursor cur = getContentResolver().query(Uri.parse("content://cn.lantavex.nc5g.db/town"), projection,
                "_id>=? AND _id<?",
                new String[]{String.valueOf(currCounty.id * 1000), String.valueOf(currCounty.id * 1000 + 1000)},
                null);
        if (cur == null) {
            return;
        }

        int count = 0;
        int selectedPos = 0;
        LocationItem item;
        if (cur.moveToFirst()) {
            do {
                item = new LocationItem();
                item.id = cur.getLong(0);
                item.name = cur.getString(1);
                townAdapter.add(item);
                if (item.id == currTown.id) {
                    selectedPos = count;
                }
                count++;
            } while (cur.moveToNext());
        }

        cur.close();
        // With no towns a single blank town is added and the village list is emptied;
        // onItemSelected is not called in that case.
        if (count > 0) {
            townSpinner.setSelection(selectedPos);
            onItemSelected(townSpinner, null, selectedPos, 0);
        } else {
            item = new LocationItem();
            item.id = 0;
            item.name = "";
            townAdapter.add(item);
            villageAdapter.clear();
            villageAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The lower bound is exclusive, so the id equal to currTown.id*1000 is never listed as a
     * village.
     */
    void loadVillage() {
        villageAdapter.clear();
        Cursor cur = getContentResolver().query(Uri.parse("content://cn.lantavex.nc5g.db/village"), projection,
                "_id>? AND _id<?",
                new String[]{String.valueOf(currTown.id * 1000), String.valueOf(currTown.id * 1000 + 1000)}, null);
        // The blank entry goes in before the null check, so the village spinner always has a "no
        // village" row at index 0.
        LocationItem item = new LocationItem();
        item.id = 0;
        item.name = "";
        villageAdapter.add(item);
        if (cur == null) {
            return;
        }
        if (cur.moveToFirst()) {
            do {
                item = new LocationItem();
                item.id = cur.getLong(0);
                item.name = cur.getString(1);
                villageAdapter.add(item);
            } while (cur.moveToNext());
        }
        cur.close();
        // Unlike county and town, the saved village is not preselected; index 0 (id 0) is chosen,
        // so mode 0 requires picking a village again before photo or commit.
        villageSpinner.setSelection(0);
        onItemSelected(villageSpinner, null, 0, 0);
    }

    /**
     * Posts the base params in the background while a progress dialog shows. On success the new
     * key and expiry go into preferences. On failure: nothing if the screen is already destroyed,
     * a forced re-login for code "0003", otherwise a non-cancelable dialog that closes this
     * screen.
     */
    public void updateKey() {
        new AsyncTask<Void, Void, String>() {
            ProgressFragment dialog = null;

            @Override
            protected String doInBackground(Void... voids) {
                return HttpUtil.post("https://app.rural5g.example/api/refreshKey", getBaseParams().toString());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(MainActivity.this, "正在更新密钥");
            }

            @Override
            protected void onPostExecute(String resultString) {
                super.onPostExecute(resultString);
                dialog.dismissAllowingStateLoss();
                JSONObject result = null;
                // An empty or malformed reply leaves result null, which falls through to the
                // failure branches below.
                if (!TextUtils.isEmpty(resultString)) {
                    try {
                        result = new JSONObject(resultString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                Context ctx = getApplicationContext();
                if (result != null && result.optBoolean("success", false)) {
                    PrefSettings.saveKey(ctx, result.optString("key"));
                    PrefSettings.saveExpiredTime(ctx, result.optLong("expireTime"));
                } else if (destroyed) {
                    // A screen closed meanwhile shows no dialog; the next start refreshes again.
                } else if (result != null && result.optString("code").equals("0003")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("登录过期，请重新登录");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            key = null;
                            mobile = null;
                            PrefSettings.saveKey(MainActivity.this, null);
                            Intent intent = new Intent(MainActivity.this, RegisterActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage("更新密钥失败, 请稍后再试");
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    builder.setCancelable(false);
                    builder.show();
                }
            }
        }.execute();
    }

    @Override
    public void onClick(View v) {
        // Dispatch by view id covers the mode button, commit, thumbnail, photo button, overlay,
        // reset-location button and speed-test button.
        switch (v.getId()) {
            case R.id.change_mode_btn:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Eight labels for the work mode; the list index becomes wmode, except that the
                // last two entries are swapped by the listener below.
                final CharSequence[] items = {"宏站", "拉远站1", "拉远站2", "拉远站3", "拉远站4", "拉远站其他", "微基站", "室分站"};
                final DialogInterface.OnClickListener onListClickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Index 6 is stored as wmode 7 and index 7 as wmode 6. Choosing index 7
                        // also checks the RRU radio and sets the count to "0", so commit's
                        // positive-integer check forces a real value to be entered.
                        if (which == 6) {
                            which = 7;
                        } else if (which == 7) {
                            rRRU.setChecked(true);
                            eRRU.setText("0");
                            which = 6;
                        }
                        wmode = which;
                        updateStationInfo();
                    }
                };
                builder.setItems(items, onListClickListener);
                builder.setNegativeButton(android.R.string.cancel, null);
                builder.show();
                break;

            case R.id.commit:
                commit();
                break;
            case R.id.pic:
                // The thumbnail opens the overlay only when a photo exists. The caption shows the
                // accept time, the photo's coordinates when known, the concatenated area names and
                // the selected place label.
                if (image != null) {
                    fullImageView.setImageBitmap(image);
                    pictureContainer.setVisibility(View.VISIBLE);
                    StringBuilder addressText = new StringBuilder();
                    SimpleDateFormat dtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                    addressText.append("时间: ").append(dtFormat.format(new Date(takePicTime)));
                    addressText.append('\n');
                    if (picLocation != null) {
                        addressText.append("经度: ").append(String.format(Locale.getDefault(), "%.5f", picLocation.getLongitude()));
                        addressText.append("\n纬度: ").append(String.format(Locale.getDefault(), "%.5f", picLocation.getLatitude()));
                        addressText.append('\n');
                    }
                    addressText.append("地址: ").append(currProvince.name).append(currCity.name).append(currCounty.name).append(currTown.name).append(currVillage.name).append('\n');
                    addressText.append("地点: " + typeSpinner.getSelectedItem().toString());
                    pictureText.setText(addressText.toString());
                }
                break;
            case R.id.pic_button:
                takePic();
                break;
            case R.id.picture_container:
                pictureContainer.setVisibility(View.GONE);
                break;
            case R.id.reset_location:
                // Discards the current fix so the checks treat the location as missing, shows the
                // waiting text, and asks getLocation(2) for a fresh one.
                generatedTime = 0;
                location = null;
                longTV.setText(R.string.getting_location);
                latTV.setText(R.string.getting_location);
                altTV.setText(R.string.getting_location);
                haTV.setText(R.string.getting_location);
                vaTV.setText(R.string.getting_location);
                getLocation(2);
                break;
            case R.id.speed_test_btn:
                callSpeedTest();
                break;
        }
    }

    void takePic() {
        // Without the camera permission the request is started with code 4100 and this tap ends;
        // the user has to tap again once it is granted.
        if (ContextCompat.checkSelfPermission(MainActivity.this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    4100);
            Toast.makeText(MainActivity.this, "没有拍照权限", Toast.LENGTH_SHORT).show();
            return;
        }

        // The checks run in this order: Wi-Fi (when Wi-Fi testing is disabled), main SIM (outside
        // TEST_MODE), village in mode 0, city in mode 1, a fix (unless WMODE_SF), then a place
        // type.
        if (!Constants.ENABLE_WIFI_TEST && checkWifi()) {
            return;
        }

        if (!Constants.TEST_MODE && !checkMainCard()) {
            return;
        }

        if (currVillage.id == 0 && mode == 0) {
            showTextDialog(R.string.pls_choose_village);
            return;
        }

        if (currCity.id == 0 && mode == 1) {
            showTextDialog(R.string.pls_choose_county);
            return;
        }

        if ((location == null || generatedTime == 0) && wmode != Constants.WMODE_SF) {
            showTextDialog(R.string.pls_wait_gps);
            return;
        }

        // Position 0 is the blank type and -1 means nothing is selected; both make this value
        // negative.
        if (typeSpinner.getSelectedItemPosition() - 1 < 0) {
            showTextDialog("请先选择测试地点");
            return;
        }

        openCamera(this);
    }

    /**
     * Creates a uniquely named, empty JPEG file in the app's external Pictures directory;
     * createTempFile adds digits after the timestamp prefix so repeated shots in one second do not
     * clash.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Launches the camera only if some activity handles ACTION_IMAGE_CAPTURE and the output file
     * could be created; otherwise nothing happens and no message is shown. The FileProvider
     * authority built from the package name has to match the provider the app declares, or
     * getUriForFile throws.
     */
    public void openCamera(Activity context) {
        if (firstLocation == null) {
            firstLocation = bdLocation;
        }

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (intent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                Log.e(LOG_TAG, ex.toString());
                BuglyLog.e(LOG_TAG, Log.getStackTraceString(ex));
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                imageUri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(intent, PHOTO_REQUEST_CAMERA);
            }
        }

    }

    /**
     * Checks place type, city, network type, Wi-Fi and fix before starting SpeedTestActivity with
     * the city id as "area". Only network types 5 and 100 from CommonUtils.getNetworkType pass;
     * anything else shows the 5G-only message with the permission hint.
     */
    void callSpeedTest() {
        if (typeSpinner.getSelectedItemPosition() - 1 < 0) {
            showTextDialog("请先选择测试地点");
            return;
        }

        if (currCity.id == 0) {
            showTextDialog(R.string.pls_choose_county);
            return;
        }

        // 仅允许在5G网络下测试
        int networkType = CommonUtils.getNetworkType(this, 0);
        if (networkType != 5 && networkType != 100) {
            showTextDialog("只能在5G网络下测试。小米/红米系手机请检查手机系统设置中本应用的权限管理，修改\"获取手机信息\"权限，设置为始终允许。");
            return;
        }

        if (!Constants.ENABLE_WIFI_TEST && checkWifi()) {
            return;
        }

        if ((location == null || generatedTime == 0) && wmode != Constants.WMODE_SF) {
            showTextDialog(R.string.pls_wait_gps);
            return;
        }

        if (firstLocation == null) {
            firstLocation = bdLocation;
        }
        // Asks for a new fix just before the test, so the location captured when the result
        // returns is recent.
        getLocation(2);

        Intent intent = new Intent(this, SpeedTestActivity.class);
        intent.putExtra("area", String.valueOf(currCity.id));
        startActivityForResult(intent, REQUEST_SPEED_TEST);
    }

    /**
     * Resets the photo, speed and type state that commit checks. imageId becomes "", the type and
     * village spinners go back to their blank rows, firstLocation is cleared and a new fix is
     * requested; the location fields themselves are kept.
     */
    void clearResult() {
        image = null;
        imageId = "";
        picImageView.setImageDrawable(null);
        takePicTime = 0;

        picAddress = null;
        SpeedTestTime = 0;
        speedTimeTV.setText("未测速");
        speedResultTV.setText("未测速");
        picButton.setText("拍摄照片");
        picTimeTV.setText("拍摄时间");
        typeSpinner.setSelection(0);
        villageSpinner.setSelection(0);
        firstLocation = null;
        getLocation(2);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The speed figures come from SpeedTestActivity's static fields plus the result extras.
        // The address and location current at this moment are stored for the report.
        if (requestCode == REQUEST_SPEED_TEST && resultCode == RESULT_OK) {

            DestIP = SpeedTestActivity.DestIP;
            DestURL = SpeedTestActivity.DestURL;
            SpeedTable = SpeedTestActivity.SpeedTable;
            SpeedTestTime = SpeedTestActivity.SpeedTestTime;

            speedStr = data.getStringExtra("donwloadSpeed");
            upSpeedStr = data.getStringExtra("uploadSpeed");
            rttStr = data.getStringExtra("rtt");
            drop3G = data.getBooleanExtra("drop3G", false);

            speedResultTV.setText(speedStr);
            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            String timeStr = timeformat.format(new Date(SpeedTestTime));

            if (bdLocation != null) {
                speedTestAddress = bdLocation.getAddrStr();
            }
            speedTestLocation = location;
            speedTimeTV.setText(timeStr);
        } else if (resultCode == RESULT_OK && requestCode == PHOTO_REQUEST_CAMERA) {
            Bitmap bitmap = null;
            try {
                InputStream picStream = this.getContentResolver().openInputStream(imageUri);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // inSampleSize 2 halves each side during decoding, so a 4000x3000 capture becomes
                // 2000x1500 and uses a quarter of the memory.
                options.inSampleSize = 2;
                bitmap = BitmapFactory.decodeStream(picStream, null, options);
                picStream.close();
            } catch (Exception e) {
            }

            // Any decode failure, including an exception swallowed above, ends here with a retake
            // message.
            if (bitmap == null) {
                showTextDialog("获取照片失败, 请重新拍摄" + (imageUri == null ? "null" : "not null"));
                return;
            }
            imageId = null;
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int MaxWH = 2000;
            // Caps the longer side at 2000 and keeps the aspect ratio, multiplying before dividing
            // to keep integer precision. A decoded 1500x2600 image takes the height branch: w =
            // 1500*2000/2600 = 1153, h = 2000. A 2000x1500 image is left unchanged.
            if (w > h && w > MaxWH) {
                h *= MaxWH;
                h /= w;
                w = MaxWH;
            } else if (h > MaxWH) {
                w *= MaxWH;
                w /= h;
                h = MaxWH;
            }
            image = ImageUtil.zoomImg(bitmap, w, h);

            // Orientation is read from the file through a second stream because the decoded Bitmap
            // carries no EXIF; the rotation is then applied to the already scaled image. If
            // reading fails, the photo is kept unrotated and the error is logged.
            try {
                InputStream exifStream = this.getContentResolver().openInputStream(imageUri);
                ExifInterface exifInterface = new ExifInterface(exifStream);
                int tag = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                exifStream.close();
                int degree = 0;
                switch (tag) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }
                if (degree != 0) {
                    image = ImageUtil.rotateBitmapByDegree(image, degree);
                }
            } catch (Exception e) {
                LogUtils.e(LOG_TAG, Log.getStackTraceString(e));
            }

            // The accept time set here is what commit compares with SpeedTestTime for the 10- and
            // 5-minute limits.
            takePicTime = System.currentTimeMillis();
            SimpleDateFormat timeformat = new SimpleDateFormat("HH:mm:ss", Locale.US);
            String timeStr = timeformat.format(new Date(takePicTime));
            picTimeTV.setText("拍摄时间: " + timeStr);

            picImageView.setImageBitmap(image);
            picButton.setText("重新拍摄照片");

            // The fix and the map SDK's address at accept time travel with the photo; picAddress
            // keeps its old value when the SDK has no address.
            picLocation = location;
            if (bdLocation != null && bdLocation.getAddress() != null && bdLocation.getAddress().address != null) {
                picAddress = bdLocation.getAddress().address;
            }
        }
    }

    /**
     * Each lte_* value is added to the upload only when non-null, and lte_rsrp is also part of the
     * upload's check string.
     */
    Integer lte_sinr = null;
    Integer last_rsrp = null;
    Integer lte_rsrp = null;
    Integer lte_rsrq = null;
    Integer lte_rssnr = null;
    Integer lte_cqi = null;
    /**
     * last_cid and last_area_code record the cell and area the history line last showed; clearing
     * last_area_code forces the next loadHistory to fetch again.
     */
    long last_cid = 0;
    long last_area_code = 0;
    int mode = 0; // 0 for 行政村, 1 for 边疆, 2 for 海岛
    boolean drop3G = false;
    /**
     * Id the server returns for the uploaded photo; "" or null means no uploaded image.
     * uploadImageTime holds how long that upload took, in milliseconds.
     */
    String imageId = null;
    long uploadImageTime = 0;
    /**
     * When true, reports go out with btype 1 and the title and commit button show the remote
     * label; a successful non-4002 submit turns it off.
     */
    boolean remoteMode = false;

    /**
     * Runs every local check on the main thread in a fixed order. Each failure shows a dialog and
     * stops, so nothing is sent until all pass.
     */
    void commit() {
        if (!Constants.TEST_MODE && !checkMainCard()) {
            return;
        }

        if ((location == null || generatedTime == 0) && wmode != Constants.WMODE_SF) {
            showTextDialog(R.string.pls_wait_gps);
            return;
        }

        if (cid <= 0) {
            showTextDialog("当前手机不支持采集LTE/5G基站ID，无法提交");
            return;
        }

        // In WMODE_SF the RRU/pRRU field must parse as an integer above 0; both a non-number and 0
        // or less get the same message.
        if (wmode == Constants.WMODE_SF) {
            int v = 0;
            try {
                v = Integer.parseInt(eRRU.getText().toString());
                if (v > 0) {
                } else {
                    showTextDialog("RRU/pRRU值必须为正整数");
                    return;
                }
            } catch (Exception e) {
                showTextDialog("RRU/pRRU值必须为正整数");
                return;
            }
        }

        if (typeSpinner.getSelectedItemPosition() == 0) {
            showTextDialog("请先选择测试地点");
            return;
        }

        final int areaType = getAreaType();

        JSONObject params = getBaseParams();
        // The networkTypeCode in the base params must be 5, which the message calls 5G-SA; this is
        // stricter than callSpeedTest, which also accepts 100.
        if (Integer.parseInt(params.optString("networkTypeCode")) != 5) {
            showTextDialog("只能在5G-SA网络模式下测速和提交结果");
            return;
        }

        String mccString = params.optString("mccmnc");
        String rsrpString = params.optString("rsrp");
        // An unparseable RSRP leaves 0, which fails the range check below.
        long rsrp = 0;
        try {
            rsrp = Long.parseLong(rsrpString);
        } catch (Exception e) {
        }

        if (TextUtils.isEmpty(mccString)) {
            showTextDialog("无法获取当前基站信息，请查看APP权限或更换手机使用");
            return;
        }

        // Accepts RSRP from -110 to -35 dBm inclusive: -95 passes, while -112 and -30 fail.
        if (rsrp <= -35 && rsrp >= -110) {
        } else {
            showTextDialog("RSRP不符合提交要求:[-35, -110]");
            return;
        }

        if (SpeedTestTime == 0 && !Constants.TEST_MODE) {
            showTextDialog("还没有进行测速");
            return;
        }

        // A photo is mandatory only in mode 0; the other modes may submit a speed test alone.
        if ((takePicTime == 0 || image == null) && mode == 0) {
            showTextDialog("还没有进行拍照");
            return;
        }

        // In TEST_MODE the test time is copied from the photo time, so the gap check sees 0.
        if (Constants.TEST_MODE) {
            SpeedTestTime = takePicTime;
        }

        // In mode 0 the photo and speed test must be at most 600,000 ms (10 minutes) apart: photo
        // at 10:00:00 and test at 10:09:59 pass, a test at 10:10:01 does not.
        if (Math.abs(SpeedTestTime - takePicTime) > 600000 && (mode == 0)) {
            showTextDialog("拍照及测速需间隔小于10分钟");
            return;
        }

        // Both results expire 300,000 ms (5 minutes) after the later of the two; clearResult runs
        // before the dialog, so the user must redo both. With no photo, takePicTime is 0 and
        // SpeedTestTime alone counts.
        if (System.currentTimeMillis() - Math.max(SpeedTestTime, takePicTime) > 300000) {
            clearResult();
            showTextDialog("需要在拍照测速完成后五分钟内提交信息, 请重新开始");
            return;
        }

        if (currVillage.id == 0 && mode == 0) {
            showTextDialog(R.string.pls_choose_village);
            return;
        }

        if (currCounty.id == 0 && mode == 1) {
            showTextDialog(R.string.pls_choose_county);
            return;
        }

        // The reported area is the village id in mode 0, the county id in mode 1 and the city id
        // in mode 2.
        final String area;
        switch (mode) {
            case 0:
                area = String.valueOf(currVillage.id);
                break;
            case 1:
                area = String.valueOf(currCounty.id);
                break;
            case 2:
                area = String.valueOf(currCity.id);
                break;
            default:
                area = null;
                break;
        }

        // Background work has two steps: a multipart upload of the photo that yields imageId, then
        // the report JSON, RSA-encrypted and posted. uploadFailed tells onPostExecute that mode 0
        // had no image id.
        new AsyncTask<Void, Void, String>() {
            ProgressFragment dialog = null;
            boolean uploadFailed = false;

            @Override
            protected String doInBackground(Void... voids) {
                StringBuilder stringBuilder = new StringBuilder();
                // imageId is cleared first, so whenever a photo exists it is uploaded on this
                // commit.
                MainActivity.this.imageId = "";
                if (TextUtils.isEmpty(MainActivity.this.imageId) && image != null) {
                    final OkHttpClient client = HttpUtil.getClient();

                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // The photo is sent as JPEG at quality 85, together with its pixel size, area,
                    // area type and accept time as form fields.
                    image.compress(Bitmap.CompressFormat.JPEG, 85, baos);
                    byte[] tmp = baos.toByteArray();
                    LogUtils.d(LOG_TAG, "Post Image Size:" + tmp.length);

                    RequestBody fileBody = RequestBody.create(MediaType.parse("image/jpeg"), tmp);
                    MultipartBody.Builder builder = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("image", "image", fileBody)
                            .addFormDataPart("key", MainActivity.this.key)
                            .addFormDataPart("width", String.valueOf(image.getWidth()))
                            .addFormDataPart("height", String.valueOf(image.getHeight()))
                            .addFormDataPart("area", area)
                            .addFormDataPart("areaType", String.valueOf(areaType))
                            .addFormDataPart("takePicTime", String.valueOf(takePicTime));
                    // IMEI and MCC-MNC reads can throw SecurityException without permission; the
                    // upload then goes without those fields.
                    try {
                        String mccmnc = telephonyManager.getNetworkOperator();
                        builder.addFormDataPart("imei", CommonUtils.getIMEI(getApplicationContext()));
                        if (!TextUtils.isEmpty(mccmnc)) {
                            builder.addFormDataPart("mccmnc", mccmnc);
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }
                    // The upload's check field is the MD5 of key + area + lteRsrp (when present) +
                    // cid, joined with no separators and in that order.
                    stringBuilder.append(MainActivity.this.key);
                    stringBuilder.append(area);

                    if (lte_sinr != null) {
                        builder.addFormDataPart("lteSinr", String.valueOf(lte_sinr));
                    }
                    if (lte_rsrp != null) {
                        builder.addFormDataPart("lteRsrp", String.valueOf(lte_rsrp));
                        stringBuilder.append(String.valueOf(lte_rsrp));
                    }
                    if (lte_rsrq != null) {
                        builder.addFormDataPart("lteRsrq", String.valueOf(lte_rsrq));
                    }
                    if (lte_rssnr != null) {
                        builder.addFormDataPart("lteRssnr", String.valueOf(lte_rssnr));
                    }
                    if (lte_cqi != null) {
                        builder.addFormDataPart("lteCqi", String.valueOf(lte_cqi));
                    }
                    builder.addFormDataPart("cid", String.valueOf(cid));
                    stringBuilder.append(String.valueOf(cid));
                    // GSM cells send cid and lac as bsid and lac; CDMA cells send base-station,
                    // network and system ids. Any other cell type adds none of these.
                    try {
                        CellLocation loc = telephonyManager.getCellLocation();
                        if (loc instanceof GsmCellLocation) {
                            GsmCellLocation location = (GsmCellLocation) loc;
                            builder.addFormDataPart("bsid", String.valueOf(location.getCid()));
                            builder.addFormDataPart("lac", String.valueOf(location.getLac()));
                        } else if (loc instanceof CdmaCellLocation) {
                            CdmaCellLocation location = (CdmaCellLocation) loc;
                            builder.addFormDataPart("bsid", String.valueOf(location.getBaseStationId()));
                            builder.addFormDataPart("lac", String.valueOf(location.getNetworkId()));
                            builder.addFormDataPart("sid", String.valueOf(location.getSystemId()));
                        }
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    }

                    builder.addFormDataPart("networkTypeCode", String.valueOf(telephonyManager.getNetworkType()));
                    builder.addFormDataPart("networkType", CommonUtils.getNetworkTypeName(MainActivity.this, telephonyManager.getNetworkType()));

                    builder.addFormDataPart("phoneBrand", Build.BRAND);
                    builder.addFormDataPart("phoneModel", Build.MODEL);
                    builder.addFormDataPart("appVer", CommonUtils.getVersion(MainActivity.this));
                    builder.addFormDataPart("platform", "Android");
                    if (!TextUtils.isEmpty(MainActivity.this.picAddress)) {
                        builder.addFormDataPart("address", MainActivity.this.picAddress);
                    } else {
                        builder.addFormDataPart("address", "");
                    }

                    // Raw coordinates are sent with seven decimals and the map SDK's coordinates
                    // separately, each only when available.
                    if (location != null) {
                        builder.addFormDataPart("longitude", String.format(Locale.getDefault(), "%.7f", location.getLongitude()));
                        builder.addFormDataPart("latitude", String.format(Locale.getDefault(), "%.7f", location.getLatitude()));
                        builder.addFormDataPart("altitude", String.valueOf(location.getAltitude()));
                    }

                    if (bdLocation != null) {
                        builder.addFormDataPart("bdLongitude", String.format(Locale.getDefault(), "%.7f", bdLocation.getLongitude()));
                        builder.addFormDataPart("bdLatitude", String.format(Locale.getDefault(), "%.7f", bdLocation.getLatitude()));
                    }

                    builder.addFormDataPart("check", CommonUtils.getMd5String(stringBuilder.toString()));

                    RequestBody requestBody = builder.build();

                    Request request = new Request.Builder()
                            .url("https://app.rural5g.example/api/nc5g/uploadImage")
                            .post(requestBody)
                            .build();

                    Response response = null;
                    String bodyStr = "";
                    try {
                        long start = System.currentTimeMillis();
                        response = client.newCall(request).execute();
                        uploadImageTime = System.currentTimeMillis() - start;
                        bodyStr = response.body().string();

                        // Only replies shorter than 1000 characters are logged.
                        if (bodyStr.length() < 1000) {
                            LogUtils.e(LOG_TAG, "Result:" + bodyStr);
                        }
                    } catch (Exception ex) {
                        LogUtils.e(LOG_TAG, Log.getStackTraceString(ex));
                    } finally {
                        // The response is closed in finally, so the connection is released even
                        // when reading the body throws.
                        if (response != null)
                            response.close();
                    }

                    if (!TextUtils.isEmpty(bodyStr)) {
                        try {
                            JSONObject result = new JSONObject(bodyStr);
                            if (result.optBoolean("success", false)) {
                                MainActivity.this.imageId = result.optString("imageId");
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Only mode 0 requires an image id; the other modes go on to the report with
                // whatever imageId holds.
                if (TextUtils.isEmpty(MainActivity.this.imageId) && mode == 0) {
                    uploadFailed = true;
                    return null;
                }

                // The builder is reused for the report's check: MD5 of area + imageId +
                // SpeedTestTime. In mode 1 without a photo, imageId is "" and adds nothing.
                stringBuilder.setLength(0);

                jsonAdd(params, "area", area);
                stringBuilder.append(area);

                jsonAdd(params, "speedTestUrl", DestURL);
                jsonAdd(params, "speedTestIP", DestIP);
                stringBuilder.append(MainActivity.this.imageId);
                jsonAdd(params, "imageId", MainActivity.this.imageId);

                // The RRU count was validated before the task started; the radio button chooses
                // whether it goes out as RRU or pRRU.
                if (wmode == Constants.WMODE_SF) {
                    int v = 0;
                    try {
                        v = Integer.parseInt(eRRU.getText().toString());
                    } catch (Exception e) {
                    }
                    if (rRRU.isChecked()) {
                        jsonAdd(params, "RRU", String.valueOf(v));
                    } else {
                        jsonAdd(params, "pRRU", String.valueOf(v));
                    }
                }

                // The report's address is the one captured with the speed result, or "" when there
                // is none.
                if (!TextUtils.isEmpty(speedTestAddress)) {
                    jsonAdd(params, "address", speedTestAddress);
                } else {
                    jsonAdd(params, "address", "");
                }

                try {
                    params.put("uploadTime", uploadImageTime);
                    params.put("speedTestTime", SpeedTestTime);
                    stringBuilder.append(String.valueOf(SpeedTestTime));
                    params.put("areaType", areaType);
                    params.put("speedTestThreads", Constants.SPEED_TEST_THREADS);
                    params.put("speedTable", SpeedTable);
                    params.put("drop3G", drop3G);
                    params.put("displaySpeed", speedStr);
                    params.put("downloadSpeed", speedStr);
                    params.put("uploadSpeed", upSpeedStr);
                    params.put("rtt", rttStr);
                    // btype is 1 in remote mode and 0 otherwise; the 4002 follow-up passes the
                    // same value to HistoryActivity.
                    params.put("btype", remoteMode ? 1 : 0);
                    params.put("check", CommonUtils.getMd5String(stringBuilder.toString()));
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                }

                // The whole params JSON is encrypted with RSAUtil before posting; a null or empty
                // reply is handled as a failure in onPostExecute.
                return HttpUtil.post("https://app.rural5g.example/api/nc5g/report", null, RSAUtil.encrypt(getApplicationContext(), params.toString()));
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(MainActivity.this, "正在提交数据");
            }

            @Override
            protected void onPostExecute(String string) {
                super.onPostExecute(string);
                dialog.dismissAllowingStateLoss();

                if (uploadFailed) {
                    showTextDialog("上传图片失败, 请重试");
                    return;
                }

                // imageId is cleared on every completed post, successful or not, so a retry
                // uploads the photo again.
                MainActivity.this.imageId = null;
                JSONObject result = null;
                if (!TextUtils.isEmpty(string)) {
                    try {
                        result = new JSONObject(string);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                String code = "";
                if (result != null) {
                    code = result.optString("code");
                }

                // On success the results are cleared first. Code "4002" means the place already
                // has several results and leads to HistoryActivity with the same area, type, cell
                // and btype to choose one.
                if (result != null && result.optBoolean("success", false)) {
                    clearResult();
                    if ("4002".equals(code)) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setMessage("本次测试结果提交成功。该地点存在多条测试结果，请选择一个作为最终结果。\n（此前所有成功提交过的结果均已记录在管理支撑平台）");
                        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(MainActivity.this, HistoryActivity.class);
                                intent.putExtra("area", area);
                                intent.putExtra("areaType", areaType);
                                intent.putExtra("cid", String.valueOf(cid));
                                intent.putExtra("btype", remoteMode ? 1 : 0);
                                MainActivity.this.startActivity(intent);
                            }
                        });
                        builder.setCancelable(false);
                        // A screen closed meanwhile shows no dialog.
                        if (!destroyed) {
                            builder.show();
                        }
                    } else {
                        // Other successes turn remote mode off and zero last_area_code so
                        // loadHistory fetches the new report instead of returning early.
                        showTextDialog("点亮/擦亮信息提交成功");
                        remoteMode = false;
                        updateRemoteMode();
                        last_area_code = 0;
                        loadHistory();
                    }
                } else {
                    String msg = "";
                    if (result != null) {
                        msg = result.optString("msg");
                    }
                    // On failure a server msg wins, code "4005" gets the unsupported-phone text,
                    // and anything else shows the raw code.
                    if (!TextUtils.isEmpty(msg)) {
                        showTextDialog(msg);
                    } else if ("4005".equals(code)) {
                        showTextDialog("点亮/擦亮信息提交失败，错误4005。APP不支持该款手机，建议更换其它型号手机使用。");
                    } else {
                        showTextDialog("点亮/擦亮信息提交失败, 请稍后重试: " + code);
                    }
                }
            }
        }.execute();
    }

    @Override
    public void onReceiveLocation(BDLocation bdLocation) {
        super.onReceiveLocation(bdLocation);
        if (bdLocation == null || mMapView == null) {
            return;
        }
        MyLocationData locData = new MyLocationData.Builder()
                .accuracy(bdLocation.getRadius())
                .direction(bdLocation.getDirection())
                .latitude(bdLocation.getLatitude())
                .longitude(bdLocation.getLongitude())
                .build();
        mBaiduMap.setMyLocationData(locData);
    }

    /**
     * Maps the selected type label, not its index, to the area type, so renaming a label in
     * onCreate changes what is sent.
     */
    private int getAreaType() {
        return CommonUtils.getAreaTypeFromName(typeSpinner.getSelectedItem().toString());
    }

    /**
     * Keeps only the low 16 bits: 0x12345 becomes 0x2345 (9029).
     */
    public int toUInt16(long value) {
        return (int) (value & 0xFFFFL);
    }

    /**
     * Fetches the most recent report for the current cid and area and shows its time, cell and
     * place. Off 5G, or with no village in mode 0 or no city in mode 1, it shows a hint and clears
     * last_area_code so a later call fetches again.
     */
    private void loadHistory() {
        int networkType = CommonUtils.getNetworkType(this, 0);
        if (networkType != 5 && networkType != 100) {
            historyCellIdTV.setText(R.string.hisotry_not5g);
            historyTimeTV.setText(R.string.hisotry_not5g);
            historyVillageTV.setText(R.string.hisotry_not5g);
            last_area_code = 0;
            return;
        }

        long areaCode = last_area_code;
        // Mode 0 keys the history on the village, mode 1 on the county, mode 2 on the city.
        if (mode == 0) {
            if (currVillage == null || currVillage.id == 0) {
                historyCellIdTV.setText(R.string.pls_choose_village);
                historyTimeTV.setText(R.string.pls_choose_village);
                historyVillageTV.setText(R.string.pls_choose_village);
                last_area_code = 0;
                return;
            }
            areaCode = currVillage.id;
        } else if (mode == 1) {
            // Mode 1 checks the city but keys the history on the county id.
            if (currCity == null || currCity.id == 0) {
                historyCellIdTV.setText(R.string.pls_choose_county);
                historyTimeTV.setText(R.string.pls_choose_county);
                historyVillageTV.setText(R.string.pls_choose_county);
                last_area_code = 0;
                return;
            }
            areaCode = currCounty.id;
        } else if (mode == 2) {
            areaCode = currCity.id;
        }

        // only reload when the cell or the selected area has changed since the line last showed
        // them (the states above and a successful submit clear last_area_code)
        if (last_cid != cid || last_area_code != areaCode) {
            last_cid = cid;
            last_area_code = areaCode;
        } else {
            return;
        }

        // The request sends recentOneHistory with count 1 and reads last_cid and last_area_code at
        // run time. A spinner shows until the reply.
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                JSONObject params = getBaseParams();
                try {
                    params.put("recentOneHistory", true);
                    params.put("count", 1);
                    params.put("cid", last_cid);
                    params.put("area", last_area_code);
                } catch (JSONException e) {
                }

                return HttpUtil.post("https://app.rural5g.example/api/nc5g/reportHistory", params.toString());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                historyLoadBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected void onPostExecute(String resultString) {
                super.onPostExecute(resultString);
                historyLoadBar.setVisibility(View.INVISIBLE);

                LogUtils.e(LOG_TAG, "History:" + resultString);
                JSONObject result = null;
                if (!TextUtils.isEmpty(resultString)) {
                    try {
                        result = new JSONObject(resultString);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                // Only the first list item is shown. The place name is the village in mode 0 and
                // the county in every other mode, with the remote label added when its btype is 1.
                if (result != null && result.optBoolean("success", false)) {
                    JSONArray list = result.optJSONArray("list");
                    if (list != null && list.length() > 0) {
                        JSONObject item = list.optJSONObject(0);
                        long reportTime = item.optLong("reportTime");

                        String timeStr = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(reportTime));
                        historyTimeTV.setText(timeStr);
                        long reportCid = 0;
                        try {
                            // A cid the server sends as a non-number is shown as the formatting of
                            // 0.
                            reportCid = Long.parseLong(item.optString("cid"));
                        } catch (Exception e) {
                        }
                        historyCellIdTV.setText(CommonUtils.getCidString(reportCid));
                        String str = mode == 0 ? currVillage.name : currCounty.name;
                        if (item.optInt("btype", 0) == 1) {
                            str += " (拉远模式)";
                        }
                        historyVillageTV.setText(str);
                    } else {
                        historyCellIdTV.setText(R.string.hisotry_none);
                        historyTimeTV.setText(R.string.hisotry_none);
                        historyVillageTV.setText(R.string.hisotry_none);
                    }
                } else {
                    historyCellIdTV.setText(R.string.hisotry_failed);
                    historyTimeTV.setText(R.string.hisotry_failed);
                    historyVillageTV.setText(R.string.hisotry_failed);
                }
            }
        }.execute();
    }

    /**
     * Confirmation dialog for entering remote mode; on OK it sets remoteMode and calls
     * updateRemoteMode on the activity, if the WeakReference still holds it.
     */
    public static class EnableRemoteDialogFragment extends DialogFragment {
        WeakReference<MainActivity> actRef;

        public EnableRemoteDialogFragment(MainActivity act) {
            actRef = new WeakReference<MainActivity>(act);
        }

        /**
         * The framework re-creates fragments through a public no-argument constructor, so one must
         * exist alongside the one that takes the activity.
         */
        public EnableRemoteDialogFragment() {
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("开启拉远方式提示");
            builder.setView(R.layout.dialog_enable_remote);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The activity may already be collected when OK is tapped; then nothing
                    // changes.
                    MainActivity act = actRef.get();
                    if (act != null) {
                        act.remoteMode = true;
                        act.updateRemoteMode();
                    }
                }
            });
            builder.setNegativeButton("取消", null);
            return builder.create();
        }
    }
}
