/*
 * Reports whether data roaming is switched on for the subscription in a given SIM slot, through a
 * shared singleton. Every failure path returns false, from null input to a missing permission or a
 * thrown error.
 */
package com.huawei.hms.petalspeed.mobileinfo;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.huawei.hms.petalspeed.mobileinfo.statusinfo.SIMCard;
import com.huawei.hms.petalspeed.speedtest.common.log.LogManager;

public class DeviceInfoCollector {

    public static final String TAG = "DeviceInfoCollector";

    public static final DeviceInfoCollector INSTANCE = new DeviceInfoCollector();

    public static DeviceInfoCollector getInstance() {
        return INSTANCE;
    }

    public boolean isDataRoamingEnabled(Context context, SIMCard simCard) {
        boolean isDataRoamingStatus = false;
        if (context == null || simCard == null) {
            return isDataRoamingStatus;
        }

        TelephonyManager telephonyManager = (TelephonyManager) SafeContextCompatProxy.getSystemService(context, Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return false;
        }
        // A negative id means the slot has no usable subscription, for example a SIM that is
        // absent or not ready, so roaming is reported as off.
        int subId = SubscriptionTool.getSubscriptionId(context, simCard.slotIndex);
        if (subId < 0) {
            return false;
        }
        TelephonyManager subTelephonyManager = telephonyManager.createForSubscriptionId(subId);
        try {
            // Either permission is enough to query. With neither, the method returns false without
            // asking, and any Throwable from the query is logged and also gives false.
            if (SafeContextCompatProxy.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) || SafeContextCompatProxy.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
                isDataRoamingStatus = subTelephonyManager.isDataRoamingEnabled();
            }
        } catch (Throwable throwable) {
            LogManager.w(TAG, "query  isDataRoamingEnabled failed !!!");
        }
        return isDataRoamingStatus;
    }
}
