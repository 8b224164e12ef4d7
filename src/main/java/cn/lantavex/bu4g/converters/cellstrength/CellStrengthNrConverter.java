/*
 * Serialises a CellSignalStrengthNr into a JSONObject holding its CSI and SS readings plus the
 * level; input that is null or not of that class returns an empty object.
 */
package cn.lantavex.bu4g.converters.cellstrength;

import android.telephony.CellSignalStrengthNr;

import cn.lantavex.bu4g.converters.Converter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转换 CellStrengthNr
 */
public class CellStrengthNrConverter implements Converter {
    @Override
    public JSONObject toJsonObject(Object object) {
        JSONObject data = new JSONObject();
        if (!(object instanceof CellSignalStrengthNr)) {
            return data;
        }
        CellSignalStrengthNr cellSignalStrengthNr = (CellSignalStrengthNr) object;
        // The getters return plain ints, so every key is written, and readings the device lacks
        // appear as CellInfo.UNAVAILABLE rather than being left out; a JSONException would only
        // print its trace.
        try {
            data.putOpt("mCsiRsrp", cellSignalStrengthNr.getCsiRsrp());
            data.putOpt("mCsiRsrq", cellSignalStrengthNr.getCsiRsrq());
            data.putOpt("mCsiSinr", cellSignalStrengthNr.getCsiSinr());
            data.putOpt("mSsRsrp", cellSignalStrengthNr.getSsRsrp());
            data.putOpt("mSsRsrq", cellSignalStrengthNr.getSsRsrq());
            data.putOpt("mSsSinr", cellSignalStrengthNr.getSsSinr());
            data.putOpt("mLevel", cellSignalStrengthNr.getLevel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
