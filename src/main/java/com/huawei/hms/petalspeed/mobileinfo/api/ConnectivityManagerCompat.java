package com.huawei.hms.petalspeed.mobileinfo.api;

import android.Manifest;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.huawei.hms.petalspeed.mobileinfo.SafeContextCompatProxy;
import com.huawei.hms.petalspeed.mobileinfo.SubscriptionTool;
import com.huawei.hms.petalspeed.mobileinfo.bean.MobileNetworkType;
import com.huawei.hms.petalspeed.speedtest.common.log.LogManager;
import com.huawei.hms.petalspeed.speedtest.common.utils.ContextHolder;

/**
 * Network type and network mode of the cellular connection, for the context in ContextHolder.
 *
 * <p>A network mode is a three-digit number: generation * 100 + radio family * 10. Generation is
 * 2 to 5; family is 1 for CDMA2000 (3GPP2), 3 for TD-SCDMA, 5 for the GSM / UMTS / LTE / NR line
 * (3GPP) and 7 for iDEN. The exact TelephonyManager type is kept beside it as actualNetwork.
 * <pre>
 *   210  CDMA, 1xRTT                        250  GPRS, EDGE, GSM
 *   270  iDEN
 *   310  EV-DO rev. 0 / A / B, eHRPD        330  TD-SCDMA
 *   350  UMTS, HSDPA, HSUPA, HSPA, HSPA+
 *   450  LTE, LTE-CA                        550  NR
 *     0  unknown, IWLAN and any other type
 * </pre>
 */
public class ConnectivityManagerCompat {
    public static final String TAG = "ConnectivityManagerCompat";

    private static final int MODE_UNKNOWN = 0;

    static final int MODE_2G_CDMA = 210;

    static final int MODE_2G_GSM = 250;

    private static final int MODE_2G_IDEN = 270;

    private static final int MODE_3G_EVDO = 310;

    private static final int MODE_3G_TD_SCDMA = 330;

    private static final int MODE_3G_UMTS = 350;

    private static final int MODE_4G_LTE = 450;

    private static final int MODE_5G_NR = 550;

    /**
     * TelephonyManager.NETWORK_TYPE_LTE_CA, hidden from the SDK.
     */
    private static final int NETWORK_TYPE_LTE_CA = 19;

    /**
     * Used for the NSA check; rebuilt when ContextHolder's context changes.
     */
    private TelephonyManagerCompat telephonyManagerCompat;

    ConnectivityManagerCompat() {
    }

    /**
     * Network mode of a TelephonyManager network type, see the class comment. Example: EDGE gives
     * 250, CDMA gives 210, NR gives 550, NETWORK_TYPE_UNKNOWN gives 0.
     */
    public int getNetworkMode(int rat) {
        switch (rat) {
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return MODE_2G_CDMA;
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return MODE_2G_GSM;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return MODE_2G_IDEN;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return MODE_3G_EVDO;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return MODE_3G_TD_SCDMA;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return MODE_3G_UMTS;
            case TelephonyManager.NETWORK_TYPE_LTE:
            case NETWORK_TYPE_LTE_CA:
                return MODE_4G_LTE;
            case TelephonyManager.NETWORK_TYPE_NR:
                return MODE_5G_NR;
            default:
                return MODE_UNKNOWN;
        }
    }

    /**
     * Network mode for a subscription: of networkType when it is known, otherwise of the
     * subscription's current network type (0 when that cannot be read).
     */
    public int getSubNetworkMode(int subId, int networkType) {
        if (networkType != TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            return getNetworkMode(networkType);
        }
        return getNetworkMode(currentNetworkType(ContextHolder.getContext(), subId));
    }

    /**
     * Network mode of the default data subscription's current network type; 0 without a context,
     * a default data subscription or READ_PHONE_STATE.
     */
    public int getCellularMode() {
        Context context = ContextHolder.getContext();
        return getNetworkMode(currentNetworkType(context, SubscriptionTool.getDefaultDataSubId(context)));
    }

    /**
     * Generation of the default data subscription's current network type. NR is 5G, and so is LTE
     * that TelephonyManagerCompat.defaultNetworkIsNsa reports as NSA (LTE anchor with NR attached).
     * No context, subscription or permission gives NETWORK_TYPE_OTHER.
     */
    public MobileNetworkType getDefaultNetworkType() {
        Context context = ContextHolder.getContext();
        int networkType = currentNetworkType(context, SubscriptionTool.getDefaultDataSubId(context));
        if (networkType == TelephonyManager.NETWORK_TYPE_LTE
            && getTelephonyManagerCompat(context).defaultNetworkIsNsa(context)) {
            return MobileNetworkType.NETWORK_TYPE_5G;
        }
        return MobileNetworkType.fromGeneration(getNetworkMode(networkType) / 100);
    }

    private synchronized TelephonyManagerCompat getTelephonyManagerCompat(Context context) {
        if (telephonyManagerCompat == null || telephonyManagerCompat.context != context) {
            telephonyManagerCompat = new TelephonyManagerCompat(context);
        }
        return telephonyManagerCompat;
    }

    /**
     * Reads the subscription's network type directly (no waiting for a listener). Returns
     * NETWORK_TYPE_UNKNOWN for a null context, a negative subId, a missing service, a missing
     * READ_PHONE_STATE permission or a refused query.
     */
    private static int currentNetworkType(Context context, int subId) {
        if (context == null || subId < 0) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        if (!SafeContextCompatProxy.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        TelephonyManager telephonyManager = (TelephonyManager) SafeContextCompatProxy.getSystemService(
            context, Context.TELEPHONY_SERVICE
        );
        if (telephonyManager == null) {
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
        try {
            return Math.max(TelephonyManager.NETWORK_TYPE_UNKNOWN,
                SubscriptionTool.getNetworkTypeFromManager(telephonyManager, subId));
        } catch (SecurityException e) {
            LogManager.w(TAG, "currentNetworkType: query refused: " + e.getMessage());
            return TelephonyManager.NETWORK_TYPE_UNKNOWN;
        }
    }
}
