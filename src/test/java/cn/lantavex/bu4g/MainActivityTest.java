/*
 * Robolectric tests of MainActivity in a signed-in app that talks to a local server. They cover
 * the key check and key refresh at start, the GPS and map position, the serving-cell panel, the
 * work-mode dialog, the cascading area spinners, the latest-report line, and the menu with its
 * remote and area mode switches. Each test opens the screen through start or startWithVillages,
 * which store the activity in a field that the text, spinner, select and nextStarted helpers read.
 * Calling a helper before start therefore fails. After each click the helpers idle the main
 * looper, so posted handlers have run before the assertions.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import cn.lantavex.bu4g.utils.Gps;
import cn.lantavex.bu4g.utils.PositionUtil;
import cn.lantavex.bu4g.utils.PrefSettings;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationData;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends SignedInTest {
    /**
     * Set by start and by the no-key test; every view helper reads from it.
     */
    private MainActivity activity;

    private MainActivity start() {
        activity = open(MainActivity.class, null);
        return activity;
    }

    /**
     * More than one village entry shows that the area lists have loaded, since the first entry is
     * always the empty choice.
     */
    private MainActivity startWithVillages() {
        start();
        TestSupport.waitFor("villages", () -> spinner(R.id.spinner_village).getCount() > 1);
        return activity;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Spinner spinner(int id) {
        return activity.findViewById(id);
    }

    /**
     * setSelection only posts the item-selected callback; idling delivers it, so cascaded spinner
     * updates are in place when this returns.
     */
    private void select(int spinnerId, int position) {
        spinner(spinnerId).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Waits until the latest dialog is an AlertDialog whose message view shows exactly this text,
     * so a dialog left from an earlier step does not match.
     */
    private AlertDialog latestAlert(String message) {
        TestSupport.waitFor(message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
                        .getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Builds the row view from the list's adapter and hands it to performItemClick, as a real tap
     * would hand it to the list's listener.
     */
    private void clickListItem(int position) {
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Gives the class name for an explicit intent and the data URI otherwise, so screen launches
     * and opened links compare as plain strings. Each call takes the next launch from
     * Robolectric's queue.
     */
    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString();
    }

    /**
     * Only create runs: with no saved key, onCreate must finish the activity and start
     * RegisterActivity by itself. destroy then ends the half-built screen.
     */
    @Test
    public void withoutAKeyTheScreenHandsOverToRegistrationAndCloses() {
        PrefSettings.saveKey(TestSupport.app(), null);
        ActivityController<MainActivity> starting = Robolectric.buildActivity(MainActivity.class).create();
        activity = starting.get();
        assertTrue(activity.isFinishing());
        assertEquals(RegisterActivity.class.getName(), nextStarted());
        starting.destroy();
    }

    @Test
    public void keyNearExpiryIsRefreshed() {
        Context context = TestSupport.app();
        String old = PrefSettings.getKey(context);
        // An expiry one hour away counts as close enough to refresh; the new key must then expire
        // more than six days ahead.
        PrefSettings.saveExpiredTime(context, System.currentTimeMillis() + 3600 * 1000);
        start();
        TestSupport.waitFor("new key", () -> !old.equals(PrefSettings.getKey(context)));
        assertTrue(PrefSettings.getExpiredTime(context) > System.currentTimeMillis() + 6 * 24 * 3600 * 1000L);
    }

    @Test
    public void unknownKeyAsksToLogInAgain() {
        Context context = TestSupport.app();
        // A key the server does not know, expiring now, forces a refresh that ends in the
        // login-expired alert. Confirming it clears the saved key and starts registration.
        PrefSettings.saveKey(context, "0123456789abcdef");
        PrefSettings.saveExpiredTime(context, System.currentTimeMillis());
        start();
        latestAlert("登录过期，请重新登录").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("closing", activity::isFinishing);
        assertNull(PrefSettings.getKey(context));
        assertEquals(RegisterActivity.class.getName(), nextStarted());
    }

    @Test
    public void failedRefreshClosesTheScreen() {
        PrefSettings.saveExpiredTime(TestSupport.app(), System.currentTimeMillis());
        // With the server stopped the refresh request fails, and confirming the resulting alert
        // must close the screen.
        server.stop();
        start();
        latestAlert("更新密钥失败, 请稍后再试").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("closing", activity::isFinishing);
    }

    @Test
    public void aScreenClosedBeforeAFailedRefreshAnswersShowsNothing() {
        PrefSettings.saveExpiredTime(TestSupport.app(), System.currentTimeMillis());
        server.stop();
        // Held background work lets closeThenAnswer close the screen before the failed refresh
        // answers. The controller is cleared afterwards because that screen is already closed, and
        // no alert may appear.
        List<Runnable> background = TestSupport.holdBackgroundWork();
        start();
        TestSupport.closeThenAnswer(controller, background);
        controller = null;
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void gpsFixFillsThePositionAndTheMapFollowsTheDevice() {
        start();
        // The fix is given with ten decimals, and the panel cuts it to five rather than rounding:
        // 108.3665987654 shows as 108.36659, where rounding would give 108.36660.
        TestSupport.gpsFix(22.8170123456, 108.3665987654);
        assertEquals("108.36659", text(R.id.longitude));
        assertEquals("22.81701", text(R.id.latitude));
        assertEquals("88", text(R.id.altitude));
        assertEquals("5", text(R.id.h_accuracy));
        assertEquals("0", text(R.id.v_accuracy));
        // The map keeps its position in BD-09. Converting it back with PositionUtil must land
        // within 1e-4 degrees of the WGS-84 fix, which shows the map got the converted device
        // position.
        MyLocationData onMap = ((MapView) activity.findViewById(R.id.bmapView)).getMap().getLocationData();
        Gps back = PositionUtil.bd09_To_Gps84(onMap.latitude, onMap.longitude);
        assertEquals(22.8170123456, back.getWgLat(), 1e-4);
        assertEquals(108.3665987654, back.getWgLon(), 1e-4);
    }

    @Test
    public void lateGpsFallsBackToTheMapLocationAndResetAsksAgain() {
        LocationManager manager = TestSupport.app().getSystemService(LocationManager.class);
        // The network provider is enabled so that the simulated network location below is
        // delivered.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        start();
        Location network = new Location(LocationManager.NETWORK_PROVIDER);
        network.setLatitude(22.8170);
        network.setLongitude(108.3665);
        network.setAccuracy(40);
        shadowOf(manager).simulateLocation(network);
        shadowOf(Looper.getMainLooper()).idle();
        // Right after a network fix the panel still shows the waiting text. Only after two seconds
        // without GPS does it take the network position and its 40 m accuracy.
        assertEquals(activity.getString(R.string.getting_location), text(R.id.longitude));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(108.3665, Double.parseDouble(text(R.id.longitude)), 1e-4);
        assertEquals("40", text(R.id.h_accuracy));

        // Reset clears the shared static BaseActivity.location and returns the panel to the
        // waiting text.
        activity.findViewById(R.id.reset_location).performClick();
        assertNull(BaseActivity.location);
        assertEquals(activity.getString(R.string.getting_location), text(R.id.longitude));
    }

    @Test
    public void cellPanelShowsTheServingCell() {
        startWithVillages();
        // These values come from the 5G SA cell that TestSupport installs for the signed-in phone.
        assertEquals("5G SA", text(R.id.ssid));
        assertEquals("1220703-635", text(R.id.cellid));
        assertEquals("101", text(R.id.pci));
        assertEquals("504990", text(R.id.arfcn));
        assertEquals("-85", text(R.id.rsrp));
        assertEquals("-11", text(R.id.rsrq));
    }

    @Test
    public void missingCellIsRetriedTwiceAndUnavailableSignalIsHidden() {
        start();
        // Keeps the first installed cell, then installs an empty list that the test can refill in
        // place to simulate the cell coming back.
        CellInfo cell = TestSupport.app().getSystemService(TelephonyManager.class).getAllCellInfo().get(0);
        List<CellInfo> cells = new ArrayList<>();
        TestSupport.telephony().setAllCellInfo(cells);
        // With no cell the id shows as unavailable. Adding the cell back and idling 100 ms shows
        // that a retry picks it up.
        assertEquals("无法获取", text(R.id.cellid));
        cells.add(cell);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals("1220703-635", text(R.id.cellid));

        // In the second round the cell returns only after 300 ms, later than the retries allow.
        // The id therefore stays unavailable even a full second later.
        cells.clear();
        TestSupport.telephony().setAllCellInfo(cells);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        cells.add(cell);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("无法获取", text(R.id.cellid));

        // Integer.MAX_VALUE is Android's CellInfo.UNAVAILABLE. An LTE phone with that signal shows
        // its own cell id and PCI, while RSRP and RSRQ read as unavailable.
        TestSupport.phone(TelephonyManager.NETWORK_TYPE_LTE, Integer.MAX_VALUE);
        assertEquals("48225-78", text(R.id.cellid));
        assertEquals("201", text(R.id.pci));
        assertEquals("无法获取", text(R.id.rsrp));
        assertEquals("无法获取", text(R.id.rsrq));
    }

    @Test
    public void workModeDialogShowsTheRruPanelForIndoorSites() {
        start();
        activity.findViewById(R.id.change_mode_btn).performClick();
        // List position 7 is the indoor-site mode: it shows the RRU row starting at 0 and names
        // the mode on the button. Position 6 hides the row again.
        clickListItem(7);
        assertEquals("室分站", text(R.id.wmode));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.l_rru).getVisibility());
        assertEquals("0", text(R.id.e_rru));
        assertEquals("更改模式 (室分站)", text(R.id.change_mode_btn));

        activity.findViewById(R.id.change_mode_btn).performClick();
        clickListItem(6);
        assertEquals("微基站", text(R.id.wmode));
        assertEquals(View.GONE, activity.findViewById(R.id.l_rru).getVisibility());
    }

    @Test
    public void areasCascadeFromTheProviderAndPlaceTypesFollowTheMode() {
        startWithVillages();
        // Village and place-type lists begin with an empty choice, and the town and village lists
        // follow the first county and town in the server's data.
        assertEquals(List.of("兴宁区", "隆安县"), TestSupport.items(spinner(R.id.spinner_county)));
        assertEquals(List.of("五塘镇", "昆仑镇"), TestSupport.items(spinner(R.id.spinner_town)));
        assertEquals(List.of("", "五塘村", "西云村", "上尧村"), TestSupport.items(spinner(R.id.spinner_village)));
        assertEquals(List.of("", "基站", "村委会", "学校", "卫生室", "其他"), TestSupport.items(spinner(R.id.spinner_type)));

        select(R.id.spinner_town, 1);
        assertEquals(List.of("", "昆仑村", "那况村"), TestSupport.items(spinner(R.id.spinner_village)));
        // The second county brings no towns, so the town and village lists fall back to the empty
        // entry alone.
        select(R.id.spinner_county, 1);
        assertEquals(List.of(""), TestSupport.items(spinner(R.id.spinner_town)));
        assertEquals(List.of(""), TestSupport.items(spinner(R.id.spinner_village)));

        // The first screen is closed before mode 1 is saved, because the mode takes effect when a
        // screen starts. The new screen then shows seven place types, hides the second area row
        // and shows the border-mode title.
        controller.pause().stop().destroy();
        PrefSettings.saveMode(TestSupport.app(), 1);
        start();
        assertEquals(7, spinner(R.id.spinner_type).getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.area_table_r2).getVisibility());
        assertEquals("边疆模式", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void latestReportLineStates() {
        startWithVillages();
        // Until a village is chosen, the latest-report line asks for one. The first village has no
        // report, and with the server stopped the lookup fails. Switching to an LTE phone replaces
        // the line at once with the not-5G text.
        assertEquals(activity.getString(R.string.pls_choose_village), text(R.id.history_time));
        select(R.id.spinner_village, 1);
        TestSupport.waitFor("history", () -> text(R.id.history_time).equals(activity.getString(R.string.hisotry_none)));

        server.stop();
        select(R.id.spinner_village, 2);
        TestSupport.waitFor("failure", () -> text(R.id.history_time).equals(activity.getString(R.string.hisotry_failed)));

        TestSupport.phone(TelephonyManager.NETWORK_TYPE_LTE, -90);
        assertEquals(activity.getString(R.string.hisotry_not5g), text(R.id.history_time));
    }

    @Test
    public void menuOpensScreensAndLogsOut() {
        start();
        // Each menu item launches one screen, and nextStarted takes those launches in order. The
        // manual item opens a link by its data URI.
        shadowOf(activity).clickMenuItem(R.id.succlist1);
        assertEquals(HistoryActivity.class.getName(), nextStarted());
        shadowOf(activity).clickMenuItem(R.id.privacy);
        assertEquals(PrivacyActivity.class.getName(), nextStarted());
        shadowOf(activity).clickMenuItem(R.id.about);
        assertEquals(HelpActivity.class.getName(), nextStarted());
        shadowOf(activity).clickMenuItem(R.id.download_manual);
        assertEquals("https://files.rural5g.example/manual.pdf", nextStarted());

        // The speed-test switch sets the static flag on App and confirms the choice in a toast.
        shadowOf(activity).clickMenuItem(R.id.switch_speedtest);
        assertTrue(App.useHuaweiTest);
        assertEquals("当前使用HMS测速方式", ShadowToast.getTextOfLatestToast());

        // The register item logs out: it clears the key, starts registration and finishes the
        // screen.
        shadowOf(activity).clickMenuItem(R.id.register);
        assertNull(PrefSettings.getKey(activity));
        assertEquals(RegisterActivity.class.getName(), nextStarted());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void remoteModeOnAndOff() {
        start();
        // Turning remote mode on asks for confirmation. The second menu click turns it off with no
        // dialog, and the plain title and commit text return.
        shadowOf(activity).clickMenuItem(R.id.enable_remote);
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("5G乡村（拉远模式）", activity.getSupportActionBar().getTitle().toString());
        assertEquals("提交结果（拉远模式）", text(R.id.commit));

        shadowOf(activity).clickMenuItem(R.id.enable_remote);
        assertEquals("5G乡村", activity.getSupportActionBar().getTitle().toString());
        assertEquals(activity.getString(R.string.commit), text(R.id.commit));
    }

    @Test
    public void areaModeSwitchIsSavedAndRestarts() {
        start();
        // Choosing list item 1 and confirming saves mode 1 at once. The follow-up alert's button
        // restarts the screen, so controller then holds a new MainActivity showing the border-mode
        // title.
        shadowOf(activity).clickMenuItem(R.id.switch_mode);
        clickListItem(1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PrefSettings.getMode(activity));
        latestAlert("新模式保存完毕，程序将会自动重启以使新模式生效")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("边疆模式", ((MainActivity) controller.get()).getSupportActionBar().getTitle().toString());
    }
}
