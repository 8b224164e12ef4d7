/*
 * Robolectric tests for the registration screen, run against a local AppServer. Each test gets a
 * fresh server, a fake NR phone and reset statics in setUp, and tearDown undoes them. The tests
 * check several things: that the region lists download into the app's content provider and that
 * the spinners follow the mode radio buttons; that the checks made before a verification code is
 * requested hold; that login stores the key and service area and then opens MainActivity; and that
 * the menu works. start() must run before any helper that reads activity.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.lantavex.bu4g.utils.PrefSettings;

import com.baidu.location.BDLocation;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {
    /**
     * Started anew for each test; tests read the code it issued through lastCode.
     */
    private AppServer server;
    /**
     * Stays null when a test builds and closes its own controller, so tearDown skips the lifecycle
     * calls.
     */
    private ActivityController<RegisterActivity> controller;
    private RegisterActivity activity;

    @Before
    public void setUp() throws Exception {
        // Resetting first keeps static locations and server properties from an earlier test class
        // out of this one.
        TestSupport.resetStatics();
        server = TestSupport.startServer();
        // Registers the phone on an NR cell; phone() negates the value, so the cell's SS-RSRP is
        // -85.
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_NR, 85);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Runs the screen down its lifecycle in Android's order while its server is still up.
            controller.pause().stop().destroy();
        }
        server.stop();
        // Clears the system properties again, so the stopped server's address does not reach the
        // next test.
        TestSupport.resetStatics();
    }

    private void start() {
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        activity = controller.get();
        // The region lists arrive from background work, so waitFor pumps the main looper until the
        // county spinner has items.
        TestSupport.waitFor("regions", () -> spinner(R.id.spinner_county).getCount() > 0);
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    private void selectGuangxi() {
        // In the mode-0 province list checked below, position 1 is 广西壮族自治区.
        select(R.id.spinner_province, 1);
    }

    private int rows(String table) {
        try (Cursor cursor = activity.getContentResolver().query(
                Uri.parse("content://cn.lantavex.nc5g.db/" + table), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    private void fill(String phone, String code, boolean privacy) {
        ((EditText) activity.findViewById(R.id.edit_phone)).setText(phone);
        ((EditText) activity.findViewById(R.id.edit_code)).setText(code);
        ((CheckBox) activity.findViewById(R.id.cb_privacy)).setChecked(privacy);
    }

    private String clickForToast(int buttonId) {
        // Resetting first makes a toast from an earlier click impossible to return; the result is
        // null when the click shows none.
        ShadowToast.reset();
        activity.findViewById(buttonId).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void regionListsFillTheProviderAndFollowTheMode() {
        start();
        // These are the row counts the server supplies for the tables that back the different
        // modes.
        assertEquals(4, rows("province"));
        assertEquals(6, rows("county1"));
        assertEquals(3, rows("city2"));
        assertEquals(List.of("浙江省", "广西壮族自治区", "海南省", "云南省"),
                TestSupport.items(spinner(R.id.spinner_province)));
        selectGuangxi();
        assertEquals(List.of("南宁市", "桂林市"), TestSupport.items(spinner(R.id.spinner_city)));
        assertEquals(List.of("兴宁区", "隆安县"), TestSupport.items(spinner(R.id.spinner_county)));

        // Mode 1 keeps the province but swaps in its own city and county lists.
        activity.findViewById(R.id.radio_mode1).performClick();
        assertEquals(List.of("防城港市", "崇左市"), TestSupport.items(spinner(R.id.spinner_city)));
        assertEquals(List.of("东兴市"), TestSupport.items(spinner(R.id.spinner_county)));

        // Mode 2 narrows the provinces to two and hides the county spinner altogether.
        activity.findViewById(R.id.radio_mode2).performClick();
        assertEquals(List.of("浙江省", "海南省"), TestSupport.items(spinner(R.id.spinner_province)));
        assertEquals(List.of("舟山市"), TestSupport.items(spinner(R.id.spinner_city)));
        assertEquals(View.GONE, spinner(R.id.spinner_county).getVisibility());
    }

    @Test
    public void failedDownloadShowsMessageAndCloses() {
        // The server is stopped before the screen opens, so the region download fails.
        server.stop();
        controller = Robolectric.buildActivity(RegisterActivity.class).setup();
        activity = controller.get();
        TestSupport.waitFor("dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("下载资料失败，请检查网络连接后再次打开软件重试",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The positive button closes the screen; finishing may be posted, so the test waits for
        // it.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("closing", activity::isFinishing);
    }

    @Test
    public void aScreenLeftDuringAFailedDownloadShowsNothing() {
        server.stop();
        // The screen's background work is held, the screen is closed, and only then is the work
        // let fail. No error dialog may appear for a screen that is gone.
        List<Runnable> background = TestSupport.holdBackgroundWork();
        TestSupport.closeThenAnswer(Robolectric.buildActivity(RegisterActivity.class).setup(), background);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    private void select(int spinnerId, int position) {
        spinner(spinnerId).setSelection(position);
        // Selection callbacks are posted to the main looper, so it is idled before anything is
        // asserted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void switchMode(int radioId) {
        activity.findViewById(radioId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theChosenPlaceStaysChosenAcrossModeChanges() {
        start();
        select(R.id.spinner_province, 2);  // 海南省
        // City 1 and county 1 under 海南省 are the place checked after the switches: 三沙市, and then
        // 南沙区 within it.
        select(R.id.spinner_city, 1);
        select(R.id.spinner_county, 1);
        switchMode(R.id.radio_mode2);
        assertEquals("三沙市", spinner(R.id.spinner_city).getSelectedItem().toString());
        // The activity's currCity field must track the spinner, not only the visible selection.
        assertEquals("三沙市", activity.currCity.name);
        switchMode(R.id.radio_mode0);
        assertEquals("南沙区", spinner(R.id.spinner_county).getSelectedItem().toString());
        assertEquals("南沙区", activity.currCounty.name);
    }

    @Test
    public void verificationCodeChecksAndServerAnswer() {
        start();
        Context context = activity;
        // Ten digits fail the mobile check before any other rule is applied.
        fill("1380013800", "", true);
        assertEquals(context.getString(R.string.hint_mobile), clickForToast(R.id.code_btn));
        fill(TestSupport.MOBILE, "", false);
        assertEquals(context.getString(R.string.hint_privacy), clickForToast(R.id.code_btn));
        fill(TestSupport.MOBILE, "", true);
        // With a valid number and consent but no position yet, the request waits for GPS.
        assertEquals(context.getString(R.string.pls_wait_gps), clickForToast(R.id.code_btn));

        TestSupport.gpsFix(22.8170, 108.3665);
        // A fix is present but the IMEI is null, so the request stops locally and the server never
        // issues a code.
        TestSupport.telephony().setImei(null);
        assertEquals(context.getString(R.string.no_imei_permission), clickForToast(R.id.code_btn));
        assertNull(server.lastCode(TestSupport.MOBILE));

        TestSupport.telephony().setImei("860000000000001");
        activity.findViewById(R.id.code_btn).performClick();
        TestSupport.waitFor("code", () -> server.lastCode(TestSupport.MOBILE) != null);
        // A second request right after the first gets the server's rate-limit answer, shown as a
        // toast.
        assertEquals("请求过于频繁", clickForToast(R.id.code_btn));
    }

    @Test
    public void loginStoresTheKeyAndOpensMainScreen() {
        start();
        selectGuangxi();
        TestSupport.gpsFix(22.8170, 108.3665);
        fill(TestSupport.MOBILE, "", true);
        activity.findViewById(R.id.code_btn).performClick();
        TestSupport.waitFor("code", () -> server.lastCode(TestSupport.MOBILE) != null);

        fill(TestSupport.MOBILE, "123", true);
        // A three-digit code is refused locally; "0000" reaches the server and is refused there.
        assertEquals("请检查验证码", clickForToast(R.id.register_btn));
        fill(TestSupport.MOBILE, "0000", true);
        activity.findViewById(R.id.register_btn).performClick();
        TestSupport.waitFor("refusal", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // Only the code the server actually issued logs in.
        fill(TestSupport.MOBILE, server.lastCode(TestSupport.MOBILE), true);
        activity.findViewById(R.id.register_btn).performClick();
        TestSupport.waitFor("main screen", () -> activity.isFinishing());
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(PrefSettings.getKey(activity));
        assertTrue(PrefSettings.getExpiredTime(activity) > System.currentTimeMillis());
        assertEquals(TestSupport.MOBILE, PrefSettings.getMobile(activity));
        // The stored area matches the Guangxi selection: level 1 is 45, level 2 is 南宁市, and level
        // 3 is 450102, the first county listed.
        assertEquals(0, PrefSettings.getMode(activity));
        assertEquals(45, PrefSettings.getLevelId(activity, 1));
        assertEquals("南宁市", PrefSettings.getLevelName(activity, 2));
        assertEquals(450102, PrefSettings.getLevelId(activity, 3));
    }

    @Test
    public void positionRulesBeforeLogin() {
        start();
        fill(TestSupport.MOBILE, "", true);
        // no fix and no map location: every try waits
        for (int i = 0; i < 3; i++) {
            // With no fix and no map location, each of the three tries gives the same wait
            // message.
            assertEquals(activity.getString(R.string.pls_wait_gps), clickForToast(R.id.code_btn));
        }
        // after two tries the map SDK's location is enough
        BaseActivity.bdLocation = new BDLocation(22.8232, 108.3780, 30, 0);
        activity.findViewById(R.id.code_btn).performClick();
        TestSupport.waitFor("code", () -> server.lastCode(TestSupport.MOBILE) != null);
        fill(TestSupport.MOBILE, server.lastCode(TestSupport.MOBILE), true);
        activity.findViewById(R.id.register_btn).performClick();
        TestSupport.waitFor("login", () -> activity.isFinishing());
    }

    @Test
    public void refusedLocationPermissionRegistersWithoutPosition() {
        start();
        // With the permission marked as ignored, the code request goes ahead with no position at
        // all.
        activity.ignoreGPSPermission = true;
        fill(TestSupport.MOBILE, "", true);
        activity.findViewById(R.id.code_btn).performClick();
        TestSupport.waitFor("code", () -> server.lastCode(TestSupport.MOBILE) != null);
    }

    @Test
    public void menuOpensHelpAndManual() {
        start();
        // The about item opens HelpActivity; the manual item opens an ACTION_VIEW intent on the
        // manual's URL.
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals(HelpActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.download_manual);
        Intent manual = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, manual.getAction());
        assertEquals("https://files.vendor.example/nc5g_manual.pdf", manual.getDataString());
    }
}
