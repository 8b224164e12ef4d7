/*
 * A PhoneStateListener that forwards telephony events to optional per-event callbacks and tracks
 * which events it should be registered for. Setting a callback updates a bitmask of listen events.
 * listen() then registers that mask with a TelephonyManager, but skips re-registration when the
 * mask is unchanged and the last registration is under two seconds old. Platform events arrive on
 * a shared single-thread executor and are re-dispatched to a thread pool. Static factories create
 * listeners per subId and cache one listener per SIMCard.
 */
package com.huawei.hms.petalspeed.mobileinfo;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.huawei.hms.petalspeed.mobileinfo.statusinfo.SIMCard;
import com.huawei.hms.petalspeed.speedtest.common.executor.ThreadPoolExecutorUtil;
import com.huawei.hms.petalspeed.speedtest.common.log.LogManager;
import com.huawei.hms.petalspeed.speedtest.common.utils.ContextHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

public class PhoneStateListenerImpl extends PhoneStateListener {
    public interface Callback<T> {
        void callback(T value);
    }

    public static final String TAG = "MyPhoneStateListener";

    public static HandlerThread handlerThread;
    public static Handler handler;

    public static final int MIN_LISTEN_INTERVAL_MS = 2000;
    /**
     * Every listener from createForSubId is built on this single-thread executor, so platform
     * callbacks for all of them are received in order on one thread before being re-dispatched.
     */
    public static Executor executor = Executors.newSingleThreadExecutor();
    public static HashMap<SIMCard, PhoneStateListenerImpl> instances = new HashMap<>();

    public Callback<Integer> dataConnectionCallback = null;
    public Callback<CellLocation> cellLocationCallback;
    public Callback<SignalStrength> signalStrengthCallback;
    public Callback<CellInfo> cellInfoCallback;
    public Callback<List<CellInfo>> cellInfoListCallback;
    /**
     * Bitmask of PhoneStateListener.LISTEN_* flags built by the setters. listenEventsChanged
     * records whether the last update altered it, and lastListenTime holds the elapsedRealtime of
     * the last registration; listen() reads both.
     */
    public int listenEvents = 0;
    public boolean listenEventsChanged = false;
    public long lastListenTime = 0;

    public PhoneStateListenerImpl() {
    }

    public PhoneStateListenerImpl(int subId) {
    }

    public PhoneStateListenerImpl(Executor executor) {
        super(executor);
    }

    public PhoneStateListenerImpl(Callback<SignalStrength> callback) {
        this(SubscriptionTool.getDefaultDataSubId(ContextHolder.getContext()));
        this.signalStrengthCallback = callback;
    }

    /**
     * Returns the cached listener for the SIM, or creates one from the slot's current
     * subscription. A negative subId returns null and caches nothing, so a later call tries again
     * once the SIM is ready.
     */
    public static synchronized PhoneStateListenerImpl getInstance(Context context, SIMCard simCard) {
        PhoneStateListenerImpl listener = instances.get(simCard);
        if (listener == null) {
            int subId = SubscriptionTool.getSubscriptionId(context, simCard.slotIndex);
            LogManager.d(TAG, "getPhoneStateListenerInstance: subId: " + subId);
            if (subId < 0) {
                return null;
            }
            listener = PhoneStateListenerImpl.createForSubId(subId);
            instances.put(simCard, listener);
        }
        return listener;
    }

    /**
     * Example with flags A=0b01 and B=0b10: enabling B on mask 0b01 gives 0b11 and sets
     * listenEventsChanged. Enabling B again leaves 0b11 and clears the flag, and disabling A then
     * gives 0b10.
     */
    private void updateListenEvents(int event, boolean enable) {
        int newEvents;
        if (enable) {
            newEvents = listenEvents | event;
        } else {
            newEvents = listenEvents & (~event);
        }
        listenEventsChanged = newEvents != listenEvents;
        listenEvents = newEvents;
    }

    /**
     * The reference is set before countDown, so a thread released by the latch sees the new
     * listener.
     */
    public static void createInBackground(AtomicReference reference, int subId, CountDownLatch countDownLatch) {
        reference.set(new PhoneStateListenerImpl(subId));
        countDownLatch.countDown();
    }

    /**
     * Negative subIds are rejected with null. Otherwise the listener is bound to the shared
     * executor, and subId plays no further part.
     */
    public static PhoneStateListenerImpl createForSubId(int subId) {
        if (subId < 0) {
            return null;
        }

        return new PhoneStateListenerImpl(executor);
    }

    public void listen(TelephonyManager telephonyManager) {
        if (telephonyManager == null) {
            return;
        }

        // Example with the mask unchanged: a call at elapsedRealtime 10000 after one at 9000 is
        // skipped, since 1000 ms is not over 2000. A call at 11500 registers again. A changed mask
        // registers at once.
        final long now = SystemClock.elapsedRealtime();
        if (listenEventsChanged || now - lastListenTime > MIN_LISTEN_INTERVAL_MS) {
            telephonyManager.listen(this, listenEvents);
            lastListenTime = now;
        }
    }

    /**
     * Passing 0 events to TelephonyManager unregisters every event. Clearing registered events
     * counts as a change, so the throttle in listen() does not hold the unregistration back.
     */
    public void resetAndListen(TelephonyManager telephonyManager) {
        listenEventsChanged = listenEvents != 0;
        listenEvents = 0;
        listen(telephonyManager);
    }

    /**
     * Each setter except setCellInfoListCallback adds its event to the mask for a non-null
     * callback and removes it for null. The new mask takes effect only on the next listen() call.
     */
    public void setSignalStrengthCallback(Callback<SignalStrength> callback) {
        updateListenEvents(PhoneStateListener.LISTEN_SIGNAL_STRENGTHS, callback != null);
        signalStrengthCallback = callback;
    }

    public void setCellLocationCallback(Callback<CellLocation> callback) {
        updateListenEvents(PhoneStateListener.LISTEN_CELL_LOCATION, callback != null);
        cellLocationCallback = callback;
    }

    public void setCellInfoCallback(Callback<CellInfo> callback) {
        updateListenEvents(PhoneStateListener.LISTEN_CELL_INFO, callback != null);
        cellInfoCallback = callback;
    }

    /**
     * Leaves listenEvents alone. The list callback is fed from onCellInfoChanged, so it only
     * receives data while LISTEN_CELL_INFO is registered by other means.
     */
    public void setCellInfoListCallback(Callback<List<CellInfo>> callback) {
        cellInfoListCallback = callback;
    }

    public void setDataConnectionCallback(Callback<Integer> callback) {
        updateListenEvents(PhoneStateListener.LISTEN_DATA_CONNECTION_STATE, callback != null);
        dataConnectionCallback = callback;
    }

    @Override
    public void onDataConnectionStateChanged(int state, int networkType) {
        // Only networkType is forwarded; the connection state is dropped.
        ThreadPoolExecutorUtil.getInstance().execute(() -> {
            // The field is read once into a local, so a callback cleared concurrently is either
            // called or skipped, never called through a null reference.
            Callback<Integer> callback = dataConnectionCallback;
            if (callback != null) {
                callback.callback(networkType);
            }
        });
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        ThreadPoolExecutorUtil.getInstance().execute(() -> {
            super.onCellLocationChanged(location);
            Callback<CellLocation> callback = cellLocationCallback;
            if (callback != null) {
                callback.callback(location);
            }
        });
    }

    @Override
    public void onSignalStrengthsChanged(SignalStrength strength) {
        ThreadPoolExecutorUtil.getInstance().execute(() -> {
            super.onSignalStrengthsChanged(strength);
            Callback<SignalStrength> callback = signalStrengthCallback;
            if (callback != null) {
                callback.callback(strength);
            }
        });
    }

    @Override
    public void onCellInfoChanged(List<CellInfo> cellInfo) {
        ThreadPoolExecutorUtil.getInstance().execute(() -> {
            // A null or empty list delivers nothing to either callback.
            if (cellInfo == null || cellInfo.isEmpty()) {
                return;
            }

            List<CellInfo> neighboringCellList = new ArrayList<>();
            CellInfo currentCell = null;
            // If several cells report registered, the last one wins, and every unregistered cell
            // counts as a neighbour. Example: [A registered, B, C] gives current cell A and
            // neighbours [B, C].
            for (CellInfo info : cellInfo) {
                if (info.isRegistered()) {
                    currentCell = info;
                } else {
                    neighboringCellList.add(info);
                }
            }
            if (currentCell != null) {
                Callback<CellInfo> callback = cellInfoCallback;
                if (callback != null) {
                    callback.callback(currentCell);
                }
            }

            // The neighbour list is delivered even when it is empty, as when every cell is
            // registered, and even when no current cell was found.
            Callback<List<CellInfo>> listCallback = cellInfoListCallback;
            if (listCallback != null) {
                listCallback.callback(neighboringCellList);
            }
        });
    }
}
