/*
 * Robolectric tests of the report-history screen against the report service. Each test first
 * submits reports through the same HTTP calls the main screen makes, then opens the screen and
 * checks its rows, photos, pull-to-refresh, the photo overlay and the choice of a place's final
 * result. report builds the optional photo upload and the encrypted report; open and waitRows
 * start the screen and block until the list shows the expected rows; row fetches a bound holder;
 * finals reads the server's final flags back. The tall qualifier lets three rows be laid out at
 * once, which waitRows needs because it counts attached children.
 */
package cn.lantavex.bu4g;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.lantavex.bu4g.history.ReportViewHolder;
import cn.lantavex.bu4g.utils.CommonUtils;
import cn.lantavex.bu4g.utils.HttpUtil;
import cn.lantavex.bu4g.utils.PrefSettings;
import cn.lantavex.bu4g.utils.RSAUtil;

import com.squareup.picasso.PicassoProvider;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // room for three rows
public class HistoryActivityTest extends SignedInTest {
    /**
     * Place code used by every report and history query in these tests, always together with
     * areaType 1.
     */
    private static final String VILLAGE = "450102101201";
    /**
     * Base of the service endpoints; uploadImage, report and reportHistory are appended to it.
     */
    private static final String API = "https://app.rural5g.example/api/nc5g/";
    /**
     * Key of the signed-in user, read before each test and sent with every request.
     */
    private String key;

    @Before
    public void setUpPicasso() {
        key = PrefSettings.getKey(TestSupport.app());
        // Sets up Picasso's content provider, from which Picasso takes its context, so the rows
        // can load photos.
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Submits a report at (VILLAGE, areaType 1, NR cell, btype 0) as MainActivity does: an
     * optional 40x30 photo upload, then the RSA-encrypted report. Returns the answer's code.
     */
    private String report(String speed, boolean photo) throws Exception {
        // The NR cell id as text serves as the report's cid and is also part of the upload's check
        // value.
        String cid = String.valueOf(TestSupport.NR_NCI);
        String imageId = "";
        if (photo) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            // A blank 40x30 bitmap compressed to JPEG at quality 85; waitImage later checks for
            // width 40 to tell this photo from any other drawable.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
            // The upload's check field is the MD5 of key, place code and cid concatenated in that
            // order.
            RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("image", "image", RequestBody.create(MediaType.parse("image/jpeg"), jpeg.toByteArray()))
                    .addFormDataPart("key", key).addFormDataPart("width", "40").addFormDataPart("height", "30")
                    .addFormDataPart("area", VILLAGE).addFormDataPart("areaType", "1")
                    .addFormDataPart("takePicTime", String.valueOf(System.currentTimeMillis()))
                    .addFormDataPart("imei", "860000000000001").addFormDataPart("cid", cid)
                    .addFormDataPart("networkTypeCode", "20").addFormDataPart("networkType", "5G SA")
                    .addFormDataPart("address", "").addFormDataPart("check", CommonUtils.getMd5String(key + VILLAGE + cid))
                    .build();
            try (Response response = HttpUtil.getClient().newCall(
                    new Request.Builder().url(API + "uploadImage").post(body).build()).execute()) {
                // The server answers with an imageId that the report then refers to; without a
                // photo it stays "".
                imageId = new JSONObject(response.body().string()).getString("imageId");
            }
        }
        // One timestamp feeds both speedTestTime and the check, so the two must agree.
        long time = System.currentTimeMillis();
        // The report's check is the MD5 of place, imageId and time; without a photo the place is
        // followed directly by the time.
        JSONObject params = new JSONObject().put("key", key).put("mobile", TestSupport.MOBILE)
                .put("imei", "860000000000001").put("networkTypeCode", "5").put("networkType", "5G SA")
                .put("cid", cid).put("pci", 101).put("arfcn", 504990).put("rsrp", "-85").put("rsrq", "-11")
                .put("wmode", 0).put("mode", 0).put("area", VILLAGE).put("imageId", imageId).put("address", "")
                .put("speedTestTime", time).put("areaType", 1).put("displaySpeed", speed).put("btype", 0)
                .put("check", CommonUtils.getMd5String(VILLAGE + imageId + time));
        // The JSON is RSA-encrypted before posting. In the tests below the first report at the
        // place answers 0000 and a later one 4002.
        return new JSONObject(HttpUtil.post(API + "report", null, RSAUtil.encrypt(TestSupport.app(), params.toString())))
                .getString("code");
    }

    /** Opens the screen (extras as MainActivity sends them after 4002 when pick) and waits for rows. */
    private HistoryActivity open(boolean pick, int rows) {
        // Without pick, the intent carries no extras; with pick it carries the place's area,
        // areaType, cid and btype.
        Intent intent = new Intent(TestSupport.app(), HistoryActivity.class);
        if (pick) {
            intent.putExtra("area", VILLAGE).putExtra("areaType", 1)
                    .putExtra("cid", String.valueOf(TestSupport.NR_NCI)).putExtra("btype", 0);
        }
        HistoryActivity activity = open(HistoryActivity.class, intent);
        waitRows(rows);
        return activity;
    }

    private void waitRows(int rows) {
        RecyclerView list = controller.get().findViewById(R.id.list);
        // Waits until the adapter holds the count and the list has laid out as many children, so
        // row() finds bound holders.
        TestSupport.waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows && list.getChildCount() == rows);
    }

    private ReportViewHolder row(int position) {
        RecyclerView list = controller.get().findViewById(R.id.list);
        // Gives null for a row that is not laid out, which is why callers wait for rows first.
        return (ReportViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    private static void waitImage(ImageView view) {
        // Picasso's dispatcher batches results for 200 ms of the (paused) system clock
        TestSupport.waitFor("photo", () -> {
            // Advances the paused main looper 200 ms on each try so Picasso's batched result
            // reaches the view.
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            return view.getDrawable() instanceof BitmapDrawable;
        });
        assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    /** reportHistory of the place: reportId -> final, newest first, as "id:final" joined. */
    private String finals() throws Exception {
        // Queries the server directly, bypassing the screen, to learn which report is final.
        JSONArray list = new JSONObject(HttpUtil.post(API + "reportHistory", new JSONObject().put("key", key)
                .put("area", VILLAGE).put("areaType", 1).put("cid", String.valueOf(TestSupport.NR_NCI))
                .put("btype", 0).toString())).getJSONArray("list");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list.length(); i++) {
            // For two reports where the second is final this builds "2:true 1:false"; the trailing
            // space is trimmed below.
            text.append(list.getJSONObject(i).getInt("reportId")).append(':')
                    .append(list.getJSONObject(i).getBoolean("final")).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    public void listsTheUsersReportsWithPhotosAndReloadsOnPull() throws Exception {
        assertEquals("0000", report("123.4 Mbps", true));
        HistoryActivity activity = open(false, 1);
        ReportViewHolder row = row(0);
        assertEquals("地址: 广西壮族自治区南宁市兴宁区五塘镇五塘村 (基站)", row.area.getText().toString());
        assertEquals("测速结果: 123.4 Mbps", row.speed_avg.getText().toString());
        assertEquals("小区标识: 1220703-635", row.cellid.getText().toString());
        // Opened without pick extras, rows show neither checkbox nor pick button, and the commit
        // button is hidden.
        assertEquals(View.GONE, row.checkbox.getVisibility());
        assertEquals(View.GONE, row.pickBtn.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.commit).getVisibility());
        waitImage(row.picView);

        // A second report at the same place answers 4002 instead of 0000.
        assertEquals("4002", report("98.7 Mbps", false));
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipeLayout);
        swipe.setRefreshing(true);
        // Reads the listener from the layout's private field and calls it as a pull gesture would;
        // setRefreshing(true) first stands in for the spinner the gesture shows.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        waitRows(2);
        // The reload must turn the spinner off again.
        assertFalse(swipe.isRefreshing());
        assertEquals("测速结果: 98.7 Mbps", row(0).speed_avg.getText().toString());
        // Newest first: the new report is now row 0, and it shows a pick button.
        assertEquals(View.VISIBLE, row(0).pickBtn.getVisibility());
    }

    @Test
    public void photoTapShowsItLargeAndPickButtonOpensThePlace() throws Exception {
        report("123.4 Mbps", true);
        report("98.7 Mbps", false);
        HistoryActivity activity = open(false, 2);
        View overlay = activity.findViewById(R.id.picture_container);
        row(0).picView.performClick();
        // Row 0 is the report without a photo, so tapping it leaves the overlay hidden.
        assertEquals("no photo, no overlay", View.GONE, overlay.getVisibility());
        row(1).picView.performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        waitImage(activity.findViewById(R.id.full_image));
        assertTrue(((TextView) activity.findViewById(R.id.picture_text)).getText().toString().endsWith("123.4 Mbps"));
        // Back first closes the overlay rather than finishing the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(activity.isFinishing());

        // The pick button starts another history screen with the place's four extras, the same
        // ones open(true, ...) passes.
        row(0).pickBtn.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(VILLAGE, next.getStringExtra("area"));
        assertEquals(1, next.getIntExtra("areaType", -1));
        assertEquals(String.valueOf(TestSupport.NR_NCI), next.getStringExtra("cid"));
        assertEquals(0, next.getIntExtra("btype", -1));
    }

    @Test
    public void pickingAnotherReportMakesItThePlacesFinalResult() throws Exception {
        report("123.4 Mbps", true);
        report("98.7 Mbps", true);
        // In pick mode the commit button shows, rows lose the pick button, and the report the
        // server holds as final (the first one, now row 1) starts checked.
        HistoryActivity activity = open(true, 2);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.commit).getVisibility());
        assertEquals(View.GONE, row(0).pickBtn.getVisibility());
        assertFalse(row(0).checkbox.isChecked());
        assertTrue("first report is final", row(1).checkbox.isChecked());

        // Checking row 0 and committing sends the choice; the activity finishes once it is
        // accepted, after which the server marks report 2 final and report 1 not.
        row(0).checkbox.performClick();
        activity.findViewById(R.id.commit).performClick();
        TestSupport.waitFor("chosen", activity::isFinishing);
        assertEquals("2:true 1:false", finals());
    }

    @Test
    public void onlyOneChoiceAtATimeAndNoChoiceSendsNothing() throws Exception {
        report("123.4 Mbps", true);
        report("98.7 Mbps", true);
        report("55.0 Mbps", true);
        HistoryActivity activity = open(true, 3);
        row(1).checkbox.performClick();
        // With three reports, row 2 holds the first one, which started checked; checking row 1
        // must uncheck it on rebind, so one choice at a time.
        TestSupport.waitFor("rebind", () -> !row(2).checkbox.isChecked());
        assertTrue(row(1).checkbox.isChecked());
        assertFalse(row(0).checkbox.isChecked());

        // Clicking row 1 again leaves nothing checked, so commit shows a prompt dialog and the
        // screen stays open.
        row(1).checkbox.performClick();
        activity.findViewById(R.id.commit).performClick();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("请选择一条结果作为该地点的最终结果", message.getText().toString());
        assertFalse(activity.isFinishing());
        // Nothing was sent: report 1 is still the only final one.
        assertEquals("3:false 2:false 1:true", finals());
    }
}
