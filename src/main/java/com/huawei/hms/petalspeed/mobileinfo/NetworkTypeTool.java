/*
 * Turns the callback-based telephony listener into blocking calls that return a network type or a
 * signal strength for one subscription, waiting at most one second for the answer. The blocking
 * methods hand a callback to one of two shared static collectors. Each collector registers a
 * PhoneStateListenerImpl on a subscription-specific TelephonyManager, passes the reported value to
 * every queued callback, then unregisters and resets. A CountDownLatch and an AtomicReference
 * carry the value from the listener's worker thread back to the waiting caller, and on timeout the
 * caller gets whatever the reference still holds, 0 or null.
 */
package com.huawei.hms.petalspeed.mobileinfo;

import android.content.Context;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.huawei.hms.petalspeed.mobileinfo.api.IDataCallback;
import com.huawei.hms.petalspeed.mobileinfo.bean.DataSignalStrength;
import com.huawei.hms.petalspeed.mobileinfo.telephonyz.ECellInfo;
import com.huawei.hms.petalspeed.speedtest.common.log.LogManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class NetworkTypeTool {
    public static final String TAG = "NetworkTypePhoneStateListener";

    /**
     * Shared by every getNetworkTypeAsync call, so concurrent callers join one in-flight request
     * instead of each registering its own listener.
     */
    public static NetworkTypeCollector networkTypeCollector = new NetworkTypeCollector();
    public static SignalStrengthCollector signalStrengthCollector = new SignalStrengthCollector();

    /**
     * This function is deprecated, should not use it
     */
    @Deprecated
    public static int getNetworkType(TelephonyManager telephonyManager, int subId) {
        // This path builds a fresh listener for each call instead of using a collector. The
        // reference starts at 0, so a timeout returns 0, the unknown network type.
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicReference<Integer> reference = new AtomicReference<>(0);

        PhoneStateListenerImpl phoneStateListener = PhoneStateListenerImpl.createForSubId(subId);
        if (phoneStateListener == null) {
            return 0;
        }

        phoneStateListener.setDataConnectionCallback(result -> {
            reference.set(result);
            countDownLatch.countDown();
        });

        TelephonyManager subTelephonyManager = telephonyManager.createForSubscriptionId(subId);
        subTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        try {
            // Blocks the calling thread for up to one second. doItInTime is false on timeout; the
            // listener is still unregistered and the preset 0 is returned.
            boolean doItInTime = countDownLatch.await(1, TimeUnit.SECONDS);
            subTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            int result = reference.get();
            LogManager.d(TAG, "getNetworkType: waiting for networkType is time out?: " + !doItInTime);
            return result;
        } catch (InterruptedException e) {
            // Interruption is handled like a timeout: the listener is removed and 0 is returned.
            LogManager.i(TAG, "getNetworkType timeout !!");
            subTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
        }
        return 0;
    }

    /**
     * Returns null for a null context, a negative subId, a missing TelephonyManager, a timeout or
     * an interruption. The network type is read first because ECellInfo needs it to interpret the
     * SignalStrength. That read can itself wait up to one second in getNetworkTypeAsync, so the
     * whole call may block for about two seconds.
     */
    public static DataSignalStrength getSignalStrength(Context context, int subId) {
        if (context == null || subId < 0) {
            return null;
        }

        TelephonyManager telephonyManager = (TelephonyManager) SafeContextCompatProxy.getSystemService(context, Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return null;
        }

        int networkType = SubscriptionTool.getNetworkType(context, subId);
        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicReference<DataSignalStrength> reference = new AtomicReference<>();
        // Unlike the network-type reference, this one starts empty, so a timeout returns null
        // rather than a default value.
        SignalStrengthCollector.requestSignalStrengthFor(signalStrengthCollector, context, telephonyManager, subId, networkType, result -> {
            reference.set(result);
            countDownLatch.countDown();
        });

        try {
            boolean doItInTime = countDownLatch.await(1, TimeUnit.SECONDS);
            DataSignalStrength result = reference.get();
            LogManager.d(TAG, "getNetworkType: waiting for networkType is time out?: " + !doItInTime);
            return result;
        } catch (InterruptedException e) {
            LogManager.i(TAG, "getNetworkType timeout !!");
        }
        return null;
    }

    /**
     * Returns 0 at once for a null manager or a negative subId, and also returns 0 when no value
     * arrives within one second.
     */
    public static int getNetworkTypeAsync(TelephonyManager telephonyManager, int subId) {
        if (telephonyManager == null || subId < 0) {
            return 0;
        }

        CountDownLatch countDownLatch = new CountDownLatch(1);
        AtomicReference<Integer> reference = new AtomicReference<>(0);

        NetworkTypeCollector.requestNetworkTypeFor(networkTypeCollector, telephonyManager, subId, result -> {
            reference.set(result);
            countDownLatch.countDown();
        });
        try {
            boolean doItInTime = countDownLatch.await(1, TimeUnit.SECONDS);
            int result = reference.get();
            LogManager.d(TAG, "getNetworkType: waiting for networkType is time out?: " + !doItInTime);
            return result;
        } catch (InterruptedException e) {
            LogManager.i(TAG, "getNetworkType timeout !!");
        }
        return 0;
    }

    /**
     * Coalesces concurrent network-type requests, with all state guarded by the collector's
     * monitor. requesting marks a registered listener that is still waiting for its callback.
     * listeners caches one PhoneStateListenerImpl per subId for reuse across rounds.
     */
    public static class NetworkTypeCollector {
        public boolean requesting = false;
        public final List<IDataCallback<Integer>> callbacks = new ArrayList<>();
        public final HashMap<Integer, PhoneStateListenerImpl> listeners = new HashMap<>();

        private synchronized PhoneStateListenerImpl getListener(int subId) {
            // On a cache miss a listener is created. createForSubId returns null only for a
            // negative subId, and null is never cached, so a later call tries again.
            PhoneStateListenerImpl listener = listeners.get(subId);
            if (listener == null) {
                listener = PhoneStateListenerImpl.createForSubId(subId);
                if (listener != null) {
                    listeners.put(subId, listener);
                }
            }
            return listener;
        }

        private synchronized void requestNetworkType(TelephonyManager telephonyManager, int subId,
            IDataCallback<Integer> callback) {
            if (telephonyManager == null || subId < 0 || callback == null) {
                return;
            }

            // The callback is queued before the requesting check. A caller arriving while a
            // request is in flight is therefore answered with that request's value, even if it
            // passed a different subId.
            callbacks.add(callback);
            if (requesting) {
                return;
            }

            requesting = true;

            TelephonyManager subTelephonyManager = telephonyManager.createForSubscriptionId(subId);
            PhoneStateListenerImpl phoneStateListener = getListener(subId);
            // Runs on the listener's worker thread. Delivering, unregistering, clearing and
            // resetting all happen under the collector's monitor, so they form one step against
            // new requests. A caller therefore cannot enqueue after delivery but before the clear
            // and be dropped.
            phoneStateListener.setDataConnectionCallback(networkType -> {
                synchronized (NetworkTypeCollector.this) {
                    for (IDataCallback<Integer> callback1 : callbacks) {
                        callback1.callback(networkType);
                    }
                    subTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    callbacks.clear();
                    requesting = false;
                }
            });
            // Registering opens the round; the callback above closes it by passing LISTEN_NONE.
            subTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_DATA_CONNECTION_STATE);
        }

        public static void requestNetworkTypeFor(NetworkTypeCollector collector,
                TelephonyManager telephonyManager, int subId, IDataCallback<Integer> callback) {
            collector.requestNetworkType(telephonyManager, subId, callback);
        }
    }

    /**
     * Uses the same coalescing scheme as NetworkTypeCollector, but for signal strength. The
     * SignalStrength is converted to DataSignalStrength once per round, before the monitor is
     * taken, and the same result object goes to every queued callback.
     */
    public static class SignalStrengthCollector {
        public boolean requesting = false;
        public final List<IDataCallback<DataSignalStrength>> callbacks = new ArrayList<>();
        public final HashMap<Integer, PhoneStateListenerImpl> listeners = new HashMap<>();

        private synchronized void requestSignalStrength(Context context, TelephonyManager telephonyManager,
            int subId, int networkType, IDataCallback<DataSignalStrength> callback) {
            if (telephonyManager == null || subId < 0 || callback == null) {
                return;
            }

            callbacks.add(callback);
            if (requesting) {
                return;
            }

            requesting = true;

            TelephonyManager subTelephonyManager = telephonyManager.createForSubscriptionId(subId);
            PhoneStateListenerImpl phoneStateListener = getListener(subId);
            phoneStateListener.setSignalStrengthCallback((SignalStrength strength) -> {
                // context, networkType and subId are the values from the caller that opened the
                // round, so queued callers get a result built from them.
                DataSignalStrength result = ECellInfo.toDataSignalStrength(context, networkType, strength, subId);
                synchronized (SignalStrengthCollector.this) {
                    for (IDataCallback<DataSignalStrength> callback1 : callbacks) {
                        callback1.callback(result);
                    }
                    subTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
                    callbacks.clear();
                    requesting = false;
                }
            });
            subTelephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
        }

        public static void requestSignalStrengthFor(SignalStrengthCollector collector,
            Context context, TelephonyManager telephonyManager, int subId, int networkType,
            IDataCallback<DataSignalStrength> callback) {
            collector.requestSignalStrength(context, telephonyManager, subId, networkType, callback);
        }

        private synchronized PhoneStateListenerImpl getListener(int subId) {
            PhoneStateListenerImpl listener = listeners.get(subId);
            if (listener == null) {
                listener = PhoneStateListenerImpl.createForSubId(subId);
                if (listener != null) {
                    listeners.put(subId, listener);
                }
            }
            return listener;
        }
    }
}
