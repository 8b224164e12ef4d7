/*
 * Robolectric tests of MainActivity's photo capture, speed-test hand-off and report submission
 * against a local AppServer, with native graphics so that photos are real JPEG files.
 * installCamera runs before each test so the capture intent resolves to an app. readyToSubmit sets
 * up everything submit checks, in order: village, place type, GPS fix, photo and speed result.
 * dialogAfterClick is the common probe: it clears the dialog record, clicks, waits for an
 * AlertDialog, returns its message and confirms it. Each call therefore sees only the dialog its
 * own click produced, and the tests check the order of the checks by meeting one condition at a
 * time.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.lantavex.bu4g.speedtest.SpeedTestActivity;
import cn.lantavex.bu4g.utils.PrefSettings;

import com.squareup.picasso.PicassoProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSubscriptionManager;
import org.robolectric.shadows.ShadowToast;


/**
 * The main screen's photo, speed-test launch and submit, against the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainSubmitTest extends SignedInTest {
    private MainActivity activity;

    /**
     * Without a resolver for ACTION_IMAGE_CAPTURE the photo button would find no camera app.
     * Setting up PicassoProvider lets the Picasso image library initialise in the test process.
     */
    @Before
    public void installCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "CameraActivity";
        shadowOf(TestSupport.app().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    private void start() {
        activity = open(MainActivity.class, null);
        // More than one village entry means the area lists have loaded, the first entry being the
        // empty choice.
        TestSupport.waitFor("villages", () -> ((Spinner) activity.findViewById(R.id.spinner_village)).getCount() > 1);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void select(int spinnerId, int position) {
        ((Spinner) activity.findViewById(spinnerId)).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Resetting the dialog record first stops a dialog left from an earlier click from passing the
     * wait. The confirm click and idle let its handler run before the next step.
     */
    private String dialogAfterClick(int buttonId) {
        ShadowDialog.reset();
        activity.findViewById(buttonId).performClick();
        TestSupport.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return message;
    }

    /**
     * The camera app writes a 4400x3000 photo turned by EXIF (rotate 90) into the offered file.
     */
    private Intent takePhoto() throws Exception {
        // The photo button starts a capture for result whose EXTRA_OUTPUT is a FileProvider URI.
        // Its last path segment names the file in the app's external pictures directory.
        activity.findViewById(R.id.pic_button).performClick();
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("cn.lantavex.bu4g.fileprovider", output.getAuthority());
        File photo = new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        // The EXIF orientation is written after the JPEG is compressed, because compress writes no
        // EXIF tags.
        Bitmap bitmap = Bitmap.createBitmap(4400, 3000, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // RESULT_OK with no data tells the activity that the file at the offered URI is ready.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        return request.intent;
    }

    /**
     * The speed test screen hands back its result as SpeedTestActivity does.
     */
    private void speedTest() throws Exception {
        activity.findViewById(R.id.speed_test_btn).performClick();
        // The launch must go to SpeedTestActivity and carry the saved level-2 id as "area".
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(SpeedTestActivity.class.getName(), request.getComponent().getClassName());
        assertEquals(String.valueOf(PrefSettings.getLevelId(activity, 2)), request.getStringExtra("area"));
        // The static fields are filled as SpeedTestActivity leaves them. Setting the test time to
        // now keeps the photo and submit time windows open.
        SpeedTestActivity.SpeedTestTime = System.currentTimeMillis();
        SpeedTestActivity.SpeedTable = new JSONArray(Arrays.asList(10000000L, 12500000L));
        SpeedTestActivity.DestURL = server.baseUrl() + "/speedtest/file/1";
        SpeedTestActivity.DestIP = "127.0.0.1";
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("donwloadSpeed", "85.30Mbps").putExtra("uploadSpeed", "30.10Mbps").putExtra("rtt", "12.00ms"));
    }

    /**
     * The GPS fix comes before the photo because the photo button refuses to work without a
     * position.
     */
    private void readyToSubmit() throws Exception {
        select(R.id.spinner_village, 1);
        select(R.id.spinner_type, 1);
        TestSupport.gpsFix(22.8170, 108.3665);
        takePhoto();
        speedTest();
    }

    /**
     * On a main screen whose place has no report yet: the first place type, a speed test here and
     * a successful submit without a photo.
     */
    private void submitFirstReport(double latitude, double longitude) throws Exception {
        // Waiting for the empty latest-report line makes sure the lookup for this place has
        // finished before anything is submitted.
        TestSupport.waitFor("latest report", () -> text(R.id.history_time).equals(activity.getString(R.string.hisotry_none)));
        select(R.id.spinner_type, 1);
        TestSupport.gpsFix(latitude, longitude);
        speedTest();
        assertEquals("点亮/擦亮信息提交成功", dialogAfterClick(R.id.commit));
    }

    @Test
    public void photoIsScaledRotatedAndShownLarge() throws Exception {
        start();
        select(R.id.spinner_village, 1);
        select(R.id.spinner_type, 1);
        TestSupport.gpsFix(22.8170, 108.3665);
        takePhoto();
        Bitmap thumb = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.pic)).getDrawable()).getBitmap();
        // The 4400x3000 photo turned by 90 degrees is 3000x4400. Scaled to a height of 2000, its
        // width is 3000*2000/4400 = 1363.6, which is kept as 1363.
        assertEquals(1363, thumb.getWidth());
        assertEquals(2000, thumb.getHeight());
        assertEquals("重新拍摄照片", text(R.id.pic_button));

        // Tapping the thumbnail opens the large view with a caption giving the address and place
        // type, and back closes it. The sample link opens the same view with an empty caption.
        activity.findViewById(R.id.pic).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.picture_container).getVisibility());
        assertTrue(text(R.id.picture_text).contains("地址: 广西壮族自治区南宁市兴宁区五塘镇五塘村\n地点: 基站"));
        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.picture_container).getVisibility());

        TextView sample = activity.findViewById(R.id.pic_sample);
        ((Spanned) sample.getText()).getSpans(0, 1, ClickableSpan.class)[0].onClick(sample);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.picture_container).getVisibility());
        assertEquals("", text(R.id.picture_text));
    }

    @Test
    public void photoChecksInOrder() throws Exception {
        start();
        // A denied camera permission gives a toast and a permission request with code 4100 instead
        // of a dialog. grantAll restores all permissions for the remaining checks.
        shadowOf(TestSupport.app()).denyPermissions(Manifest.permission.CAMERA);
        ShadowToast.reset();
        activity.findViewById(R.id.pic_button).performClick();
        assertEquals("没有拍照权限", ShadowToast.getTextOfLatestToast());
        assertEquals(4100, shadowOf(activity).getLastRequestedPermission().requestCode);
        TestSupport.grantAll();

        ConnectivityManager connectivity = TestSupport.app().getSystemService(ConnectivityManager.class);
        NetworkInfo mobile = connectivity.getActiveNetworkInfo();
        // An active Wi-Fi connection blocks the photo. The saved mobile network info is put back
        // afterwards.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        assertEquals("请先关闭Wifi连接, 使用5G移动网络", dialogAfterClick(R.id.pic_button));
        shadowOf(connectivity).setActiveNetworkInfo(mobile);

        // -1 is Android's invalid subscription id, so no default data SIM is found; setting 1
        // restores one.
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(-1);
        assertEquals("未检测到可用的主卡, 请将测试SIM卡设为默认数据卡", dialogAfterClick(R.id.pic_button));
        ShadowSubscriptionManager.setDefaultDataSubscriptionId(1);

        // After the network and SIM checks, the photo button asks for a village, then a GPS fix,
        // then a place type, in that order.
        assertEquals(activity.getString(R.string.pls_choose_village), dialogAfterClick(R.id.pic_button));
        select(R.id.spinner_village, 1);
        assertEquals(activity.getString(R.string.pls_wait_gps), dialogAfterClick(R.id.pic_button));
        TestSupport.gpsFix(22.8170, 108.3665);
        assertEquals("请先选择测试地点", dialogAfterClick(R.id.pic_button));
    }

    @Test
    public void submitChecksInOrder() throws Exception {
        start();
        // With no GPS fix, submit first asks for a position.
        assertEquals(activity.getString(R.string.pls_wait_gps), dialogAfterClick(R.id.commit));
        // 室分站 needs no position but a positive RRU count
        activity.findViewById(R.id.change_mode_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 7, 7);
        // The RRU field starts at 0, so this mode fails until a positive count is entered.
        assertEquals("RRU/pRRU值必须为正整数", dialogAfterClick(R.id.commit));
        ((TextView) activity.findViewById(R.id.e_rru)).setText("3");
        assertEquals("请先选择测试地点", dialogAfterClick(R.id.commit));
        select(R.id.spinner_type, 1);
        assertEquals("还没有进行测速", dialogAfterClick(R.id.commit));

        // the SIM stays known through the service state while the network operator is missing
        ServiceState state = new ServiceState();
        // The operator stays known through the service state while getNetworkOperator is empty,
        // which must produce the cell-information failure.
        state.setOperatorName("中国移动", "CMCC", "46000");
        TestSupport.telephony().setServiceState(state);
        TestSupport.telephony().setNetworkOperator("");
        assertEquals("无法获取当前基站信息，请查看APP权限或更换手机使用", dialogAfterClick(R.id.commit));
        // 120 given to TestSupport.phone yields an RSRP outside the allowed range of -110 to -35.
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_NR, 120);
        assertEquals("RSRP不符合提交要求:[-35, -110]", dialogAfterClick(R.id.commit));
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_LTE, -90);
        assertEquals("只能在5G-SA网络模式下测速和提交结果", dialogAfterClick(R.id.commit));
        // An empty cell list gives the unsupported-phone message.
        TestSupport.telephony().setAllCellInfo(Arrays.asList());
        assertEquals("当前手机不支持采集LTE/5G基站ID，无法提交", dialogAfterClick(R.id.commit));
    }

    @Test
    public void submitTimeRules() throws Exception {
        start();
        select(R.id.spinner_village, 1);
        select(R.id.spinner_type, 1);
        TestSupport.gpsFix(22.8170, 108.3665);
        speedTest();
        assertEquals("还没有进行拍照", dialogAfterClick(R.id.commit));
        takePhoto();
        // Moving the speed test 11 minutes earlier puts more than ten minutes between it and the
        // photo.
        activity.SpeedTestTime -= 11 * 60 * 1000;
        assertEquals("拍照及测速需间隔小于10分钟", dialogAfterClick(R.id.commit));
        // Setting both six minutes back keeps them close together but outside the five-minute
        // submit window. That check also resets the speed result text and takePicTime to 0.
        activity.SpeedTestTime = activity.takePicTime = System.currentTimeMillis() - 6 * 60 * 1000;
        assertEquals("需要在拍照测速完成后五分钟内提交信息, 请重新开始", dialogAfterClick(R.id.commit));
        assertEquals("未测速", text(R.id.speed_result));
        assertEquals(0, activity.takePicTime);
    }

    @Test
    public void submitStoresTheReportAndASecondResultAsksForTheFinalOne() throws Exception {
        start();
        // A successful submit clears the speed result and the photo and turns remote mode off, as
        // the plain title shows. So remoteMode is set again before each round.
        activity.remoteMode = true;
        readyToSubmit();
        assertEquals("85.30Mbps", text(R.id.speed_result));
        assertEquals("点亮/擦亮信息提交成功", dialogAfterClick(R.id.commit));
        assertEquals("未测速", text(R.id.speed_result));
        assertNull(((ImageView) activity.findViewById(R.id.pic)).getDrawable());
        assertEquals("5G乡村", activity.getSupportActionBar().getTitle().toString());

        // Fetches the report list with the current key. The newest entry must hold the village's
        // area id, the NR cell id, place type 1 and an image URL on the local server.
        JSONObject history = new JSONObject(cn.lantavex.bu4g.utils.HttpUtil.post(
                "https://app.rural5g.example/api/nc5g/reportHistory",
                new JSONObject().put("key", PrefSettings.getKey(activity)).toString()));
        JSONObject report = history.getJSONArray("list").getJSONObject(0);
        assertEquals("450102101201", report.getString("area"));
        assertEquals(String.valueOf(TestSupport.NR_NCI), report.getString("cid"));
        assertEquals(1, report.getInt("btype"));
        assertTrue(report.getString("imageUrl").startsWith(server.baseUrl() + "/images/"));

        // choosing the village again, the latest-report line of the cell and village shows it
        select(R.id.spinner_village, 1);
        TestSupport.waitFor("latest report", () -> text(R.id.history_village).equals("五塘村 (拉远模式)"));
        assertEquals("1220703-635", text(R.id.history_cellid));
        assertTrue(text(R.id.history_time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));

        activity.remoteMode = true;
        readyToSubmit();
        // A second report for the same place still succeeds but asks for the final result. It
        // opens HistoryActivity with the area, area type 1, cell id and place type.
        assertTrue(dialogAfterClick(R.id.commit).startsWith("本次测试结果提交成功。该地点存在多条测试结果"));
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals("450102101201", pick.getStringExtra("area"));
        assertEquals(1, pick.getIntExtra("areaType", 0));
        assertEquals(String.valueOf(TestSupport.NR_NCI), pick.getStringExtra("cid"));
        assertEquals(1, pick.getIntExtra("btype", 0));

        // a screen closed before the answer shows no dialog
        activity.remoteMode = true;
        readyToSubmit();
        // Background work is held so that closeThenAnswer closes the screen before the submit
        // answers; no alert may then appear.
        List<Runnable> background = TestSupport.holdBackgroundWork();
        ShadowDialog.reset();
        activity.findViewById(R.id.commit).performClick();
        TestSupport.closeThenAnswer(controller, background);
        controller = null;
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void submitFailures() throws Exception {
        start();
        readyToSubmit();
        // With the IMEI cleared, submitting fails with error 4005.
        TestSupport.telephony().setImei(null);
        assertEquals("点亮/擦亮信息提交失败，错误4005。APP不支持该款手机，建议更换其它型号手机使用。",
                dialogAfterClick(R.id.commit));

        readyToSubmit();
        // With the server stopped, the image upload fails, and its message is the one shown.
        server.stop();
        assertEquals("上传图片失败, 请重试", dialogAfterClick(R.id.commit));
    }

    @Test
    public void islandUserRegistersAndSeesTheSubmittedReport() throws Exception {
        // Registers in the second mode with a GPS fix near 30°N 122°E, reading the SMS code back
        // from the server by phone number.
        String mobile = "13900139000";
        RegisterActivity register = open(RegisterActivity.class, null);
        TestSupport.waitFor("regions", () -> ((Spinner) register.findViewById(R.id.spinner_county)).getCount() > 0);
        register.findViewById(R.id.radio_mode2).performClick();
        TestSupport.gpsFix(30.0160, 122.1070);
        ((EditText) register.findViewById(R.id.edit_phone)).setText(mobile);
        ((CheckBox) register.findViewById(R.id.cb_privacy)).setChecked(true);
        register.findViewById(R.id.code_btn).performClick();
        TestSupport.waitFor("code", () -> server.lastCode(mobile) != null);
        ((EditText) register.findViewById(R.id.edit_code)).setText(server.lastCode(mobile));
        register.findViewById(R.id.register_btn).performClick();
        TestSupport.waitFor("login", register::isFinishing);
        // The registration screen is closed, and the main screen is opened with the intent that
        // registration started.
        controller.pause().stop().destroy();

        activity = open(MainActivity.class, shadowOf(register).getNextStartedActivity());
        assertEquals("海岛模式", activity.getSupportActionBar().getTitle().toString());
        submitFirstReport(30.0160, 122.1070);
        // the stand-in stored the city as the area, and the line keyed on the city shows the report
        TestSupport.waitFor("latest report", () -> text(R.id.history_cellid).equals("1220703-635"));
    }

    @Test
    public void borderModeSubmitShowsTheLatestReportThenTheServersMessages() throws Exception {
        // Inserts a county through the app's content provider, then saves mode 1 with level ids
        // 4506 and 450681, so the border-mode screen starts on that county. The latest-report line
        // is then keyed on the county name.
        ContentValues county = new ContentValues();
        county.put("_id", 450681L);
        county.put("name", "东兴市");
        activity = null;
        TestSupport.app().getContentResolver().insert(Uri.parse("content://cn.lantavex.nc5g.db/county1"), county);
        PrefSettings.saveMode(TestSupport.app(), 1);
        PrefSettings.saveLevelId(TestSupport.app(), 2, 4506);
        PrefSettings.saveLevelId(TestSupport.app(), 3, 450681);
        activity = open(MainActivity.class, null);
        submitFirstReport(21.5470, 107.9720);
        TestSupport.waitFor("latest report", () -> text(R.id.history_village).equals("东兴市"));

        // A key the server does not know makes submit answer with the login-expired message.
        activity.key = "0123456789abcdef";
        select(R.id.spinner_type, 1);
        speedTest();
        assertEquals("登录已过期，请重新登录", dialogAfterClick(R.id.commit));

        // With the server stopped after the speed test, the failure message has nothing after its
        // colon.
        speedTest();
        server.stop();
        assertEquals("点亮/擦亮信息提交失败, 请稍后重试: ", dialogAfterClick(R.id.commit));
    }
}
