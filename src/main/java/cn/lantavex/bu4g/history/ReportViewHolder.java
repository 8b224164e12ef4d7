/*
 * Binds one ReportItem to a history list row: the constructor looks up the row's views once, and
 * bindView fills them with labelled text, switches the selection widgets by pick mode and loads
 * the item's image with Picasso. Taps on the checkbox, pick button and picture are registered as
 * child clicks, which the adapter that owns this holder handles.
 */
package cn.lantavex.bu4g.history;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import cn.lantavex.bu4g.R;
import cn.lantavex.bu4g.utils.CommonUtils;

import com.chad.library.adapter.base.BaseViewHolder;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ReportViewHolder extends BaseViewHolder {
    public CheckBox checkbox;
    public TextView speed_avg, report_time, network, area, mode,
            cellid, pci, rsrp, rsrq, arfcn, wmode;
    public Button pickBtn;
    public ImageView picView;

    /**
     * The row layout must contain every id looked up here; findViewById returns null for a missing
     * one, and bindView would then fail when it uses that view.
     */
    public ReportViewHolder(View view) {
        super(view);

        checkbox = view.findViewById(R.id.checkbox);
        area = view.findViewById(R.id.area);
        report_time = view.findViewById(R.id.report_time);
        speed_avg = view.findViewById(R.id.speed_avg);
        pickBtn = view.findViewById(R.id.pick);
        network = view.findViewById(R.id.network);
        picView = view.findViewById(R.id.pic);
        mode = view.findViewById(R.id.mode);
        cellid = view.findViewById(R.id.cellid);
        rsrp = view.findViewById(R.id.rsrp);
        rsrq = view.findViewById(R.id.rsrq);
        pci = view.findViewById(R.id.pci);
        arfcn = view.findViewById(R.id.arfcn);
        wmode = view.findViewById(R.id.wmode);
    }

    /**
     * pickMode 0 hides the checkbox, 1 and 2 show it checked or unchecked, and any other nonzero
     * value shows it with its state unchanged; the pick button needs pickMode 0 and a count above
     * 1, so count 3 shows it and count 1 hides it.
     */
    public void bindView(ReportItem item, int pickMode) {
        // 显示复选框
        checkbox.setVisibility(pickMode == 0 ? View.GONE : View.VISIBLE);
        // 显示选中按钮
        pickBtn.setVisibility(pickMode == 0 && item.count > 1 ? View.VISIBLE : View.GONE);
        // These ids reach the adapter's child-click listener; registration runs on every bind, so
        // it holds for recycled rows too.
        addOnClickListener(R.id.checkbox);
        addOnClickListener(R.id.pick);
        addOnClickListener(R.id.pic);

        if (pickMode == 1) {
            checkbox.setChecked(true);
        } else if (pickMode == 2) {
            checkbox.setChecked(false);
        }
        String areaText = item.areaAddr
                + " (" + CommonUtils.getAreaNameFromType(item.areaType)
                + ")";
        area.setText("地址: "+ areaText);
        network.setText("网络: "+ item.networkType);
        // 未知模式时沿用地址文本
        String modeText = areaText;
        switch (item.mode) {
            case 0:
                modeText = "行政村模式";
                break;
            case 1:
                modeText = "边疆模式";
                break;
            case 2:
                modeText = "海岛模式";
                break;
        }
        mode.setText("模式: "+ modeText);

        // 测速结果
        speed_avg.setText("测速结果: "+ item.displaySpeed);

        // 上报时间
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        report_time.setText("上报时间: "+ sdf.format(new Date(item.reportTime)));

        long cellId = 0L;
        // A null, empty or non-numeric cid, or one outside the long range, throws here; the
        // exception is swallowed and cellId stays 0 before it is formatted.
        try { cellId = Long.parseLong(item.cid); } catch (Exception e) { }

        cellid.setText("小区标识: "+ CommonUtils.getCidString(cellId));
        pci.setText("PCI: "+ item.pci);
        arfcn.setText("频点号: "+ item.arfcn);
        // Either reading beyond ±1000 switches both labels, e.g. rsrp 2147483647 with rsrq -10
        // prints 无法获取 for both.
        if (Math.abs(item.rsrp) > 1000 || Math.abs(item.rsrq) > 1000) {
            rsrp.setText("RSRP: "+ "无法获取");
            rsrq.setText("RSRQ: "+ "无法获取");
        } else {
            rsrp.setText("RSRP: "+ item.rsrp);
            rsrq.setText("RSRQ: "+ item.rsrq);
        }
        if (item.btype == 1) {
            wmode.setVisibility(View.VISIBLE);
        } else {
            wmode.setVisibility(View.GONE);
        }

        // 加载图片
        Picasso.get()
               .load(item.imageUrl)
               .into(picView);
    }
}
