/*
 * Static facade for apps that report under their own appId. Each method fetches
 * TrackerManager.getInstance() and forwards the call with the caller's appId, so all state lives
 * in TrackerManager. Unlike VivoTracker, both init overloads pass true as the fourth argument and
 * forward the caller's uploadUrl.
 */
package com.vivo.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.vivo.analytics.internal.tracker.TrackerManager;
import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.core.event.Event;

import java.util.List;

@ApiMarker
public final class VivoSDKTracker {

    private VivoSDKTracker() {
    }

    /**
     * 初始化
     */
    public static void init(@NonNull Context context, @NonNull String appId, String uploadUrl) {
        // The true flag here, against false in VivoTracker.init, is the only shown difference
        // between the two init paths besides the upload URL.
        TrackerManager.getInstance().init(context, appId, uploadUrl, true);
    }

    public static void init(String region, @NonNull Context context, @NonNull String appId, String uploadUrl) {
        // Region comes first in this signature but is passed last to TrackerManager.init.
        TrackerManager.getInstance().init(context, appId, uploadUrl, true, region);
    }

    /**
     * 主动刷新 IMEI
     */
    public static void refreshImei(@NonNull String appId) {
        TrackerManager.getInstance().refreshImei(appId);
    }

    /**
     * 设置用户标签
     */
    public static void setUserTag(@NonNull String appId, String tag) {
        TrackerManager.getInstance().setUserTag(appId, tag);
    }

    /**
     * 手动触发上传
     */
    public static void flush(@NonNull String appId) {
        TrackerManager.getInstance().flush(appId);
    }

    public static void manualReport(@NonNull String appId) {
        TrackerManager.getInstance().manualReport(appId);
    }

    /**
     * 注册自定义拦截
     */
    public static void addInterceptor(@NonNull String appId, @NonNull Interceptor interceptor) {
        TrackerManager.getInstance().addInterceptor(appId, interceptor);
    }

    /**
     * 删除自定义拦截器
     */
    public static void removeInterceptor(@NonNull String appId, Interceptor interceptor) {
        TrackerManager.getInstance().removeInterceptor(appId, interceptor);
    }

    /**
     * 注册上报回调监听
     */
    public static void registerCallback(@NonNull String appId, @NonNull Callback callback) {
        TrackerManager.getInstance().registerCallback(appId, callback);
    }

    public static void unRegisterCallback(@NonNull String appId) {
        // Forwards a null callback. TrackerManager decides what a null means when removing.
        unRegisterCallback(appId, null);
    }

    /**
     * 删除上报监听
     */
    public static void unRegisterCallback(@NonNull String appId, Callback callback) {
        TrackerManager.getInstance().unRegisterCallback(appId, callback);
    }

    @Deprecated
    public static void setConfig(@NonNull String appId, @NonNull Config config) {
        TrackerManager.getInstance().setConfig(appId, config);
    }

    /**
     * 立即上报事件
     */
    public static void onImmediateEvent(@NonNull String appId, @NonNull Event event) {
        // No null checks here; @NonNull only annotates, and the values reach TrackerManager as
        // given.
        TrackerManager.getInstance().onImmediateEvent(appId, event);
    }

    public static void onImmediateEvent(@NonNull String appId, @NonNull List<Event> events) {
        TrackerManager.getInstance().onImmediateEvent(appId, events);
    }

    /**
     * 延时上报事件
     */
    public static void onDelayEvent(@NonNull String appId, @NonNull Event event) {
        TrackerManager.getInstance().onDelayEvent(appId, event);
    }

    public static void onDelayEvent(@NonNull String appId, @NonNull List<Event> events) {
        TrackerManager.getInstance().onDelayEvent(appId, events);
    }

    /**
     * 设置单个 appId 的配置
     */
    public static void setAppIdConfig(@NonNull String appId, @NonNull AppIdConfig appIdConfig) {
        // Targets only the given appId, unlike VivoTracker.setGlobalConfig, which takes no appId.
        TrackerManager.getInstance().setAppIdConfig(appId, appIdConfig);
    }

}
