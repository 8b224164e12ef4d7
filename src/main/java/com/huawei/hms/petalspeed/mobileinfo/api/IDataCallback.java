package com.huawei.hms.petalspeed.mobileinfo.api;

/**
 * Receives one result of an asynchronous query; the value may be null where the caller says so.
 *
 * @param <T> result type
 */
public interface IDataCallback<T> {
    void callback(T value);
}
