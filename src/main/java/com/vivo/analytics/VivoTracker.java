/*
 * Static facade for the default app. Each tracker call is forwarded to
 * TrackerManager.getInstance() with the fixed appId "@none@", except where the caller supplies an
 * appId to init. Global settings and the external identifier are forwarded with no appId. WebView
 * registration does not go through TrackerManager: each call creates a new WebJSManager or
 * V5WebJSManager and passes it the view.
 */
package com.vivo.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.vivo.analytics.internal.tracker.TrackerManager;
import com.vivo.analytics.internal.log.Logger;
import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.Config;
import com.vivo.analytics.config.GlobalConfig;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.params.identifier.ExternalIdentifier;
import com.vivo.analytics.web.V5WebJSManager;
import com.vivo.analytics.web.WebJSManager;
import com.vivo.v5.webkit.WebView;

import java.util.List;

@ApiMarker
public final class VivoTracker {

    private static final String TAG = "VivoTracker";

    private VivoTracker() {

    }

    public static void init(@NonNull Context context) {
        // Uses "@none@" as the appId, an empty upload URL and false, the counterpart of the true
        // passed by VivoSDKTracker.init.
        TrackerManager.getInstance().init(context, "@none@", "", false);
    }

    public static void init(String region, @NonNull Context context) {
        TrackerManager.getInstance().init(context, "@none@", "", false, region);
    }

    public static void init(@NonNull Context context, @NonNull String appId) {
        // The appId given here is not kept by this class. Every later method still passes
        // "@none@", whatever appId init received.
        TrackerManager.getInstance().init(context, appId, "", false);
    }

    public static void init(String region, @NonNull Context context, @NonNull String appId) {
        TrackerManager.getInstance().init(context, appId, "", false, region);
    }

    /**
     * 主动刷新 IMEI
     */
    public static void refreshImei() {
        TrackerManager.getInstance().refreshImei("@none@");
    }

    @Deprecated
    public static void setGlobalConfig(Config config) {
        // Deprecated overload taking the older Config type. The GlobalConfig overload below is
        // what VivoDataReport uses.
        TrackerManager.getInstance().setGlobalConfig(config);
    }

    /**
     * 设置开关和阀值
     */
    public static void setGlobalConfig(GlobalConfig globalConfig) {
        TrackerManager.getInstance().setGlobalConfig(globalConfig);
    }

    /**
     * 设置用户标签
     */
    public static void setUserTag(String tag) {
        TrackerManager.getInstance().setUserTag("@none@", tag);
    }

    /**
     * 手动触发上传
     */
    public static void flush() {
        TrackerManager.getInstance().flush("@none@");
    }

    public static void manualReport() {
        TrackerManager.getInstance().manualReport("@none@");
    }

    /**
     * 添加自定义拦截器
     */
    public static void addInterceptor(Interceptor interceptor) {
        TrackerManager.getInstance().addInterceptor("@none@", interceptor);
    }

    /**
     * 删除自定义拦截器
     */
    public static void removeInterceptor(Interceptor interceptor) {
        TrackerManager.getInstance().removeInterceptor("@none@", interceptor);
    }

    /**
     * 注册上报回调监听
     */
    public static void registerCallback(Callback callback) {
        TrackerManager.getInstance().registerCallback("@none@", callback);
    }

    public static void unRegisterCallback() {
        // Passes null as the callback; TrackerManager decides what is removed in that case.
        unRegisterCallback(null);
    }

    /**
     * 取消当前的回调监听
     */
    public static void unRegisterCallback(Callback callback) {
        TrackerManager.getInstance().unRegisterCallback("@none@", callback);
    }

    @Deprecated
    public static void setConfig(Config config) {
        TrackerManager.getInstance().setConfig("@none@", config);
    }

    /**
     * 设置 appId 的配置
     */
    public static void setAppIdConfig(AppIdConfig appIdConfig) {
        TrackerManager.getInstance().setAppIdConfig("@none@", appIdConfig);
    }

    /**
     * 设置外部定义的个性化id
     */
    public static void setExternalIdentifier(ExternalIdentifier identifier) {
        // Applies across apps, since no appId is passed.
        TrackerManager.getInstance().setExternalIdentifier(identifier);
    }

    /**
     * 立即上报事件
     */
    public static void onImmediateEvent(@NonNull Event event) {
        TrackerManager.getInstance().onImmediateEvent("@none@", event);
    }

    public static void onImmediateEvent(List<Event> events) {
        // Unlike VivoDataReport's list methods, this passes the list through without a null or
        // empty check.
        TrackerManager.getInstance().onImmediateEvent("@none@", events);
    }

    /**
     * 延时上报事件
     */
    public static void onDelayEvent(Event event) {
        TrackerManager.getInstance().onDelayEvent("@none@", event);
    }

    public static void onDelayEvent(List<Event> events) {
        TrackerManager.getInstance().onDelayEvent("@none@", events);
    }

    /**
     * 取消 WebView 注册
     */
    public static void unRegisterWebview(android.webkit.WebView webView) {
        Logger.d(TAG, "unRegisterWebview enter");
        // A new manager is created on every call, so any link between a register call and a later
        // unregister call must come from the view or shared state, not from this object.
        new WebJSManager().unregister(webView);
    }

    /**
     * 取消 V5WebView 注册
     */
    public static void unRegisterV5Webview(WebView webView) {
        Logger.d(TAG, "unRegisterV5Webview enter");
        new V5WebJSManager().unregister(webView);
    }

    /**
     * 注册 WebView
     */
    public static void registerWebview(android.webkit.WebView webView) {
        Logger.d(TAG, "registerWebview enter");
        // The log line is written before registration, so it appears even if register fails.
        new WebJSManager().register(webView);
    }

    public static void registerV5Webview(WebView webView) {
        Logger.d(TAG, "registerWebview enter");
        new V5WebJSManager().register(webView);
    }
}
