/*
 * Copies the readings of a CellSignalStrengthLte into a JSONObject under keys named after the
 * platform's fields; null or a different type gives an empty object rather than null.
 */
package cn.lantavex.bu4g.converters.cellstrength;

import android.telephony.CellSignalStrengthLte;

import cn.lantavex.bu4g.converters.Converter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 转换 CellStrengthLte
 */
public class CellStrengthLteConverter implements Converter {
    @Override
    public JSONObject toJsonObject(Object object) {
        JSONObject data = new JSONObject();
        if (!(object instanceof CellSignalStrengthLte)) {
            return data;
        }
        CellSignalStrengthLte cellSignalStrengthLte = (CellSignalStrengthLte) object;
        // All seven values are ints, so putOpt never skips one; a reading the modem does not
        // report comes back as CellInfo.UNAVAILABLE (Integer.MAX_VALUE) and is stored unchanged.
        try {
            data.putOpt("mRssi", cellSignalStrengthLte.getRssi());
            data.putOpt("mRsrp", cellSignalStrengthLte.getRsrp());
            data.putOpt("mRsrq", cellSignalStrengthLte.getRsrq());
            data.putOpt("mRssnr", cellSignalStrengthLte.getRssnr());
            data.putOpt("mCqi", cellSignalStrengthLte.getCqi());
            data.putOpt("mTimingAdvance", cellSignalStrengthLte.getTimingAdvance());
            data.putOpt("mLevel", cellSignalStrengthLte.getLevel());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return data;
    }
}
