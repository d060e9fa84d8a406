/*
 * Registers platform listeners for default-network, screen and battery changes and forwards only
 * real changes to a caller's Callback2. Each listener field doubles as a registered flag: register
 * methods do nothing while it is set, and unregister methods clear it only after the platform call
 * succeeds. Network changes come from a default-network callback, with a CONNECTIVITY_ACTION
 * receiver as the fallback if that registration throws; NetworkUtils decides whether the state
 * changed. The screen and battery receivers write into DeviceStateUtils before invoking the
 * callback, so its getters reflect the latest broadcast.
 */
package com.vivo.analytics.core.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.vivo.analytics.internal.log.Logger;

public final class DeviceStateObserver {
    private static final String logTag = "DeviceStateObserver";

    /**
     * Every registration and unregistration goes through this one Context, as Android requires
     * receivers to be unregistered on the context that registered them.
     */
    private final Context context;
    private ConnectivityManager.NetworkCallback networkCallback = null;
    private BroadcastReceiver netReceiver = null;
    private BroadcastReceiver screenReceiver = null;
    private BroadcastReceiver batteryReceiver = null;

    /**
     * Elapsed-realtime stamp of the last full-charge report. It starts at 0, so the first full
     * report passes unless the device booted less than a minute earlier.
     */
    private long lastChargeFullTime = 0L;

    /**
     * The boolean returned by onResult is ignored everywhere in this class.
     */
    public interface Callback2<T> {
        boolean onResult(T t);
    }

    public DeviceStateObserver(Context context) {
        this.context = context;
    }

    /**
     * Reached only from registerNetworkCallback, when registering the default-network callback
     * throws.
     */
    private void registerNetReceiver(Callback2<Boolean> callback2) {
        if (netReceiver == null) {
            netReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // When hasNetTypeChanged returns false, the broadcast is only logged;
                    // otherwise the callback gets the current availability.
                    boolean changed = NetworkUtils.hasNetTypeChanged(context);
                    if (changed) {
                        if (callback2 != null) {
                            callback2.onResult(NetworkUtils.isAvailable(0));
                        }
                    } else {
                        if (Logger.DEBUG) Logger.debug(logTag, "network not change!!!");
                    }
                }
            };
            // Called for its effect on NetworkUtils only, before any broadcast can arrive; the
            // result is dropped.
            NetworkUtils.hasNetTypeChanged(context);
            context.registerReceiver(netReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

            if (Logger.DEBUG) Logger.debug(logTag, "registerNetReceiver.");
        }
    }

    /**
     * Returns true only when a callback was registered and the platform call succeeded; on failure
     * the field keeps the callback, so a later call can try again.
     */
    public boolean unregisterNetworkCallback2() {
        if (networkCallback != null) {
            try {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(networkCallback);
                networkCallback = null;
                return true;
            } catch (Throwable tr) {
                if (Logger.DEBUG) {
                    Logger.warn(logTag, "unRegisterNetworkCallback Exception:", tr);
                } else {
                    Logger.warn(logTag, "unRegisterNetworkCallback Exception:" + tr.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * 注册下网络变化监听
     */
    public boolean registerNetworkCallback(Callback2<Boolean> callback2, Handler handler) {
        if (networkCallback == null) {
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(@NonNull Network network) {
                    // onAvailable and onLost each let NetworkUtils judge whether the default
                    // network changed, and they report availability only when it did.
                    boolean changed = NetworkUtils.onNetworkAvailable(context, network);
                    if (changed) {
                        if (callback2 != null) {
                            callback2.onResult(NetworkUtils.isAvailable(0));
                        }
                    }
                }

                @Override
                public void onLost(@NonNull Network network) {
                    boolean changed = NetworkUtils.onNetworkLost(context, network);
                    if (changed && callback2 != null) {
                        callback2.onResult(NetworkUtils.isAvailable(0));
                    }
                }
            };
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Records the current network with NetworkUtils before registering, ahead of the first
            // onAvailable call.
            NetworkUtils.updateCurrentNetwork(context);
            try {
                // This two-argument overload needs API 26; any Throwable here, whether from an
                // older platform or a failed registration, switches to the broadcast receiver.
                cm.registerDefaultNetworkCallback(networkCallback, handler);
                if (Logger.DEBUG) Logger.debug(logTag, "registerDefaultNetworkCallback.");
            } catch (Throwable ex) {
                if (Logger.DEBUG) Logger.warn(logTag, "Exception when registerDefaultNetworkCallback. ", ex);
                registerNetReceiver(callback2);
            }
        }
        return true;
    }

    /**
     * 解注册Screen变化监听
     */
    public boolean unregisterScreenReceiver() {
        if (null != screenReceiver) {
            try {
                context.unregisterReceiver(screenReceiver);
                screenReceiver = null;
                return true;
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.warn(logTag, "unRegisterScreenReceiver Exception:", e);
                } else {
                    Logger.warn(logTag, "unRegisterScreenReceiver Exception:" + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * 注册息屏、亮屏、解锁广播
     */
    public boolean registerScreenReceiver(Callback2<Boolean> callback2) {
        boolean ret = false;
        if (screenReceiver == null) {
            try {
                screenReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (null != intent && !TextUtils.isEmpty(intent.getAction())) {
                            String act = intent.getAction();
                            // The flag is read before and after the update, so the callback fires
                            // only on a real flip. A screen going off and then on reports true
                            // once. The USER_PRESENT that follows an unlock finds the flag already
                            // true and reports nothing.
                            boolean lastScreenOn = DeviceStateUtils.isScreenOn();
                            if (Intent.ACTION_SCREEN_OFF.equals(act)) {
                                DeviceStateUtils.setScreenOn(false);
                            } else if (Intent.ACTION_SCREEN_ON.equals(act)) {
                                DeviceStateUtils.setScreenOn(true);
                            } else if (Intent.ACTION_USER_PRESENT.equals(act)) {
                                DeviceStateUtils.setScreenOn(true);
                            }
                            boolean currScreenOn = DeviceStateUtils.isScreenOn();
                            if (lastScreenOn != currScreenOn) {
                                if (callback2 != null) {
                                    callback2.onResult(currScreenOn);
                                }
                            }
                        }
                    }
                };
                IntentFilter filter = new IntentFilter();
                filter.addAction(Intent.ACTION_SCREEN_OFF);
                filter.addAction(Intent.ACTION_SCREEN_ON);
                filter.addAction(Intent.ACTION_USER_PRESENT);
                context.registerReceiver(screenReceiver, filter);
                ret = true;
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.warn(logTag, "registerScreenReceiver Exception:", e);
                } else {
                    Logger.warn(logTag, "registerScreenReceiver Exception:" + e.getMessage());
                }
            }
        }
        Logger.warn(logTag, "registerScreenReceiver success");
        return ret;
    }

    /**
     * 注册电量变化监听
     */
    public boolean registerBatteryReceiver(Callback2<BatteryState> callback2) {
        if (batteryReceiver == null) {
            try {
                batteryReceiver = new BroadcastReceiver() {
                    // State from the last reported broadcast, owned by this receiver; the callback
                    // receives this same mutable object every time, so a caller that keeps it must
                    // copy its fields.
                    final BatteryState batteryState = new BatteryState();

                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                            return;
                        }
                        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
                            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_HEALTH_UNKNOWN);
                            // When the level and scale extras are missing, both default to 100,
                            // giving 100%.
                            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 100);
                            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                            // Integer percentage, truncated: level 45 on scale 50 gives 90, and
                            // level 1 on scale 3 gives 33.
                            int levelPercent = (level * 100) / scale;
                            DeviceStateUtils.setBatteryLevel(levelPercent);
                            int health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_UNKNOWN);
                            // Fires on a status or health change, a rising level, or any
                            // full-charge broadcast. A falling level alone is neither reported nor
                            // stored, though DeviceStateUtils still gets every level. Discharging
                            // from 80 to 79 sends nothing and keeps 80, so a later 81 fires but a
                            // later 80 does not.
                            if (status != batteryState.status || levelPercent > batteryState.level || health != batteryState.health || status == BatteryManager.BATTERY_STATUS_FULL) {
                                batteryState.status = status;
                                batteryState.level = levelPercent;
                                batteryState.health = health;
                                // The stored fields are already updated here, so a duplicate full
                                // broadcast that is dropped still refreshes the state.
                                if (status == BatteryManager.BATTERY_STATUS_FULL) {
                                    if (SystemClock.elapsedRealtime() - lastChargeFullTime < 60000) { // 60秒内同一次充满电的重复广播，忽略
                                        return;
                                    }
                                    lastChargeFullTime = SystemClock.elapsedRealtime();
                                }
                                if (callback2 != null) {
                                    callback2.onResult(batteryState);
                                }
                            }
                        }
                    }
                };
                // Seeds the level from BatteryManager before any broadcast. ACTION_BATTERY_CHANGED
                // is sticky, so the receiver is called with the current state soon after
                // registering.
                DeviceStateUtils.setBatteryLevel(DeviceStateUtils.getBatteryCapacity(context));
                context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                return true;
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.warn(logTag, "registerBatteryReceiver Exception:", e);
                } else {
                    Logger.warn(logTag, "registerBatteryReceiver Exception:" + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * 解注册电量变化监听
     */
    public boolean unregisterBatteryReceiver() {
        if (null != batteryReceiver) {
            try {
                context.unregisterReceiver(batteryReceiver);
                batteryReceiver = null;
                return true;
            } catch (Throwable e) {
                if (Logger.DEBUG) {
                    Logger.warn(logTag, "unRegisterBatteryReceiver Exception:", e);
                } else {
                    Logger.warn(logTag, "unRegisterBatteryReceiver Exception:" + e.getMessage());
                }
            }
        }
        return false;
    }

    /**
     * Starts at level 0 with unknown status and health, so the first broadcast with a positive
     * level passes the change test and is reported.
     */
    public static final class BatteryState {
        public int level = 0;
        public int status = BatteryManager.BATTERY_STATUS_UNKNOWN;
        public int health = BatteryManager.BATTERY_HEALTH_UNKNOWN;

        @Override
        public String toString() {
            return "{" +
                    "level: " + level +
                    ", status: " + status +
                    ", health: " + health +
                    "}";
        }
    }
}
