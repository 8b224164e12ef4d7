package cn.lantavex.bu4g.converters;

import org.json.JSONObject;

/**
 * Turns an Android telephony object into the JSON the server stores.
 */
public interface Converter {
    JSONObject toJsonObject(Object object);
}
