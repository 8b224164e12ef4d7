/*
 * Lists the logged-in user's test reports from the server and, in pick mode, lets one of them
 * become a place's final result. A non-null area extra switches pick mode on: the commit button
 * shows, the title changes, and the place's keys are added to the history request. loadHistory
 * fills items and chosen from the response and refreshes the adapter. Row clicks come back through
 * onItemChildClick, and chooseFinalResult posts the chosen report and closes the screen on
 * success. A tap on a row's picture opens a full-screen overlay, which a tap or back closes.
 */
package cn.lantavex.bu4g;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import cn.lantavex.bu4g.history.ReportItem;
import cn.lantavex.bu4g.history.ReportViewHolder;
import cn.lantavex.bu4g.utils.HttpUtil;

import com.squareup.picasso.Picasso;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's reports. Opened with the extras of one place (area, areaType, cid, btype), it lists
 * that place's reports instead, with one check box each, to choose the place's final result.
 */
public class HistoryActivity extends BaseActivity {
    /**
     * Rows in server order; the adapter reads this list directly, so it is changed only on the
     * main thread and followed by notifyDataSetChanged.
     */
    private final List<ReportItem> items = new ArrayList<>();
    private final ReportAdapter adapter = new ReportAdapter();
    private boolean pickMode;
    private String area;
    private int areaType;
    private String placeCid;
    private int btype;
    /**
     * Position of the checked report in pick mode, -1 for none.
     */
    private int chosen = -1;

    private SwipeRefreshLayout swipeLayout;
    private View pictureContainer;
    private ImageView fullImage;
    private TextView pictureText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        Intent intent = getIntent();
        area = intent.getStringExtra("area");
        // Pick mode depends only on the area extra; when absent, the other extras default to 0 or
        // null.
        pickMode = area != null;
        areaType = intent.getIntExtra("areaType", 0);
        placeCid = intent.getStringExtra("cid");
        btype = intent.getIntExtra("btype", 0);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(pickMode ? "选择最终结果" : "历史记录");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(v -> finish());

        Button commitButton = findViewById(R.id.commit);
        commitButton.setVisibility(pickMode ? View.VISIBLE : View.GONE);
        commitButton.setOnClickListener(v -> chooseFinalResult());
        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);
        swipeLayout = findViewById(R.id.swipeLayout);
        // Pull-to-refresh reloads the whole list; the indicator stops when the result arrives.
        swipeLayout.setOnRefreshListener(this::loadHistory);
        pictureContainer = findViewById(R.id.picture_container);
        fullImage = findViewById(R.id.full_image);
        pictureText = findViewById(R.id.picture_text);
        pictureContainer.setOnClickListener(v -> pictureContainer.setVisibility(View.GONE));
        pictureContainer.setVisibility(View.GONE);
        loadHistory();
    }

    @Override
    public void onBackPressed() {
        // Back closes the picture overlay first, and leaves the screen only when the overlay is
        // hidden.
        if (pictureContainer.getVisibility() == View.VISIBLE) {
            pictureContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    void loadHistory() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                JSONObject params = getBaseParams();
                // Browsing sends only the base parameters; picking narrows the list to the reports
                // of one place.
                if (pickMode) {
                    jsonAdd(params, "area", area);
                    jsonAdd(params, "areaType", areaType);
                    jsonAdd(params, "cid", placeCid);
                    jsonAdd(params, "btype", btype);
                }
                return HttpUtil.post("https://app.rural5g.example/api/nc5g/reportHistory", params.toString());
            }

            @Override
            protected void onPostExecute(String result) {
                if (destroyed) {
                    return;
                }
                // The indicator stops on success and on failure alike.
                swipeLayout.setRefreshing(false);
                JSONObject json = parse(result);
                JSONArray list = json == null ? null : json.optJSONArray("list");
                // It is a failure when the body is not JSON, has no list array or lacks success
                // true. The server's msg is shown when present, else a default text, and the old
                // rows stay.
                if (list == null || !json.optBoolean("success", false)) {
                    String msg = json == null ? null : json.optString("msg");
                    showTextToast(TextUtils.isEmpty(msg) ? "获取历史记录失败" : msg);
                    return;
                }
                items.clear();
                // The pre-checked row is the last entry flagged final: flags false, true, false
                // give chosen 1, and no flag gives -1.
                chosen = -1;
                for (int i = 0; i < list.length(); i++) {
                    JSONObject entry = list.optJSONObject(i);
                    items.add(toReportItem(entry));
                    if (entry.optBoolean("final", false)) {
                        chosen = i;
                    }
                }
                adapter.notifyDataSetChanged();
            }
        }.execute();
    }

    /**
     * Fills the item's public fields from the entry's keys of the same names.
     */
    static ReportItem toReportItem(JSONObject entry) {
        ReportItem item = new ReportItem();
        // getFields returns public fields only, inherited ones included. Keys that are absent or
        // null leave the field at its default, since isNull covers both cases.
        for (Field field : ReportItem.class.getFields()) {
            String name = field.getName();
            if (entry.isNull(name)) {
                continue;
            }
            try {
                // int, long and float fields get numeric reads, where a non-number gives 0; every
                // other field type is set from optString, so such a field must accept a String.
                if (field.getType() == int.class) {
                    field.setInt(item, entry.optInt(name));
                } else if (field.getType() == long.class) {
                    field.setLong(item, entry.optLong(name));
                } else if (field.getType() == float.class) {
                    field.setFloat(item, (float) entry.optDouble(name));
                } else {
                    field.set(item, entry.optString(name));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return item;
    }

    private static JSONObject parse(String text) {
        try {
            // An empty body, or text that is not a JSON object, gives null, which callers treat as
            // a failure.
            return TextUtils.isEmpty(text) ? null : new JSONObject(text);
        } catch (Exception e) {
            return null;
        }
    }

    void onItemChildClick(View view, int position) {
        ReportItem item = items.get(position);
        if (view.getId() == R.id.checkbox) {
            // one choice at a time: checking a report unchecks the others
            chosen = ((CheckBox) view).isChecked() ? position : -1;
            // Rebinding every row lets onBindViewHolder move the check to the new position.
            adapter.notifyDataSetChanged();
        } else if (view.getId() == R.id.pick) {
            Intent intent = new Intent(this, HistoryActivity.class);
            intent.putExtra("area", item.area);
            intent.putExtra("areaType", item.areaType);
            intent.putExtra("cid", item.cid);
            intent.putExtra("btype", item.btype);
            startActivity(intent);
        } else if (view.getId() == R.id.pic && !TextUtils.isEmpty(item.imageUrl)) {
            Picasso.get().load(item.imageUrl).into(fullImage);
            pictureText.setText(item.areaAddr + "\n" + item.displaySpeed);
            pictureContainer.setVisibility(View.VISIBLE);
        }
    }

    void chooseFinalResult() {
        // -1 means nothing is checked, so the user is told and nothing is sent.
        if (chosen < 0) {
            showTextDialog("请选择一条结果作为该地点的最终结果");
            return;
        }
        // Taken before the request starts, so later changes to items or chosen do not alter what
        // is sent.
        final ReportItem item = items.get(chosen);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {
                JSONObject params = getBaseParams();
                jsonAdd(params, "reportId", item.reportId);
                jsonAdd(params, "area", item.area);
                jsonAdd(params, "areaType", item.areaType);
                jsonAdd(params, "cid", item.cid);
                jsonAdd(params, "btype", item.btype);
                return HttpUtil.post("https://app.rural5g.example/api/nc5g/chooseResult", params.toString());
            }

            @Override
            protected void onPostExecute(String result) {
                if (destroyed) {
                    return;
                }
                JSONObject json = parse(result);
                // On success the screen closes and the user returns to whatever opened it.
                if (json != null && json.optBoolean("success", false)) {
                    showTextToast("已设为该地点的最终结果");
                    finish();
                } else {
                    String msg = json == null ? null : json.optString("msg");
                    showTextDialog(TextUtils.isEmpty(msg) ? "提交选择失败, 请稍后重试" : msg);
                }
            }
        }.execute();
    }

    private class ReportAdapter extends RecyclerView.Adapter<ReportViewHolder> {
        @Override
        public ReportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ReportViewHolder holder = new ReportViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.report_item, parent, false));
            // Each holder passes its row's child clicks, with the row's position, to
            // onItemChildClick.
            holder.setOnItemChildClickListener(HistoryActivity.this::onItemChildClick);
            return holder;
        }

        /**
         * Browsing binds mode 0; picking checks the chosen row (mode 1) and unchecks the rest (2).
         */
        @Override
        public void onBindViewHolder(ReportViewHolder holder, int position) {
            holder.bindView(items.get(position), !pickMode ? 0 : position == chosen ? 1 : 2);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
