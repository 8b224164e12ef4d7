// Stand-in for the Baidu map SDK (a renderer, not served here), written for this project: see README.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * Draws no map: a plain green field with the user's position as a dot and its coordinates.
 */
public class MapView extends View {
    private final BaiduMap map = new BaiduMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public BaiduMap getMap() {
        return map;
    }

    public void onResume() {
        setVisibility(VISIBLE);
    }

    public void onPause() {
    }

    public void onDestroy() {
        map.setMyLocationEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xC8, 0xE6, 0xC9));
        MyLocationData data = map.getLocationData();
        if (data == null) {
            return;
        }
        paint.setColor(Color.rgb(0x15, 0x65, 0xC0));
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, 8 * getResources().getDisplayMetrics().density, paint);
        paint.setColor(Color.BLACK);
        canvas.drawText(String.format(Locale.US, "%.5f, %.5f", data.longitude, data.latitude),
                8, getHeight() - 8, paint);
    }
}
