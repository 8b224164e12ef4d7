/*
 * Turns a CellSignalStrengthCdma into a JSONObject keyed by field-like names, and returns an empty
 * object for null or any other type, so callers never receive null.
 */
package cn.lantavex.bu4g.converters.cellstrength;

import android.telephony.CellSignalStrengthCdma;

import cn.lantavex.bu4g.converters.Converter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转换 CellStrengthCdma
 */
public class CellStrengthCdmaConverter implements Converter {
    @Override
    public JSONObject toJsonObject(Object object) {
        JSONObject data = new JSONObject();
        if (!(object instanceof CellSignalStrengthCdma)) {
            return data;
        }
        CellSignalStrengthCdma cellSignalStrengthCdma = (CellSignalStrengthCdma) object;
        // Each getter returns an int, which putOpt boxes and never treats as null, so all six keys
        // are written; the catch only prints the trace, and whatever was already added is still
        // returned.
        try {
            data.putOpt("mCdmaDbm", cellSignalStrengthCdma.getCdmaDbm());
            data.putOpt("mCdmaEcio", cellSignalStrengthCdma.getCdmaEcio());
            data.putOpt("mEvdoDbm", cellSignalStrengthCdma.getEvdoDbm());
            data.putOpt("mEvdoEcio", cellSignalStrengthCdma.getEvdoEcio());
            data.putOpt("mEvdoSnr", cellSignalStrengthCdma.getEvdoSnr());
            data.putOpt("mLevel", cellSignalStrengthCdma.getLevel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
