/*
 * Gathers SIM, operator, cell and signal-strength data for the device's SIM slots from the Android
 * telephony services and turns it into DataSimInfo, DataCellInfo and DataSignalStrength beans. A
 * SIMCard slot index is mapped to a subscription id through SubscriptionTool, and most queries
 * then run on a TelephonyManager created for that subscription. Cell lists go through
 * dispatchCellInfo, which splits them into the registered main cell and its neighbours and reports
 * each through callbacks. When that yields nothing, getMainCellInfoAsync falls back to a
 * cell-location callback on the slot's PhoneStateListenerImpl. A subscription counts as NSA only
 * when it reports LTE and its ServiceState shows NR.
 */
package com.huawei.hms.petalspeed.mobileinfo.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.telephony.CellIdentityNr;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoTdscdma;
import android.telephony.CellInfoWcdma;
import android.telephony.ServiceState;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.huawei.hms.petalspeed.mobileinfo.NetworkTypeTool;
import com.huawei.hms.petalspeed.mobileinfo.PhoneStateListenerImpl;
import com.huawei.hms.petalspeed.mobileinfo.SafeContextCompatProxy;
import com.huawei.hms.petalspeed.mobileinfo.SubscriptionTool;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataCellInfo;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataNeighborCellInfo;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataSignalStrength;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataSimInfo;
import com.huawei.hms.petalspeed.mobileinfo.statusinfo.SIMCard;
import com.huawei.hms.petalspeed.mobileinfo.telephonyz.ECellInfo;
import com.huawei.hms.petalspeed.speedtest.common.log.LogManager;
import com.huawei.hms.petalspeed.speedtest.common.utils.DeviceUtil;
import com.huawei.hms.petalspeed.speedtest.common.utils.StringUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Wraps TelephonyManager queries for SIM, cell and signal information.
 *
 */
public class TelephonyManagerCompat {
    public static final String TAG = "TelephonyManagerCompat";

    /**
     * Matches exactly five digits: a three-digit MCC followed by a two-digit MNC. A six-digit code
     * such as 310410 does not match, so getSimInfo takes its SubscriptionInfo fallback and
     * matchesCellOperator returns false for registered cells.
     */
    public static final String OPERATOR_NUMERIC_PATTERN = "\\d{5}";

    /**
     * Substrings searched for in ServiceState.toString() by containsNrMarker; a single match is
     * enough for isNrNetwork to report NR.
     */
    public static String[] NR_STATE_MARKERS = {
        "nrState=CONNECTED",
        "nsaState=5",
        "nsaState=2",
        "mConfigRadioTech=20",
        "nrStatus=NOT_RESTRICTED",
        "isNrAvailable = true",
    };

    public final Context context;

    /**
     * Obtained once in the constructor for the default subscription; per-subscription managers are
     * derived from it with createForSubscriptionId.
     */
    public final TelephonyManager telephonyManager;

    /**
     * Single thread on which requestCellInfoUpdate delivers results, so dispatchCellInfo and the
     * caller's callbacks from getMainCellInfoAsync run here, not on the caller's thread.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Cache from operator numeric (MCC+MNC string) to carrier name, filled by getCarrierName from
     * the asset file on first use.
     */
    public final HashMap<String, String> carrierNames = new HashMap<>();

    public static final String CARRIER_NAME_FILE = "carrierName.json";

    public TelephonyManagerCompat(Context context) {
        this.context = context;

        telephonyManager = (TelephonyManager) SafeContextCompatProxy.getSystemService(
            context, Context.TELEPHONY_SERVICE
        );
    }

    /**
     * check the network is NSA or not
     *
     * @param context Context
     * @param slotIndex slot index
     * @return true or false
     */
    public boolean slotNetworkIsNsa(Context context, int slotIndex) {
        // isNsaNetwork returns false for a negative subscription id, so a slot without an active
        // subscription reports non-NSA.
        int subId = SubscriptionTool.getSubscriptionId(context, slotIndex);

        return isNsaNetwork(context, subId);
    }

    /**
     * check the default data subscription network is NSA or not.
     *
     * @param context Context
     * @return true or false
     */
    public boolean defaultNetworkIsNsa(Context context) {
        int subId = SubscriptionTool.getDefaultDataSubId(context);
        return isNsaNetwork(context, subId);
    }

    /**
     * get the default sim card.
     *
     * @return the default sim card
     */
    public SIMCard getDefaultSimcard() {
        return SubscriptionTool.getSimCard(context);
    }

    /**
     * Reads all cell info for the card's subscription and returns the signal strength of its
     * registered main cell, or null when the context, card or subscription is missing, fine
     * location is not granted, or no main cell is found.
     */
    private DataSignalStrength getSignalStrengthForCard(
        Context context, SIMCard simCard
    ) {
        if (context == null || simCard == null) {
            return null;
        }

        AtomicReference<DataSignalStrength> ref = new AtomicReference<>();
        int simCardSubId = SubscriptionTool.getSubscriptionId(
            context, simCard.slotIndex
        );
        // A negative subscription id means the slot has no usable subscription; stop before
        // creating a per-subscription manager.
        if (simCardSubId < 0) {
            return null;
        }

        int rat = SubscriptionTool.getNetworkType(context, simCardSubId);
        TelephonyManager telephonyManager = (TelephonyManager) SafeContextCompatProxy
            .getSystemService(
                context, Context.TELEPHONY_SERVICE
            );

        if (telephonyManager != null) {
            TelephonyManager subTelephonyManager = telephonyManager
                .createForSubscriptionId(simCardSubId);

            if (
                SafeContextCompatProxy.checkSelfPermission(
                    context, Manifest.permission.ACCESS_FINE_LOCATION
                )
            ) {
                // getAllCellInfo is synchronous, so dispatchCellInfo runs its callbacks before
                // returning and ref is filled by the time it is read below.
                List<CellInfo> cellInfos = subTelephonyManager.getAllCellInfo();

                // Only the signal strength callback is of interest here; the main and neighbour
                // cell callbacks are no-ops.
                dispatchCellInfo(
                    simCard,
                    subTelephonyManager,
                    simCardSubId,
                    rat,
                    cellInfos,
                    cellInfo -> {},
                    neighborCellInfos -> {},
                    dataSignalStrength -> {
                        ref.set(dataSignalStrength);
                    }
                );
            }
        }
        // Stays null when dispatchCellInfo returned false before calling back (unknown network
        // type, empty list, no registered cell).
        return ref.get();
    }

    /**
     * get signal data for default signals.
     *
     * @param generate unused parameter
     * @param timeUnit unused parameter
     * @return the signal data
     */
    public DataSignalStrength getSignalData(
        long generate, TimeUnit timeUnit
    ) {
        // The primary value comes from NetworkTypeTool for the default data subscription; the
        // cell-info value for the default SIM card is attached to it as a substitute.
        int defaultDataSubId = SubscriptionTool.getDefaultDataSubId(context);
        DataSignalStrength defaultStrength = NetworkTypeTool.getSignalStrength(
            context, defaultDataSubId
        );

        DataSignalStrength cardStrength = getSignalStrengthForCard(
            context, getDefaultSimcard()
        );

        // The substitute is attached only when both values exist; if the primary value is null the
        // method returns null even when the cell-info value is present.
        if (defaultStrength != null && cardStrength != null) {
            defaultStrength.setSubstitute(cardStrength);
        }

        return defaultStrength;
    }

    /**
     * check the network used is NSA or not.
     *
     * @param context Context
     * @param subId subscription id
     * @return true or false
     */
    private boolean isNsaNetwork(Context context, int subId) {
        // Negative subscription ids and a missing context are treated as non-NSA instead of being
        // queried.
        if (context == null || subId < 0) {
            return false;
        }

        TelephonyManager telephonyManager = (TelephonyManager) SafeContextCompatProxy
            .getSystemService(context, Context.TELEPHONY_SERVICE);

        if (telephonyManager == null) {
            return false;
        }

        int networkType = SubscriptionTool.getNetworkTypeCompat(
            telephonyManager, subId
        );

        // NSA is only checked when the subscription reports LTE as its network type; any other
        // type, including NR itself, returns false.
        if (networkType != TelephonyManager.NETWORK_TYPE_LTE) {
            return false;
        }

        // Coarse location is required before reading the ServiceState in isNrNetwork; without it
        // the answer is false.
        if (SafeContextCompatProxy
            .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return isNsaForSubscription(telephonyManager, subId);
        }
        return false;
    }

    /**
     * get the sim info.
     *
     * @param simCard sim card
     * @return the sim info
     */
    @SuppressLint("HardwareIds")
    public DataSimInfo getSimInfo(SIMCard simCard) {
        // An empty bean is returned, not null, for every early exit, so callers always get an
        // object with only the fields that could be filled.
        DataSimInfo simInfo = new DataSimInfo();

        if (simCard == null) {
            return simInfo;
        }

        // Without READ_PHONE_STATE no subscription or operator data is read and the empty bean is
        // returned.
        if (
            !SafeContextCompatProxy.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE
            )
        ) {
            return simInfo;
        }
        final SubscriptionManager subscriptionManager = (SubscriptionManager) SafeContextCompatProxy
            .getSystemService(
                context, Context.TELEPHONY_SUBSCRIPTION_SERVICE
            );

        if (subscriptionManager == null) {
            return simInfo;
        }

        SubscriptionInfo subscriptionInfo = subscriptionManager
            .getActiveSubscriptionInfoForSimSlotIndex(
                simCard.slotIndex
            );

        if (subscriptionInfo == null) {
            return simInfo;
        }

        int subscriptionId = subscriptionInfo.getSubscriptionId();
        if (subscriptionId < 0) {
            return simInfo;
        }

        TelephonyManager subTelephonyManager = telephonyManager
            .createForSubscriptionId(subscriptionId);

        String operatorNumeric = "";
        ServiceState serviceState = subTelephonyManager.getServiceState();
        if (serviceState != null) {
            operatorNumeric = serviceState.getOperatorNumeric();
        }

        // 如果获取到的运营商号不是一个5位数字形式，重新获取
        if (StringUtil.isEmpty(operatorNumeric) || !operatorNumeric.matches(OPERATOR_NUMERIC_PATTERN)) {
            // Second source for the operator numeric; if it is still not five digits, the else
            // branch below rebuilds it from the SubscriptionInfo.
            operatorNumeric = subTelephonyManager.getNetworkOperator();
        }
        // Looked up before validation; the result is only applied in the five-digit branch, while
        // the other branch does its own lookup.
        String operatorName = getCarrierName(operatorNumeric);

        if (!StringUtil.isEmpty(operatorNumeric) && operatorNumeric.matches(OPERATOR_NUMERIC_PATTERN)) {
            // The first three digits give the MCC and the rest the MNC, e.g. "46001" gives mcc 460
            // and mnc 1; the bean is marked active only when both parse to non-negative values.
            int mcc = StringUtil.stringToInteger(
                operatorNumeric.substring(0, 3), -1
            );
            int mnc = StringUtil.stringToInteger(operatorNumeric.substring(3), -1);
            if (mcc >= 0 && mnc >= 0) {
                simInfo.setMcc(mcc);
                simInfo.setMnc(mnc);
                simInfo.setActive(true);
            }
            if (operatorName != null) {
                simInfo.setOperatorName(operatorName);
                simInfo.setSimCarrierName(operatorName);
            }
        } else {
            // Rebuilds the code by zero-padding the MCC to three and the MNC to two digits, e.g.
            // mcc 460 and mnc 1 give "46001"; this path only sets the carrier name, not mcc, mnc
            // or the active flag.
            String parsedOperatorNumeric = String.format(Locale.getDefault(), "%03d", subscriptionInfo.getMcc())
                + String.format(Locale.getDefault(), "%02d", subscriptionInfo.getMnc());
            String parsedOperatorName = getCarrierName(parsedOperatorNumeric);
            if (parsedOperatorName != null) {
                simInfo.setOperatorName(parsedOperatorName);
                simInfo.setSimCarrierName(parsedOperatorName);
            }
        }

        // ICCID, IMSI and phone number are filled on both branches once a valid subscription was
        // found.
        simInfo.setIccid(subscriptionInfo.getIccId());
        simInfo.setImsi(getImsi(subTelephonyManager, subscriptionId));
        simInfo.setPhoneNum(getPhoneNumber(subTelephonyManager, subscriptionId));

        return simInfo;
    }

    /**
     * set signal cb.
     *
     * @param simCard simcard
     * @param cb the callback function
     */
    public void setSignalListener(
        SIMCard simCard,
        IDataCallback<List<DataSignalStrength>> cb
    ) {
        // Each SIM card has its own listener instance; a null listener means nothing can be
        // registered for this slot.
        PhoneStateListenerImpl listener = PhoneStateListenerImpl
            .getInstance(context, simCard);

        if (listener == null) {
            return;
        }

        int subId = SubscriptionTool.getSubscriptionId(
            context, simCard.slotIndex
        );

        if (subId < 0) {
            return;
        }

        // Replaces the listener's previous signal strength callback; every non-null update is
        // converted and handed to cb as a one-element list.
        listener.setSignalStrengthCallback(strength -> {
            if (strength == null) {
                return;
            }

            // The subscription id and network type are re-read on each update so the conversion
            // follows the slot's current state, while the cell-info lookup below uses the subId
            // captured at registration.
            int currentSubId = SubscriptionTool.getSubscriptionId(context, simCard.slotIndex);
            int networkType = SubscriptionTool.getNetworkType(context, currentSubId);
            DataSignalStrength cellInfoStrength = ECellInfo.toDataSignalStrength(context, networkType, strength,
                currentSubId);
            if (cellInfoStrength != null) {
                TelephonyManager telephonyManager = (TelephonyManager) SafeContextCompatProxy
                    .getSystemService(context, Context.TELEPHONY_SERVICE);
                if (telephonyManager != null) {
                    TelephonyManager subTelephonyManager = telephonyManager
                        .createForSubscriptionId(subId);

                    if (SafeContextCompatProxy
                        .checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        List<CellInfo> cellInfos = subTelephonyManager.getAllCellInfo();
                        // Runs synchronously and attaches the registered main cell's strength as a
                        // substitute on cellInfoStrength before cb is called; as a side effect
                        // dispatchCellInfo clears this slot's cell location callback.
                        dispatchCellInfo(
                            simCard,
                            subTelephonyManager,
                            subId,
                            networkType,
                            cellInfos,
                            cellInfo -> {},
                            neighborCellInfos -> {},
                            cellInfoStrength::setSubstitute
                        );
                    }
                }
                // Called even when the cell-info substitute could not be attached, e.g. without
                // fine location permission.
                cb.callback(Arrays.asList(cellInfoStrength));
            }
        });
        // Starts listening on a manager bound to the subscription resolved at registration time.
        listener.listen(telephonyManager.createForSubscriptionId(subId));
    }

    private boolean dispatchCellInfo(
        SIMCard simCard,
        TelephonyManager subTelephonyManager,
        int subId,
        int rat,
        List<CellInfo> cellInfos,
        IDataCallback<DataCellInfo> mainCellInfoCb,
        IDataCallback<List<DataNeighborCellInfo>> neighbourCellInfoCb,
        IDataCallback<DataSignalStrength> signalStrengthCallback
    ) {
        // Clears any pending cell-location callback for this SIM first, so a location fallback
        // registered by an earlier request does not report after this dispatch.
        clearCellInfoListener(simCard);

        // A false result from any early exit lets getMainCellInfoAsync fall back to the cell
        // location.
        if (rat == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            return false;
        }

        if (cellInfos == null || cellInfos.isEmpty()) {
            return false;
        }

        // Counts registered cells to detect a list that mixes cells of several SIMs, one
        // registered cell each.
        int registeredCount = 0;

        for (CellInfo info : cellInfos) {
            if (info.isRegistered()) {
                registeredCount++;
            }
        }

        // With more than one registered cell the list is cut down to the group belonging to this
        // SIM; that group may be null when this SIM has none.
        if (registeredCount > 1) {
            cellInfos = groupCellInfoBySim(simCard, cellInfos);
        }

        List<CellInfo> cellInfoList = cellInfos;
        if (cellInfoList == null) {
            cellInfoList = new ArrayList<>();
        }

        List<CellInfo> neighbourCellInfos = new ArrayList<>();
        CellInfo mainCellInfo = null;

        // Registered cells become the main cell and all others neighbours; after grouping each
        // group starts with exactly one registered cell.
        for (CellInfo cellInfo : cellInfoList) {
            if (cellInfo.isRegistered()) {
                mainCellInfo = cellInfo;
            } else {
                neighbourCellInfos.add(cellInfo);
            }
        }

        // No registered cell means no main cell to report; none of the callbacks has been called
        // at this point.
        if (mainCellInfo == null) {
            return false;
        }
        // mainCellInfoCb is called unconditionally, so callers must pass a non-null callback,
        // while signalStrengthCallback may be null.
        DataCellInfo mainDataCellInfo = ECellInfo.toDataCellInfo(context, mainCellInfo, rat, subId);
        mainCellInfoCb.callback(mainDataCellInfo);

        DataSignalStrength mainCellSignalStrength = ECellInfo.toDataSignalStrength(context, mainCellInfo, rat, subId);
        if (signalStrengthCallback != null) {
            signalStrengthCallback.callback(mainCellSignalStrength);
        }

        List<DataNeighborCellInfo> neighbourCells = new ArrayList<>();
        // Each neighbour is converted into a pair of cell info and signal strength using the
        // serving network type and subscription.
        for (CellInfo cellInfo : neighbourCellInfos) {
            if (cellInfo == null) {
                continue;
            }
            DataSignalStrength ss = ECellInfo.toDataSignalStrength(context, cellInfo, rat, subId);
            DataCellInfo dci = ECellInfo.toDataCellInfo(context, cellInfo, rat, subId);
            DataNeighborCellInfo nci = new DataNeighborCellInfo(dci, ss);
            neighbourCells.add(nci);
        }
        // The neighbour callback always gets a list, empty when there were no unregistered cells.
        neighbourCellInfoCb.callback(neighbourCells);
        return true;
    }

    /**
     * The callback function object of the function TelephonyManager.requestCellInfoUpdate.
     */
    public static class CellInfoForwarder extends TelephonyManager.CellInfoCallback {
        public IDataCallback<List<CellInfo>> callback;

        /**
         * constructor.
         *
         * @param cb callback
         */
        public CellInfoForwarder(IDataCallback<List<CellInfo>> cb) {
            callback = cb;
        }

        /**
         * set callback function.
         *
         * @param cb the callback function
         */
        public void setCallback(IDataCallback<List<CellInfo>> cb) {
            callback = cb;
        }

        @Override
        public void onCellInfo(List<CellInfo> list) {
            // Reads the field once into a local so a concurrent setCallback(null) between the null
            // check and the call cannot cause a null dereference.
            IDataCallback<List<CellInfo>> cb = callback;
            if (cb != null) {
                cb.callback(list);
            }
        }
    }

    private void clearCellInfoListener(SIMCard simCard) {
        PhoneStateListenerImpl listener = PhoneStateListenerImpl
            .getInstance(context, simCard);

        if (listener == null) {
            return;
        }

        // Removing the callback stops a pending fallback in fetchCellInfoFromLocation from
        // delivering a result.
        listener.setCellLocationCallback(null);
    }

    private void fetchCellInfoFromLocation(SIMCard simCard, int subId, int rat,
        IDataCallback<DataCellInfo> mainCell, IDataCallback<List<DataNeighborCellInfo>> neighbourCell) {
        PhoneStateListenerImpl listener = PhoneStateListenerImpl.getInstance(context, simCard);
        if (listener == null) {
            return;
        }

        // The callback converts the reported cell location into a DataCellInfo for the main cell;
        // no neighbour data exists on this path.
        listener.setCellLocationCallback(cellLocation -> {
            int finalRat = rat;
            int networkMode = 0;
            // An unknown type is taken from the location class; with a known type the mode comes
            // from ConnectivityManagerCompat.getNetworkMode.
            if (finalRat == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
                if (cellLocation instanceof GsmCellLocation) {
                    networkMode = ConnectivityManagerCompat.MODE_2G_GSM;
                    finalRat = TelephonyManager.NETWORK_TYPE_EDGE;
                } else {
                    networkMode = ConnectivityManagerCompat.MODE_2G_CDMA;
                    finalRat = TelephonyManager.NETWORK_TYPE_CDMA;
                }
            } else {
                networkMode = MobileInfoManager.getInstance().getConnectivityManagerCompat().getNetworkMode(finalRat);
            }
            // From getMainCellInfoAsync rat is never unknown here, because that method returns
            // earlier for an unknown type.
            DataCellInfo mainDataCellInfo = ECellInfo.fromType(finalRat).parseCellLocation(cellLocation);
            mainDataCellInfo.setActualNetwork(finalRat);
            mainDataCellInfo.setNetworkMode(networkMode);
            mainCell.callback(mainDataCellInfo);
            // Neighbour cells cannot be derived from a cell location, so the neighbour callback
            // receives null.
            neighbourCell.callback(null);
        });
        // The callback only fires once the listener is registered on the subscription's manager.
        listener.listen(telephonyManager.createForSubscriptionId(subId));
    }

    /**
     * obtain the phone number for the sim card.
     *
     * @param subscriptionId subscription id
     * @return the phone number
     */
    private String getPhoneNumber(TelephonyManager stm, int subscriptionId) {
        if (null == stm || subscriptionId < 0) {
            return "";
        }
        // Any Throwable from the telephony call, e.g. a missing phone-number permission, is turned
        // into an empty string.
        try {
            TelephonyManager subTelephonyManager = stm
                .createForSubscriptionId(subscriptionId);

            return subTelephonyManager.getLine1Number();

        } catch (Throwable e) {
            LogManager.d(TAG, "getImsi:  getImsi by reflect failed");

            return "";
        }
    }

    /**
     * obtain main cell info from default sim card.
     *
     * @return the main cell info
     */
    public DataCellInfo getMainCellInfo() {
        // Blocks the calling thread for up to 2 seconds. Returns null on timeout or interrupt. It
        // also returns null after waiting the full 2 seconds when getMainCellInfoAsync returns
        // early without calling back (no SIM or a missing permission).
        SIMCard simCard = SubscriptionTool.getSimCard(context);
        // The latch is released only by the main-cell callback; the neighbour callback is ignored
        // here.
        CountDownLatch mDataCountDownLatch = new CountDownLatch(1);

        AtomicReference<DataCellInfo> mainCellRef = new AtomicReference<>();
        getMainCellInfoAsync(simCard, mainCellInfo -> {
            mainCellRef.set(mainCellInfo);
            mDataCountDownLatch.countDown();
        }, neighbourInfos -> {

        });
        try {
            // When getMainCellInfoAsync calls back with null (negative subscription id or unknown
            // network type) the latch is released at once and null is returned without waiting.
            boolean await = mDataCountDownLatch.await(2L, TimeUnit.SECONDS);
            LogManager.d(TAG, "getMainCellInfo: await timeout?:   " + (!await));
        } catch (InterruptedException e) {
            LogManager.d(TAG, "getMainCellInfo: get main cell info failed !!!");
        }
        return mainCellRef.get();
    }

    /**
     * Checks that a cell's technology class matches the network type, and, for a registered cell
     * with checkMnc set, that its MNC equals the last two digits of the network operator.
     * Unregistered cells, or checkMnc false, pass after the type check.
     */
    public boolean matchesCellOperator(TelephonyManager subTelephonyManager, int rat, CellInfo info,
        boolean checkMnc) {
        if (subTelephonyManager == null || info == null) {
            return false;
        }

        ECellInfo ratType = ECellInfo.fromType(rat);
        if (ratType == ECellInfo.TYPE_OTHER) {
            return false;
        }

        // Stays empty for a CellInfo subclass not handled below, which fails the registered-cell
        // check.
        String mnc = "";
        if (info instanceof CellInfoGsm) {
            if (ratType != ECellInfo.TYPE_GSM) {
                return false;
            }

            mnc = String.format(
                Locale.getDefault(),
                "%02d",
                ((CellInfoGsm) info).getCellIdentity().getMnc()
            );
        } else if (info instanceof CellInfoCdma) {
            if (ratType != ECellInfo.TYPE_CDMA) {
                return false;
            }
            mnc = "03";
        } else if (info instanceof CellInfoWcdma) {
            if (ratType != ECellInfo.TYPE_WCDMA) {
                return false;
            }

            mnc = String.format(
                Locale.getDefault(),
                "%02d",
                ((CellInfoWcdma) info).getCellIdentity().getMnc()
            );
        } else if (info instanceof CellInfoLte) {
            if (ratType != ECellInfo.TYPE_LTE) {
                return false;
            }

            mnc = String.format(
                Locale.getDefault(),
                "%02d",
                ((CellInfoLte) info).getCellIdentity().getMnc()
            );
        } else if (info instanceof CellInfoTdscdma) {
            if (ratType != ECellInfo.TYPE_TD_SCDMA) {
                return false;
            }
            mnc = ((CellInfoTdscdma) info).getCellIdentity().getMncString();
        } else if (info instanceof CellInfoNr) {
            if (ratType != ECellInfo.TYPE_NR) {
                return false;
            }
            mnc = ((CellIdentityNr) ((CellInfoNr) info).getCellIdentity()).getMncString();
        }

        // Example: operator "46001" gives "01", and a GSM cell with MNC 1 is formatted as "01", so
        // they match.
        if (info.isRegistered() && checkMnc) {
            if (StringUtil.isEmpty(mnc)) {
                return false;
            }

            // The operator must be exactly five digits; any other length fails the match.
            String mccMnc = subTelephonyManager.getNetworkOperator();

            // OperatorNumeric format: mccmnc, eg:22210
            return !StringUtil.isEmpty(mnc) && mccMnc.matches(OPERATOR_NUMERIC_PATTERN) && StringUtil
                .isEqual(mnc, mccMnc.substring(3));
        }
        return true;
    }

    /**
     * obtain main cell info.
     *
     * @param simCard sim card
     * @param mainCellInfoCallback the callback function to receive mainCellInfo
     * @param neighbourCellInfoCallback the callback function to receive neighbourCellInfo
     */
    public void getMainCellInfoAsync(SIMCard simCard, IDataCallback<DataCellInfo> mainCellInfoCallback,
        IDataCallback<List<DataNeighborCellInfo>> neighbourCellInfoCallback) {
        // Returns without calling either callback when the card is null or permissions are
        // missing, so callers waiting on a callback must use a timeout.
        if (simCard == null) {
            return;
        }

        if (
            !SafeContextCompatProxy.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) || !SafeContextCompatProxy.checkSelfPermission(
                context, Manifest.permission.READ_PHONE_STATE
            )
        ) {
            return;
        }

        int subId = SubscriptionTool.getSubscriptionId(
            context,
            simCard.slotIndex
        );
        // Uses the base manager with the subscription id to read the current network type.
        int rat = SubscriptionTool.getNetworkTypeCompat(telephonyManager, subId);

        // Both callbacks receive null and any pending location callback is cleared, so waiting
        // callers are released with no data.
        if (subId < 0 || rat == TelephonyManager.NETWORK_TYPE_UNKNOWN) {
            mainCellInfoCallback.callback(null);
            neighbourCellInfoCallback.callback(null);
            clearCellInfoListener(simCard);
            return;
        }

        // The cell info request is sent on a manager bound to this subscription, with results
        // delivered on the executor thread.
        TelephonyManager subTelephonyManager = telephonyManager.createForSubscriptionId(subId);

        // request fresh cell info; if it cannot be used, fall back to the cell location
        // as the main cell, without neighbour cells.
        subTelephonyManager.requestCellInfoUpdate(executor, new CellInfoForwarder(
                cellInfos -> {
                    boolean setResult = dispatchCellInfo(
                        simCard,
                        subTelephonyManager,
                        subId,
                        rat,
                        cellInfos,
                        mainCellInfoCallback,
                        neighbourCellInfoCallback,
                        null
                    );
                    // dispatchCellInfo returns false only before calling any callback, so the
                    // location fallback never doubles a result already delivered.
                    if (!setResult) {
                        fetchCellInfoFromLocation(simCard, subId, rat, mainCellInfoCallback,
                            neighbourCellInfoCallback);
                    }
                }
            )
        );
    }

    /**
     * clear signal cb.
     */
    public void stopSignalListener() {
        // Resets every SIM card's listener; listeners that getInstance cannot provide are skipped.
        for (SIMCard simCard : SIMCard.values()) {
            PhoneStateListenerImpl listener = PhoneStateListenerImpl.getInstance(context, simCard);
            if (listener != null) {
                listener.resetAndListen(telephonyManager);
            }
        }
    }

    /**
     * Returns the value reported by ServiceStateEx through reflection, or -1 when the state is
     * null or the reflective call fails.
     */
    public static int getConfigRadioTechnology(ServiceState serviceState) {
        if (serviceState == null) {
            return -1;
        }

        int configRadioTech = -1;
        try {
            Class<?> serviceStateExClass = Class.forName("com.huawei.android.telephony.ServiceStateEx");
            Method method = serviceStateExClass.getDeclaredMethod("getConfigRadioTechnology", ServiceState.class);
            // Invoked as a static method with the ServiceState as its only argument.
            configRadioTech = (int) method.invoke(null, serviceState);
        } catch (ClassNotFoundException | NoSuchMethodException | IllegalAccessException
            | InvocationTargetException  e) {
            LogManager.i(TAG, "getConfigRadioTechnology method invoke by  reflect  failed !!");
        }
        LogManager.d(TAG, "networkTypeOnHw: getConfigRadioTechnology invoked and the result: " + configRadioTech);
        return configRadioTech;
    }

    /**
     * Does a plain substring search, so a marker inside a longer token also matches.
     */
    private boolean containsNrMarker(String serviceStateString) {
        for (String marker : NR_STATE_MARKERS) {
            if (serviceStateString.contains(marker)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides NR from the ServiceState of the given manager: on devices where
     * DeviceUtil.isHuaweiMobile holds, a non-negative reflective value decides alone, otherwise
     * the marker scan is used.
     */
    private boolean isNrNetwork(TelephonyManager telephonyManager) {
        ServiceState serviceState = telephonyManager.getServiceState();

        if (DeviceUtil.isHuaweiMobile()) {
            int configRadioTech = getConfigRadioTechnology(serviceState);
            // -1 from getConfigRadioTechnology means no answer, so the string scan below is tried;
            // any other value decides the result by comparing with 20.
            if (configRadioTech >= 0) {
                return configRadioTech == 20;
            }
        }

        // A null ServiceState or an exception while scanning it is reported as non-NR.
        if (serviceState != null) {
            try {
                if (containsNrMarker(serviceState.toString())) {
                    return true;
                }
            } catch (Throwable t) {
                LogManager.w(TAG, "adjust NetworkType is nr or not  failed !!! ");
                return false;
            }
        }
        return false;
    }

    private boolean isNsaForSubscription(TelephonyManager telephonyManager, int subId) {
        if (telephonyManager == null) {
            return false;
        }
        // The check runs on a manager bound to subId so the ServiceState read belongs to that
        // subscription.
        return isNrNetwork(telephonyManager.createForSubscriptionId(subId));
    }

    /**
     * Splits a mixed list into per-SIM groups, each starting at a registered cell. Example:
     * R1,N,N,R2,N gives group 0 = [R1,N,N] and group 1 = [R2,N]; the group for currentSim is
     * returned.
     */
    private List<CellInfo> groupCellInfoBySim(SIMCard currentSim, List<CellInfo> cellInfos) {
        HashMap<SIMCard, List<CellInfo>> grouped = new HashMap<>();
        int simIndex = -1;
        for (CellInfo item : cellInfos) {
            // Each registered cell starts a new group with an empty list keyed by the next index.
            if (item.isRegistered()) {
                simIndex++;
                grouped.put(SIMCard.getInstance(simIndex), new ArrayList<CellInfo>());
            }
            // Cells before the first registered cell (index -1) and cells in a third or later
            // group are not added to any group.
            if (simIndex >= 0 && simIndex <= 1) {
                List<CellInfo> list = grouped.get(SIMCard.getInstance(simIndex));
                if (list == null) {
                    continue;
                }
                list.add(item);
            }
        }
        // Returns null when currentSim has no group.
        return grouped.get(currentSim);
    }

    /**
     * Returns null for an empty code or when the code is not in the asset table.
     */
    private String getCarrierName(String operatorNumeric) {
        if (StringUtil.isEmpty(operatorNumeric)) {
            return null;
        }

        try {
            // The asset is parsed only while the cache is empty; if reading or parsing fails, the
            // next call tries again.
            if (carrierNames.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                try (InputStream stream = context.getAssets().open(CARRIER_NAME_FILE);
                    BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        sb.append(line);
                    }
                }
                JSONArray contents = new JSONArray(sb.toString());
                int len = contents.length();
                for (int i = 0; i < len; i++) {
                    JSONArray row = (JSONArray) contents.get(i);
                    // Each row is a JSON array whose element at index 2 is used as the operator
                    // numeric key and element at index 1 as the carrier name.
                    carrierNames.put(row.getString(2), row.getString(1));
                }
            }
        } catch (IOException | JSONException oe) {
            LogManager.i(TAG, "getCarrierName:  read carrier resource failed!!!");
        }
        // A partially parsed file keeps the rows read before the failure.
        return carrierNames.get(operatorNumeric);
    }

    private String getImsi(TelephonyManager subTelephonyManager, int subscriptionId) {
        return "";
    }

    /**
     * Determine whether the current network type is NSA
     *
     * @param subId Subscription ID
     * @param dataNetworkType current network type
     * @return true if the network is NSA, otherwise false
     */
    public boolean checkNsaWithPermission(int subId, int dataNetworkType) {
        // Only an LTE network type can be NSA; the type is taken from the caller, not read from
        // the subscription.
        if (dataNetworkType != TelephonyManager.NETWORK_TYPE_LTE) {
            return false;
        }

        // Unlike isNsaNetwork, READ_PHONE_STATE is needed in addition to coarse location, and the
        // shared default manager is used.
        if (SafeContextCompatProxy.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
            && SafeContextCompatProxy.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            return isNsaForSubscription(telephonyManager, subId);
        }
        return false;
    }
}
