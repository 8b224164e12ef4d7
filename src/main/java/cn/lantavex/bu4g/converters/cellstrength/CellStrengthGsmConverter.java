/*
 * Turns a CellSignalStrengthGsm into a JSONObject of its readings, and returns an empty object for
 * null or any other type.
 */
package cn.lantavex.bu4g.converters.cellstrength;

import android.os.Build;
import android.telephony.CellSignalStrengthGsm;

import cn.lantavex.bu4g.converters.Converter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转换 CellStrengthGsm
 */
public class CellStrengthGsmConverter implements Converter {
    @Override
    public JSONObject toJsonObject(Object object) {
        JSONObject data = new JSONObject();
        if (!(object instanceof CellSignalStrengthGsm)) {
            return data;
        }
        CellSignalStrengthGsm cellSignalStrengthGsm = (CellSignalStrengthGsm) object;
        try {
            // getRssi was added to CellSignalStrengthGsm in API level 30 (R), so on older devices
            // the mRssi key is absent while the other three keys are always written.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                data.putOpt("mRssi", cellSignalStrengthGsm.getRssi());
            }
            data.putOpt("mBitErrorRate", cellSignalStrengthGsm.getBitErrorRate());
            data.putOpt("mTimingAdvance", cellSignalStrengthGsm.getTimingAdvance());
            data.putOpt("mLevel", cellSignalStrengthGsm.getLevel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
