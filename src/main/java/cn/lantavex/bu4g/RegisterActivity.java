/*
 * Runs a registration and login screen where the user picks a region from linked province, city
 * and county spinners, enters an 11-digit mobile number and a texted code, and posts them to a
 * server. onCreate downloads the region lists over HTTP, rewrites the content-provider tables with
 * them, then calls loadProvince. Each load picks a row and calls onItemSelected directly, so
 * loading a province loads its cities, and loading a city loads its counties, with the current
 * choice kept in currProvince, currCity and currCounty. The radio group decides which tables are
 * read and whether the county level is used. requestCode and startRegister both pass through
 * checkRegister, which shares retryTimes and the inherited location fields; a successful login
 * saves the session and region to preferences and opens MainActivity.
 */
package cn.lantavex.bu4g;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.Gps;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.LogUtils;
import cn.lantavex.bu4g.utils.PositionUtil;
import cn.lantavex.bu4g.utils.PrefSettings;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, RadioGroup.OnCheckedChangeListener
{
    EditText            phoneEdit;
    EditText            codeEdit;
    Button              registerButton, codeButton;
    Spinner             provinceSpinner;
    Spinner             citySpinner;
    Spinner             countySpinner;
    RadioGroup          modeGroup;
    ArrayAdapter<LocationItem> provinceAdapter;
    ArrayAdapter<LocationItem> cityAdapter;
    ArrayAdapter<LocationItem> countyAdapter;
    /**
     * The code request and the login both stay blocked until this agreement box is ticked.
     */
    CheckBox            privacyCB;
    TextView            privacyTV;
    /**
     * These hold the rows now chosen in each spinner. They start from the saved preferences so
     * that the last region used can be found again by id once the lists load.
     */
    LocationItem        currProvince, currCity, currCounty;
    /**
     * Counts the attempts that checkRegister blocked while waiting for a location fix. From the
     * third attempt on, a fallback location lets the request pass.
     */
    int                 retryTimes = 0;

    /**
     * Holds the wall-clock time of the last code request, in milliseconds. Zero means no code was
     * requested yet, so the 60 s guard in requestCode passes on the first tap.
     */
    long                lastSendCodeTime = 0;
    // Counts down the resend interval on the code button once per second
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Whole seconds since the last request. For example, 23 500 ms elapsed gives 23, so
            // the button shows "37s", and the next message comes one second later.
            long deltaTime = (System.currentTimeMillis() - lastSendCodeTime) / 1000;
            if(deltaTime < 60) {
                codeButton.setText(String.valueOf(60 - deltaTime) + "s");
                mHandler.sendEmptyMessageDelayed(0,1000);
            } else {
                // Once 60 s have passed, the label goes back to the normal text and no further
                // message is posted, which stops the loop.
                codeButton.setText("获取验证码");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);

        phoneEdit = findViewById(R.id.edit_phone);
        codeEdit  = findViewById(R.id.edit_code);
        provinceSpinner = findViewById(R.id.spinner_province);
        citySpinner     = findViewById(R.id.spinner_city);
        countySpinner   = findViewById(R.id.spinner_county);
        modeGroup       = findViewById(R.id.radio_mode_group);
        privacyCB       = findViewById(R.id.cb_privacy);
        privacyTV       = findViewById(R.id.tv_privacy);


        // Starts the app-level setup that depends on permissions before the rest of the screen is
        // built.
        App.getInstance().initWithPermission();

        SpannableString ss = new SpannableString("已阅读和同意《隐私协议》");
        // Offsets 6 to 12 cover the last six characters of the label, which are the bracketed
        // agreement title. Only that part opens PrivacyActivity, and it is drawn in black rather
        // than in the default link colour.
        ss.setSpan(new ClickableSpan() {
                       @Override
                       public void onClick(View view) {
                           startActivity(new Intent(RegisterActivity.this, PrivacyActivity.class));
                       }

                       @Override
                       public void updateDrawState(TextPaint ds) {
                           super.updateDrawState(ds);
                           ds.setColor(Color.BLACK);
                       }
                   }, 6, 12,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        privacyTV.setText(ss);
        // Without LinkMovementMethod the TextView would not send taps to the ClickableSpan.
        privacyTV.setMovementMethod(LinkMovementMethod.getInstance());

        // The adapters start empty. They are filled only by the load methods, after the region
        // download has finished.
        provinceAdapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        cityAdapter     = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
        countyAdapter   = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);

        provinceSpinner.setOnItemSelectedListener(this);
        citySpinner.setOnItemSelectedListener(this);
        countySpinner.setOnItemSelectedListener(this);

        provinceSpinner.setAdapter(provinceAdapter);
        citySpinner.setAdapter(cityAdapter);
        countySpinner.setAdapter(countyAdapter);

        // The default mode is checked before the listener is attached, so updateUIByMode does not
        // run here. The first list load waits for downloadRegions, and the initial county
        // visibility comes from the layout.
        modeGroup.check(R.id.radio_mode0);
        modeGroup.setOnCheckedChangeListener(this);

        registerButton  = findViewById(R.id.register_btn);
        registerButton.setOnClickListener(this);
        codeButton      = findViewById(R.id.code_btn);
        codeButton.setOnClickListener(this);

        currProvince = new LocationItem();
        currCity = new LocationItem();
        currCounty = new LocationItem();
        // Levels 1, 2 and 3 are province, city and county, matching the save calls made after a
        // successful login.
        currProvince.id = PrefSettings.getLevelId(this, 1);
        currProvince.name = PrefSettings.getLevelName(this, 1);
        currCity.id = PrefSettings.getLevelId(this, 2);
        currCity.name = PrefSettings.getLevelName(this, 2);
        currCounty.id = PrefSettings.getLevelId(this, 3);
        currCounty.name = PrefSettings.getLevelName(this, 3);

        retryTimes = 0;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        downloadRegions();
    }

    /**
     * Fills the province spinner from the table for the current mode. It then starts the cascade
     * down to the city and county lists.
     */
    void loadProvince() {
        provinceAdapter.clear();

        // Mode 1 reads /province1, mode 2 reads /province2, and mode 0 or any other value reads
        // /province.
        int mode = getMode();
        String provinceUri = "/province";
        if(mode == 1) {
            provinceUri = "/province1";
        } else if(mode == 2) {
            provinceUri = "/province2";
        }

        // projection is inherited. The loop reads column 0 as the id and column 1 as the name.
        Cursor cursor = getContentResolver().query(Uri.parse("content://cn.lantavex.nc5g.db" + provinceUri),
                projection, null, null, null);
        if(cursor == null) {
            LogUtils.e("BaseActivity", "null province return");
            return;
        }
        // If no row matches the saved province id, the first row is chosen. If several rows match,
        // the last one wins.
        int selIndex = 0;
        if(cursor.moveToFirst())
        {
            int index = 0;
            do
            {
                LocationItem item = new LocationItem();
                item.id = cursor.getLong(0);
                item.name = cursor.getString(1);
                provinceAdapter.add(item);
                if(item.id == currProvince.id) {
                    selIndex = index;
                }
                index++;
            }while(cursor.moveToNext());
        }
        cursor.close();

        provinceSpinner.setSelection(selIndex);
        // onItemSelected is called directly so that the city list is rebuilt now rather than only
        // when the spinner later reports the selection.
        onItemSelected(provinceSpinner, null, selIndex, 0);
    }

    /**
     * Fills the city spinner with the children of currProvince for the current mode, then loads
     * counties for the chosen city.
     */
    void loadCity() {
        cityAdapter.clear();
        LogUtils.e("BaseActivity", "cityAdapter cleared");

        int mode = getMode();
        String cityUri = "/city";
        if(mode == 1) {
            cityUri = "/city1";
        } else if(mode == 2) {
            cityUri = "/city2";
        }

        // City ids are the province id followed by two more digits
        Cursor cursor = getContentResolver().query(
                Uri.parse("content://cn.lantavex.nc5g.db" + cityUri),
                projection, "_id>=? AND _id<?",
                new String[]{String.valueOf(currProvince.id * 100),
                        String.valueOf(currProvince.id * 100 + 100)}, null);
        if(cursor == null) {
            LogUtils.e("BaseActivity", "null city return");
            return;
        }
        // Zero is the fallback, so if the saved city is not among this province's cities, the
        // first city is chosen.
        int selIndex = 0;
        if(cursor.moveToFirst())
        {
            int index = 0;
            do
            {
                LocationItem item = new LocationItem();
                item.id = cursor.getLong(0);
                item.name = cursor.getString(1);
                cityAdapter.add(item);
                if(item.id == currCity.id) {
                    selIndex = index;
                }
                index++;
            }while(cursor.moveToNext());
        }
        cursor.close();

        citySpinner.setSelection(selIndex);
        LogUtils.e("BaseActivity", "city set selection:" + selIndex);
        onItemSelected(citySpinner, null, selIndex, 0);
    }

    /**
     * Fills the county spinner with the children of currCity and makes the chosen county the
     * current one. Only mode 1 has its own table; every other mode reads /county.
     */
    void loadCounty() {
        countyAdapter.clear();

        int mode = getMode();
        String countyUri = "/county";
        if(mode == 1) {
            countyUri = "/county1";
        }
        // For example, city 1101 selects county ids from 110100 to 110199.
        Cursor cursor = getContentResolver().query(
                Uri.parse("content://cn.lantavex.nc5g.db" + countyUri),
                projection, "_id>=? AND _id<?",
                new String[]{String.valueOf(currCity.id * 100),
                        String.valueOf(currCity.id * 100 + 100)}, null);
        // Unlike the other loaders, a null cursor returns here without logging and leaves the
        // county list empty.
        if(cursor == null) return;
        int selIndex = 0;
        if(cursor.moveToFirst())
        {
            int index = 0;
            do
            {
                LocationItem item = new LocationItem();
                item.id = cursor.getLong(0);
                item.name = cursor.getString(1);
                countyAdapter.add(item);
                if(item.id == currCounty.id) {
                    selIndex = index;
                }
                index++;
            }while(cursor.moveToNext());
        }
        cursor.close();

        countySpinner.setSelection(selIndex);
        onItemSelected(countySpinner, null, selIndex, 0);
    }

    /**
     * Both buttons lead to methods that first run checkRegister.
     */
    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.register_btn: {
                startRegister();
                break;
            }
            case R.id.code_btn: {
                requestCode();
                break;
            }
        }
    }

    /**
     * Stores the chosen item for the spinner that reported it and rebuilds the next level down. A
     * county choice ends the chain.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        try {
            if (parent == provinceSpinner)
            {
                // ArrayAdapter.getItem throws IndexOutOfBoundsException when the list is empty.
                // This happens when a load found no rows, and it is handled by the catch below.
                currProvince = provinceAdapter.getItem(position);
                loadCity();
            }
            else if (parent == citySpinner)
            {
                currCity = cityAdapter.getItem(position);
                loadCounty();
            }
            else if (parent == countySpinner)
            {
                currCounty = countyAdapter.getItem(position);
            }
        } catch (IndexOutOfBoundsException e) {
            // An empty region list is treated as broken data. The dialog tells the user to check
            // the network and reopen the app, and pressing OK closes this screen.
            LogUtils.e("BaseActivity", Log.getStackTraceString(e));
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("提示").setMessage("数据异常，请检查网络连接后再次打开软件重试；"
                    + "若重试无效, 请尝试卸载重装").setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
            builder.show();
        }
    }

    /**
     * Nothing needs to happen here, because the current items keep their last values.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Modes 0 and 1 show the county level and mode 2 hides it, matching the choice of srvarea in
     * startRegister. After that, the lists are reloaded for the new mode.
     */
    void updateUIByMode() {
        if(getMode() <= 1) {
            countySpinner.setVisibility(View.VISIBLE);
        } else {
            countySpinner.setVisibility(View.GONE);
        }

        loadProvince();
    }

    /**
     * Asks the server to send a code by text message to the entered number. Requests are limited
     * to one per 60 s.
     */
    void requestCode() {
        if(!checkRegister()) return;

        // For example, a second tap 45 000 ms after the first is refused here, and
        // lastSendCodeTime stays unchanged.
        if(System.currentTimeMillis() - lastSendCodeTime < 60 * 1000) {
            showTextToast("请求过于频繁");
            return;
        }

        final String mobile = phoneEdit.getText().toString().trim();
        final JSONObject jsonObject = getBaseParams();
        // getBaseParams and hasImei are inherited. If no IMEI is present, nothing is sent and no
        // countdown starts.
        if(!hasImei(jsonObject)) return;

        jsonAdd(jsonObject, "mobile", mobile);
        // The digest input is "BU", then the mobile number reversed, then "APP". For 13800001234,
        // the input is "BU43210000831APP".
        jsonAdd(jsonObject, "md5", CommonUtils.getMd5String("BU"+new StringBuilder(mobile).reverse().toString()+"APP"));

        // The timestamp is set before the request is sent, so a failed request still starts the 60
        // s lock. The message with zero delay starts the button countdown at once.
        lastSendCodeTime = System.currentTimeMillis();
        mHandler.sendEmptyMessageDelayed(0, 0);

        // The HTTP post runs in doInBackground off the main thread. onPreExecute and onPostExecute
        // run on the main thread around it, showing and then dismissing the progress dialog.
        new AsyncTask<Void, Void, String>(){

            ProgressFragment dialog = null;

            @Override
            protected String doInBackground(Void... params) {
                return HttpUtil.post("https://api.vendor.example/api/sendCode", jsonObject.toString());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(RegisterActivity.this, "正在请求验证码");
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                // The inherited destroyed flag stops any UI work once the activity has been torn
                // down before the response arrived.
                if(destroyed) return;

                dialog.dismissAllowingStateLoss();
                JSONObject json = null;
                if(!TextUtils.isEmpty(s)) {
                    try {
                        json = new JSONObject(s);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Any of these counts as a failure: an empty response, a body that is not JSON, or
                // a missing or false success flag. A non-empty msg from the server is shown;
                // otherwise a generic failure message appears. On success nothing is shown.
                if(json == null || json.optBoolean("success", false) == false) {
                    if(json != null && !TextUtils.isEmpty(json.optString("msg"))) {
                        showTextToast(json.optString("msg"));
                    } else {
                        showTextToast("请求验证码失败");
                    }
                }
            }
        }.execute();
    }

    /**
     * Shows a toast for the first check that fails and returns false. The checks are, in order:
     * the number is exactly 11 characters, the agreement is ticked, and a location is available.
     */
    boolean checkRegister() {
        String mobile = phoneEdit.getText().toString().trim();
        if(mobile.length() != 11) {
            showTextToast(R.string.hint_mobile);
            return false;
        }

        if(!privacyCB.isChecked()) {
            showTextToast(R.string.hint_privacy);
            return false;
        }

        // With no location, the check is blocked while fewer than two attempts have been blocked,
        // or while there is no fallback bdLocation at all. Trace: the first tap raises the count
        // to 1, the second to 2, and the third passes if bdLocation is set. ignoreGPSPermission
        // skips this wait entirely.
        if(location == null) {
            if(retryTimes < 2 || bdLocation == null) {
                if(!ignoreGPSPermission) {
                    retryTimes++;
                    Toast.makeText(this, R.string.pls_wait_gps, Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Maps the checked radio button to 0, 1 or 2. If nothing known is checked, the result falls
     * back to 0.
     */
    int getMode() {
        switch (modeGroup.getCheckedRadioButtonId()) {
            case R.id.radio_mode0: return 0;
            case R.id.radio_mode1: return 1;
            case R.id.radio_mode2: return 2;
        }
        return 0;
    }

    /**
     * Logs in with the mobile number and the code. On success it saves the session and the chosen
     * region and moves to MainActivity.
     */
    void startRegister() {
        if(!checkRegister()) return;

        final String mobile = phoneEdit.getText().toString().trim();
        final String code   = codeEdit.getText().toString().trim();
        // Only a code of at least four characters is sent. Longer codes are allowed here.
        if(code.length() < 4) {
            showTextToast("请检查验证码");
            return;
        }

        final JSONObject data = getBaseParams();
        if(!hasImei(data)) return;

        // This repeats the location rule from checkRegister. When the fallback applies, the bd09
        // coordinates of bdLocation are converted to WGS84 and sent with seven decimals.
        if(location == null) {
            if(retryTimes >= 2 && bdLocation != null) {
                Gps gps84 = PositionUtil.bd09_To_Gps84(bdLocation.getLatitude(),
                        bdLocation.getLongitude());
                jsonAdd(data, "longitude", String.format(Locale.getDefault(), "%.7f", gps84.getWgLon()));
                jsonAdd(data, "latitude", String.format(Locale.getDefault(), "%.7f", gps84.getWgLat()));
            } else {
                if(!ignoreGPSPermission) {
                    Toast.makeText(this, "请等待定位完成", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }
        jsonAdd(data, "mobile", mobile);
        jsonAdd(data, "code", code);
        // The mode tells the server which region scheme the srvarea id belongs to.
        jsonAdd(data, "network5G", true);

        int mode = getMode();
        jsonAdd(data, "mode", mode);
        // Modes 0 and 1 send the six-digit county id, and mode 2 sends the four-digit city id,
        // because mode 2 has no county level.
        if(mode <= 1) {
            jsonAdd(data, "srvarea", String.valueOf(currCounty.id));
        } else {
            jsonAdd(data, "srvarea", String.valueOf(currCity.id));
        }

        new AsyncTask<Void, Void, String>(){
            ProgressFragment dialog = null;
            @Override
            protected String doInBackground(Void... params) {
                return HttpUtil.post("https://api.vendor.example/api/login", data.toString());
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(RegisterActivity.this, "正在登录");
            }

            @Override
            protected void onPostExecute(String result) {
                super.onPostExecute(result);
                // A destroyed activity skips everything after this point, including saving the
                // session.
                if(destroyed) return;

                dialog.dismissAllowingStateLoss();

                JSONObject json = null;
                if(!TextUtils.isEmpty(result)) {
                    try {
                        json = new JSONObject(result);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                Context context = getApplicationContext();
                // Success needs a JSON body whose success field is true. The failure branch below
                // also covers an empty or unparseable response.
                if (json != null && json.optBoolean("success", false) == true)
                {
                    // The key and expiry time come from the server. The region ids and names, the
                    // number and the mode are saved so the next start of this screen can select
                    // them again.
                    PrefSettings.saveKey(context, json.optString("key"));
                    PrefSettings.saveExpiredTime(context, json.optLong("expireTime"));
                    PrefSettings.saveLevelId(context, 1, currProvince.id);
                    PrefSettings.saveLevelName(context, 1, currProvince.name);
                    PrefSettings.saveLevelId(context, 2, currCity.id);
                    PrefSettings.saveLevelName(context, 2, currCity.name);
                    PrefSettings.saveLevelId(context, 3, currCounty.id);
                    PrefSettings.saveLevelName(context, 3, currCounty.name);
                    PrefSettings.saveMobile(context, mobile);

                    PrefSettings.saveMode(context, getMode());

                    // Clearing this global flag lets the update check run again after the new
                    // login.
                    App.gCheckedUpdate = false;

                    startActivity(new Intent(RegisterActivity.this, MainActivity.class));
                    finish();
                } else {
                    String msg = (json != null ? json.optString("msg") : null);
                    if (TextUtils.isEmpty(msg)) {
                        showTextToast("注册/登录失败");
                    } else {
                        showTextToast(msg);
                    }
                }
            }
        }.execute();
    }

    /**
     * Downloads the mode 1 and mode 2 region lists and then the default list, replacing the
     * matching provider tables, and loads provinces once all three have been processed. The dialog
     * stays up while this runs.
     */
    void downloadRegions() {
        new AsyncTask<Void, Void, Integer>(){
            ProgressFragment dialog = null;
            @Override
            protected Integer doInBackground(Void... params) {
                // Each response is plain text with one region per line.
                String result = HttpUtil.post("https://api.vendor.example/api/nc5g/area/mode/query", "{\"mode\":1}");
                // An empty response ends the whole download with 0, so the later lists are not
                // fetched and the failure dialog is shown.
                if(TextUtils.isEmpty(result)) return 0;

                String [] lines = result.split("\n");
                LogUtils.d("Register", "Region mode 1 lines count:" + lines.length);
                ArrayList<ContentValues> v1s = new ArrayList<>();
                ArrayList<ContentValues> v2s = new ArrayList<>();
                ArrayList<ContentValues> v3s = new ArrayList<>();

                // Each line is "name<TAB>id"; the id length gives the level
                for(String ln : lines) {
                    String [] fields = ln.split("\t");
                    // Lines without exactly two tab-separated fields are skipped. A line whose id
                    // is not a number is dropped by the catch below.
                    if(fields.length != 2) continue;
                    ContentValues values = new ContentValues();
                    try {
                        values.put("name", fields[0].trim());
                        values.put("_id", Long.parseLong(fields[1].trim()));
                        // The id length sets the level. For example, "Name\t1101" is four digits
                        // long, so it goes to the city list, and an id of any other length is
                        // ignored.
                        switch (fields[1].trim().length()) {
                            case 2: {
                                v1s.add(values);
                                break;
                            }

                            case 4: {
                                v2s.add(values);
                                break;
                            }

                            case 6: {
                                v3s.add(values);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The tables are replaced only when all three levels have rows, so a partial list
                // leaves the old tables in place. The download still goes on to the next mode.
                if(v1s.size() > 0 && v2s.size() > 0 && v3s.size() > 0) {
                    deleteAllAndInsert(Uri.parse("content://cn.lantavex.nc5g.db/province1"), v1s);
                    deleteAllAndInsert(Uri.parse("content://cn.lantavex.nc5g.db/city1"), v2s);
                    deleteAllAndInsert(Uri.parse("content://cn.lantavex.nc5g.db/county1"), v3s);
                }

                result = HttpUtil.post("https://api.vendor.example/api/nc5g/area/mode/query", "{\"mode\":2}");
                if(TextUtils.isEmpty(result)) return 0;

                lines = result.split("\n");
                LogUtils.d("Register", "Region mode 2 lines count:" + lines.length);
                // The lists are reused for the next mode. v3s is not cleared here, and this pass
                // does not read it.
                v1s.clear();
                v2s.clear();

                for(String ln : lines) {
                    String [] fields = ln.split("\t");
                    if(fields.length != 2) continue;
                    ContentValues values = new ContentValues();
                    try {
                        values.put("name", fields[0].trim());
                        values.put("_id", Long.parseLong(fields[1].trim()));
                        switch (fields[1].trim().length()) {
                            case 2: {
                                v1s.add(values);
                                break;
                            }

                            case 4: {
                                v2s.add(values);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if(v1s.size() > 0 && v2s.size() > 0) {
                    deleteAllAndInsert(Uri.parse("content://cn.lantavex.nc5g.db/province2"), v1s);
                    deleteAllAndInsert(Uri.parse("content://cn.lantavex.nc5g.db/city2"), v2s);
                }

                // This pass fills the default tables, which mode 0 reads. Its result is the only
                // one counted in the value returned to onPostExecute.
                result = HttpUtil.post("http://legacy.vendor.example/busrv/village5g/village5gAction_downRegion.do", null);
                if(TextUtils.isEmpty(result)) return 0;


                lines = result.split("\n");
                LogUtils.d("Register", "Region lines count:" + lines.length);
                v1s.clear();
                v2s.clear();
                v3s.clear();

                for(String ln : lines) {
                    String [] fields = ln.split("\t");
                    if(fields.length != 2) continue;
                    ContentValues values = new ContentValues();
                    try {
                        values.put("name", fields[0].trim());
                        values.put("_id", Long.parseLong(fields[1].trim()));
                        switch (fields[1].trim().length()) {
                            case 2: {
                                v1s.add(values);
                                break;
                            }

                            case 4: {
                                v2s.add(values);
                                break;
                            }

                            case 6: {
                                v3s.add(values);
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The return value is the total number of rows inserted into the three tables. It
                // is 0 when any level is empty, which the main thread treats as a failure.
                if(v1s.size() > 0 && v2s.size() > 0 && v3s.size() > 0) {
                    int ret = deleteAllAndInsert(Uri.parse("content://cn.lantavex.nc5g.db/province"), v1s);
                    ret += deleteAllAndInsert(Uri.parse("content://cn.lantavex.nc5g.db/city"), v2s);
                    ret += deleteAllAndInsert(Uri.parse("content://cn.lantavex.nc5g.db/county"), v3s);
                    return ret;
                } else return  0;
            }

            // The old rows are removed before the new ones are added, so the ids from the server
            // do not collide with stale rows. The method returns the count that bulkInsert
            // reports.
            int deleteAllAndInsert(Uri tlb, ArrayList<ContentValues> vs) {
                ContentValues [] values = vs.toArray(new ContentValues[0]);
                ContentResolver resolver = getContentResolver();
                resolver.delete(tlb, null, null);
                return resolver.bulkInsert(tlb, values);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                dialog = ProgressFragment.show(RegisterActivity.this, "正在更新资料");
            }

            @Override
            protected void onPostExecute(Integer integer) {
                super.onPostExecute(integer);
                // Dismissing happens first and its exceptions are ignored, so a dialog that is
                // already gone does not stop the result handling.
                try {
                    dialog.dismissAllowingStateLoss();
                } catch(Exception e) {
                    // ignore
                }
                if(destroyed) return;
                // Zero means no default region data was stored, so the user is told to retry, and
                // pressing OK closes the screen. Otherwise provinces load and the spinner cascade
                // begins.
                if(integer == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RegisterActivity.this);
                    builder.setTitle("提示").setMessage("下载资料失败，请检查网络连接后再次打开软件重试")
                            .setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            finish();
                                        }
                                    });
                    builder.show();
                } else {
                    loadProvince();
                }
            }
        }.execute();
    }

    // menu related

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the register menu into the options menu. Returning true makes the menu show.
        MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.menu_register, menu);
        return true;
    }

    /**
     * "about" opens HelpActivity, and "download_manual" hands the manual's address to any app that
     * can view it. Returning true marks every item as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.about: {
                startActivity(new Intent(this, HelpActivity.class));
                break;
            }
            case R.id.download_manual: {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://files.vendor.example/nc5g_manual.pdf"));
                startActivity(intent);
                break;
            }
        }

        return true;
    }

    // override methods

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Any change of mode reloads every level from the tables for that mode.
        updateUIByMode();
    }
}
