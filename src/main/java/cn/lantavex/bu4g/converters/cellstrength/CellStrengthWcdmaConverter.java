/*
 * Maps a CellSignalStrengthWcdma to a JSONObject with two signal keys and the level, or to an
 * empty object when given null or another type.
 */
package cn.lantavex.bu4g.converters.cellstrength;

import android.telephony.CellSignalStrengthWcdma;

import cn.lantavex.bu4g.converters.Converter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转换 CellStrengthWcdma
 */
public class CellStrengthWcdmaConverter implements Converter {
    @Override
    public JSONObject toJsonObject(Object object) {
        JSONObject data = new JSONObject();
        if (!(object instanceof CellSignalStrengthWcdma)) {
            return data;
        }
        CellSignalStrengthWcdma cellSignalStrengthWcdma = (CellSignalStrengthWcdma) object;
        // Every value is an int, so putOpt writes all three keys; on a JSONException the trace is
        // printed and the partly filled object is returned.
        try {
            data.putOpt("mRssi", cellSignalStrengthWcdma.getDbm());
            data.putOpt("mRscp", cellSignalStrengthWcdma.getDbm());
            data.putOpt("mLevel", cellSignalStrengthWcdma.getLevel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
