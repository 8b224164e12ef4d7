/*
 * Static helpers that map SIM slots to subscription ids and read per-subscription telephony data:
 * network type, preferred network mode and line number. Invalid input or an unavailable system
 * service maps to INVALID_SUBSCRIPTION_ID, 0 or an empty string rather than an exception. Network
 * type is read synchronously through a subscription-specific TelephonyManager. When that read
 * yields 0, it falls back to NetworkTypeTool's listener-based lookup.
 */
package com.huawei.hms.petalspeed.mobileinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.huawei.hms.petalspeed.mobileinfo.api.MobileInfoManager;
import com.huawei.hms.petalspeed.mobileinfo.bean.MobileNetworkType;
import com.huawei.hms.petalspeed.mobileinfo.statusinfo.SIMCard;
import com.huawei.hms.petalspeed.mobileinfo.utils.SystemTool;
import com.huawei.hms.petalspeed.speedtest.common.log.LogManager;
import com.huawei.hms.petalspeed.speedtest.common.utils.StringUtil;

public class SubscriptionTool {
    public static final String TAG = "SubscriptionTool";
    public static final String PREFERRED_NETWORK_MODE_KEY = "preferred_network_mode";
    public static final int INVALID_SUBSCRIPTION_ID = -1;

    /**
     * May block for up to one second. The synchronous read needs READ_PHONE_STATE; without it
     * networkType stays 0, which sends the call to the listener-based fallback.
     */
    public static int getNetworkType(final Context context, final int subId) {
        if (context == null || subId < 0) {
            return 0;
        }

        TelephonyManager telephonyManager = (TelephonyManager) SafeContextCompatProxy.getSystemService(context, Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return 0;
        }

        int networkType = 0;
        if (SafeContextCompatProxy.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            networkType = getNetworkTypeCompat(telephonyManager, subId);
        }
        // 如果networkType获取失败,则经过异步次方式获取
        if (networkType == 0) {
            networkType = NetworkTypeTool.getNetworkTypeAsync(telephonyManager, subId);
        }

        return networkType;
    }

    public static String getSubscriberInfo(TelephonyManager telephonyManager, int subId) {
        return "";
    }

    /**
     * Uses the default data subscription, not a slot chosen by the caller, and returns null when
     * there is none.
     */
    public static SIMCard getSimCard(Context context) {
        if (context == null) {
            return null;
        }

        int subId =  getDefaultDataSubId(context);
        if (subId < 0) {
            return null;
        }

        return SIMCard.getInstance(SubscriptionManager.getSlotIndex(subId));
    }

    /**
     * Returns NETWORK_TYPE_OTHER when the slot has no subscription, and a 5G default network is
     * returned outright. Otherwise the global setting keyed by subId is tried first, e.g.
     * preferred_network_mode3 for subId 3. Next comes the one keyed by slot index, e.g.
     * preferred_network_mode0, then the bare key. The last resort is the
     * ro.telephony.default_network property, parsed with -1 as the default. Each missing setting
     * throws SettingNotFoundException, which is logged before the next key is tried.
     */
    public static MobileNetworkType getPreferredNetworkType(Context context, int slotIndex) {
        int subId = getSubscriptionId(context, slotIndex);
        if (subId < 0) {
            return MobileNetworkType.NETWORK_TYPE_OTHER;
        }
        MobileNetworkType defaultNetworkType = MobileInfoManager.getInstance().getConnectivityManagerCompat()
                .getDefaultNetworkType();
        if (defaultNetworkType == MobileNetworkType.NETWORK_TYPE_5G) {
            return defaultNetworkType;
        }
        try {
            return NetworkTypeMapper.fromPreferredNetworkMode(Settings.Global
                    .getInt(context.getContentResolver(), PREFERRED_NETWORK_MODE_KEY + subId));
        } catch (Settings.SettingNotFoundException e) {
            LogManager.i(TAG, "getSettingPreferredKeyWithSubId: SettingNotFoundException  happened !!");
        }

        try {
            return NetworkTypeMapper.fromPreferredNetworkMode(Settings.Global
                    .getInt(context.getContentResolver(), PREFERRED_NETWORK_MODE_KEY + slotIndex));
        } catch (Settings.SettingNotFoundException e) {
            LogManager.i(TAG, "getSettingPreferredKeyWithSubId: SettingNotFoundException  happened !!");
        }

        try {
            return NetworkTypeMapper.fromPreferredNetworkMode(Settings.Global
                    .getInt(context.getContentResolver(), PREFERRED_NETWORK_MODE_KEY));
        } catch (Settings.SettingNotFoundException e) {
            LogManager.i(TAG, "getSettingPreferredKeyWithSubId: SettingNotFoundException  happened !!");
        }

        return NetworkTypeMapper.fromPreferredNetworkMode(StringUtil.stringToInteger(
                                SystemTool.getSystemProp("ro.telephony.default_network"),  -1));
    }

    /**
     * Only the platform's default data subscription is returned. A negative id, meaning none is
     * set, and a missing SubscriptionManager both yield INVALID_SUBSCRIPTION_ID.
     */
    public static int getDefaultDataSubId(Context context) {
        if (context == null) {
            return INVALID_SUBSCRIPTION_ID;
        }

        SubscriptionManager subscriptionManager = (SubscriptionManager) SafeContextCompatProxy.getSystemService(context, Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (subscriptionManager == null) {
            return INVALID_SUBSCRIPTION_ID;
        }

        int subId = SubscriptionManager.getDefaultDataSubscriptionId();
        if (subId >= 0) {
            return subId;
        }

        return INVALID_SUBSCRIPTION_ID;
    }

    public static int getSubscriptionId(final Context context, final int slotIndex) {
        if (context == null) {
            return INVALID_SUBSCRIPTION_ID;
        }
        SubscriptionManager.isValidSubscriptionId(0);
        SubscriptionManager.isUsableSubscriptionId(0);
        SubscriptionManager subscriptionManager = (SubscriptionManager) SafeContextCompatProxy.getSystemService(context, Context.TELEPHONY_SUBSCRIPTION_SERVICE);
        if (subscriptionManager == null) {
            return INVALID_SUBSCRIPTION_ID;
        }

        TelephonyManager telephonyManager = (TelephonyManager) SafeContextCompatProxy.getSystemService(context, Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            // 先检测SIM卡状态
            int simState = telephonyManager.getSimState(slotIndex);
            // A negative state is let through rather than rejected. Any non-negative state other
            // than READY, such as absent or PIN-locked, means there is no usable subscription.
            boolean simCardValid = simState < 0 || simState == TelephonyManager.SIM_STATE_READY;
            if (!simCardValid) {
                return INVALID_SUBSCRIPTION_ID;
            }
        }

        // A slot can map to several subscriptions; only the first is used, and a null or empty
        // array means none.
        int[] subIds = subscriptionManager.getSubscriptionIds(slotIndex);
        if(subIds == null || subIds.length == 0){
            return INVALID_SUBSCRIPTION_ID;
        }
        return subIds[0];
    }

    public static int getNetworkTypeStub(TelephonyManager telephonyManager, int subId) {
        return 0;
    }

    /**
     * telephonyManager must be non-null, since it is dereferenced without a check. Each getter
     * reports unknown as 0, so a result of 0 or less moves on from the general type to the data
     * type and then the voice type. If all three are unknown, 0 is returned.
     */
    public static int getNetworkTypeFromManager(final TelephonyManager telephonyManager, final int subId) {
        if (subId < 0) {
            return 0;
        }
        TelephonyManager subTelephonyManager = telephonyManager.createForSubscriptionId(subId);

        int networkType = subTelephonyManager.getNetworkType();
        if (networkType <= 0) {
            networkType = subTelephonyManager.getDataNetworkType();
            if (networkType <= 0) {
                networkType = subTelephonyManager.getVoiceNetworkType();
            }
        }
        return networkType;
    }

    @SuppressLint("InlinedApi")
    public static String getLine1Number(TelephonyManager telephonyManager, int subId) {
        // A null manager or a negative subId gives an empty string rather than null.
        if (telephonyManager == null || subId < 0) {
            return "";
        }

        TelephonyManager subTelephonyManager = telephonyManager.createForSubscriptionId(subId);

        return subTelephonyManager.getLine1Number();
    }

    /**
     * Guards only against negative subIds before delegating. SubscriptionTool.getNetworkType calls
     * it only after confirming READ_PHONE_STATE.
     */
    @Deprecated
    public static int getNetworkTypeCompat(TelephonyManager telephonyManager, int subId) {
        if (subId < 0) {
            return 0;
        }

        return getNetworkTypeFromManager(telephonyManager, subId);
    }
}
