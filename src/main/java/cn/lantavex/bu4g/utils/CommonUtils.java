package cn.lantavex.bu4g.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import com.huawei.hms.petalspeed.mobileinfo.SubscriptionTool;
import com.huawei.hms.petalspeed.mobileinfo.api.MobileInfoManager;
import com.huawei.hms.petalspeed.mobileinfo.api.TelephonyManagerCompat;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class CommonUtils {
    /**
     * The place types of all modes; a type's number is its index here plus 1, 0 is none.
     */
    private static final List<String> AREA_TYPES = Arrays.asList("基站", "村委会", "学校", "卫生室",
            "其他", "口岸", "边民通道", "边民互市点", "边防派出所", "边防检查站");
    /**
     * Work-mode names by stored wmode: 6 is 室分站 (Constants.WMODE_SF) and 7 is 微基站.
     */
    private static final String[] WORK_MODES = {"宏站", "拉远站1", "拉远站2", "拉远站3", "拉远站4",
            "拉远站其他", "室分站", "微基站"};

    /**
     * The network of the SIM in the given slot as the app counts it: 5 is 5G SA, 100 is 5G NSA (LTE
     * with an NR leg), 4, 3 and 2 are 4G, 3G and 2G, 0 is none or unknown (no SIM in the slot or no
     * READ_PHONE_STATE).
     */
    public static int getNetworkType(Context context, int slotIndex) {
        int subId = SubscriptionTool.getSubscriptionId(context, slotIndex);
        if (subId < 0) {
            return 0;
        }
        int type;
        try {
            type = SubscriptionTool.getNetworkTypeCompat(
                    (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE), subId);
        } catch (SecurityException e) {
            return 0;
        }
        return generation(context, type, slotIndex);
    }

    /**
     * The generation of a TelephonyManager network type by the mobile-info module's network mode
     * (e.g. 450 for LTE), with LTE told apart as 100 when the slot's network is NSA.
     */
    private static int generation(Context context, int type, int slotIndex) {
        int generation = MobileInfoManager.getInstance().getConnectivityManagerCompat().getNetworkMode(type) / 100;
        if (generation == 4 && new TelephonyManagerCompat(context).slotNetworkIsNsa(context, slotIndex)) {
            return 100;
        }
        return generation;
    }

    private static String generationName(int generation) {
        switch (generation) {
            case 5:
                return "5G SA";
            case 100:
                return "5G NSA";
            case 0:
                return "未知";
            default:
                return generation + "G";
        }
    }

    /**
     * Name of the main card's current network, e.g. "5G SA".
     */
    public static String getNetworkTypeName(Context context) {
        return generationName(getNetworkType(context, 0));
    }

    /**
     * Name of a TelephonyManager network type, with LTE told apart as 5G NSA on the main card.
     */
    public static String getNetworkTypeName(Context context, int networkType) {
        return generationName(generation(context, networkType, 0));
    }

    /**
     * The device id, or "" without READ_PHONE_STATE.
     */
    public static String getIMEI(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            String imei = tm.getImei();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    /**
     * Cell id as eNB/gNB id and cell number: an NR cell (NCI beyond 28 bits) splits as 24-bit gNB
     * and 12-bit cell, an LTE ECI as eNB and 8-bit cell. For example 123456789 gives "482253-21".
     */
    public static String getCidString(long cid) {
        if (cid > 0xFFFFFFFL) {
            return String.format(Locale.US, "%d-%d", cid >> 12, cid & 0xFFF);
        }
        return String.format(Locale.US, "%d-%d", cid >> 8, cid & 0xFF);
    }

    public static String getWorkModeName(int wmode) {
        return wmode >= 0 && wmode < WORK_MODES.length ? WORK_MODES[wmode] : "未知";
    }

    public static int getAreaTypeFromName(String name) {
        return AREA_TYPES.indexOf(name) + 1;
    }

    public static String getAreaNameFromType(int type) {
        return type > 0 && type <= AREA_TYPES.size() ? AREA_TYPES.get(type - 1) : "未知";
    }

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Lowercase hex MD5 of the UTF-8 text.
     */
    public static String getMd5String(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                builder.append(String.format(Locale.US, "%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static int dp2px(int dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
