/*
 * Deprecated singleton facade that keeps an older instance-method API working by forwarding each
 * call to newer static entry points. Overloads without an appId go to VivoTracker, which addresses
 * the default app. Overloads with an appId go to VivoSDKTracker. Trace-id and trace-cache calls go
 * to VivoTraceStash. Configuration setters translate each old single-purpose call into a
 * GlobalConfig or AppIdConfig built with only that one field set. Monitor calls first convert
 * their SingleEvent with EventHelper.toMonitorEvent. The class holds no state of its own beyond
 * the singleton.
 */
package com.vivo.analytics;

import android.content.Context;

import androidx.annotation.NonNull;

import com.vivo.analytics.config.AppIdConfig;
import com.vivo.analytics.config.GlobalConfig;
import com.vivo.analytics.core.event.Event;
import com.vivo.analytics.core.event.EventHelper;
import com.vivo.analytics.listener.PierceParamsCallback;
import com.vivo.analytics.listener.TraceIdCallback;
import com.vivo.analytics.single.SingleEvent;
import com.vivo.analytics.trace.TraceEvent;
import com.vivo.v5.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

@ApiMarker
@Deprecated
public final class VivoDataReport {

    private static final String TAG = "VivoDataReport";

    private VivoDataReport() {

    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the instance, on the
     * first getInstance call. Class initialization is done once under the JVM's lock, so no
     * explicit synchronization is needed.
     */
    private static final class InstanceHolder {
        private static final VivoDataReport instance = new VivoDataReport();
    }

    @Deprecated
    public static VivoDataReport getInstance() {
        return InstanceHolder.instance;
    }

    @Deprecated
    public static void setDebug(boolean debug) {

    }

    @Deprecated
    public static void enableUpload(boolean enable) {
        // Each global setter builds a fresh GlobalConfig carrying only its one switch. Whether
        // fields set by earlier calls survive depends on how VivoTracker.setGlobalConfig merges
        // configs.
        VivoTracker.setGlobalConfig(new GlobalConfig.Builder()
                                            .setReportEnable(enable)
                                            .build());
    }

    @Deprecated
    public static void enableUploadWhenScreenOff(boolean enable) {
        VivoTracker.setGlobalConfig(new GlobalConfig.Builder()
                                            .setReportEnableWhenScreenOff(enable)
                                            .build());
    }

    @Deprecated
    public static void enableUploadWhenSavePower(boolean enable) {
        VivoTracker.setGlobalConfig(new GlobalConfig.Builder()
                                            .setReportEnableWhenSavePower(enable)
                                            .build());
    }

    @Deprecated
    public static void enableUploadWhenLowPower(boolean enable) {
        VivoTracker.setGlobalConfig(new GlobalConfig.Builder()
                                            .setReportEnableWhenLowPower(enable)
                                            .build());
    }

    @Deprecated
    public static void setLowPowerThreshold(int threshold) {
        // The threshold is passed through unchanged; no range check is made here.
        VivoTracker.setGlobalConfig(new GlobalConfig.Builder()
                                            .setLowPowerThreshold(threshold)
                                            .build());
    }

    @Deprecated
    public void cacheTraceEvent(String key, String value) {
        // Stores a key/value pair in VivoTraceStash; popTraceEvent removes it by the same key.
        VivoTraceStash.cacheTraceEvent(key, value);
    }

    @Deprecated
    public void setUserTag(String userTag) {
        VivoTracker.setUserTag(userTag);
    }

    @Deprecated
    public void setUserTag(String appId, String userTag) {
        // The appId overloads below go through VivoSDKTracker for that app. Their appId-less twins
        // address VivoTracker's default app.
        VivoSDKTracker.setUserTag(appId, userTag);
    }

    @Deprecated
    public void setIdentifiers(int identifyType) {
        // Like the global setters, each per-app setter sends an AppIdConfig with a single field
        // set.
        VivoTracker.setAppIdConfig(new AppIdConfig.Builder()
                                           .setIdentifiers(identifyType)
                                           .build());
    }

    @Deprecated
    public void setIdentifiers(String appId, int identifyType) {
        VivoSDKTracker.setAppIdConfig(appId, new AppIdConfig.Builder()
                                              .setIdentifiers(identifyType)
                                              .build());
    }

    @Deprecated
    public void setOverseaIdentifiers(int identityType) {
        VivoTracker.setAppIdConfig(new AppIdConfig.Builder()
                                           .setOverseaIdentifiers(identityType)
                                           .build());
    }

    @Deprecated
    public void setOverseaIdentifiers(String appId, int identityType) {
        VivoSDKTracker.setAppIdConfig(appId, new AppIdConfig.Builder()
                                              .setOverseaIdentifiers(identityType)
                                              .build());
    }

    @Deprecated
    public void enableIdTransform(boolean enable) {
        VivoTracker.setAppIdConfig(new AppIdConfig.Builder()
                                           .setIdTransformEnable(enable)
                                           .build());
    }

    @Deprecated
    public void enableIdTransform(String appId, boolean enable) {
        VivoSDKTracker.setAppIdConfig(appId, new AppIdConfig.Builder()
                                              .setIdTransformEnable(enable)
                                              .build());
    }

    @Deprecated
    public void setEncryptEnable(boolean enable) {
        VivoTracker.setAppIdConfig(new AppIdConfig.Builder()
                                           .setEncryptEnable(enable)
                                           .build());
    }

    @Deprecated
    public void setEncryptEnable(String appId, boolean enable) {
        VivoSDKTracker.setAppIdConfig(appId, new AppIdConfig.Builder()
                                              .setEncryptEnable(enable)
                                              .build());
    }

    @Deprecated
    public void flush() {
        VivoTracker.flush();
    }

    @Deprecated
    public void flush(String appId) {
        VivoSDKTracker.flush(appId);
    }

    @Deprecated
    public void initialize() {

    }

    @Deprecated
    public void checkBasicConfiguration(Context context) {

    }

    @Deprecated
    public void refreshImei() {
        VivoTracker.refreshImei();
    }


    @Deprecated
    public void onTraceImediateEvent(TraceEvent event) {
        // A single TraceEvent is passed straight through as an Event, with no null check here.
        VivoTracker.onImmediateEvent(event);
    }

    @Deprecated
    public void onTraceImediateEventBySDK(String appId, TraceEvent event) {
        VivoSDKTracker.onImmediateEvent(appId, event);
    }

    public void onTraceImediateEvent(List<TraceEvent> events) {
        // Null or empty lists are dropped without calling the tracker. Otherwise the items are
        // copied because Java generics make a List<TraceEvent> not a List<Event>. Example: three
        // trace events give a new three-slot List<Event> holding the same three objects.
        if(events != null && events.size() > 0) {
            List<Event> list = new ArrayList<>(events.size());
            list.addAll(events);
            VivoTracker.onImmediateEvent(list);
        }
    }

    public void onTraceImediateEventBySDK(String appId, List<TraceEvent> events) {
        if(events != null && events.size() > 0) {
            List<Event> list = new ArrayList<>(events.size());
            list.addAll(events);
            VivoSDKTracker.onImmediateEvent(appId, list);
        }
    }

    @Deprecated
    public void onTraceDelayEvent(TraceEvent event) {
        VivoTracker.onDelayEvent(event);
    }

    @Deprecated
    public void onTraceDelayEventBySDK(String appId, TraceEvent event) {
        VivoSDKTracker.onDelayEvent(appId, event);
    }

    public void onTraceDelayEvent(List<TraceEvent> events) {
        // Same null/empty guard and copy as the immediate variant, but routed to the delayed path.
        if(events != null && events.size() > 0) {
            List<Event> list = new ArrayList<>(events.size());
            list.addAll(events);
            VivoTracker.onDelayEvent(list);
        }
    }

    public void onTraceDelayEventBySDK(String appId, List<TraceEvent> events) {
        if(events != null && events.size() > 0) {
            List<Event> list = new ArrayList<>(events.size());
            list.addAll(events);
            VivoSDKTracker.onDelayEvent(appId, list);
        }
    }

    @Deprecated
    public void onSingleImmediateEvent(SingleEvent event) {
        VivoTracker.onImmediateEvent(event);
    }

    @Deprecated
    public void onSingleImmediateEventBySDK(String appId, SingleEvent event) {
        VivoSDKTracker.onImmediateEvent(appId, event);
    }

    @Deprecated
    public void onSingleDelayEvent(SingleEvent event) {
        VivoTracker.onDelayEvent(event);
    }

    @Deprecated
    public void onSingleDelayEventBySDK(String appId, SingleEvent event) {
        VivoSDKTracker.onDelayEvent(appId, event);
    }

    @Deprecated
    public void onExit() {

    }

    @Deprecated
    public void onMonitorImmediateEvent(SingleEvent event) {
        // The SingleEvent is converted by EventHelper.toMonitorEvent before being queued, so the
        // tracker receives the monitor form rather than the event passed in.
        VivoTracker.onImmediateEvent(EventHelper.toMonitorEvent(event));
    }

    @Deprecated
    public void onMonitorImmediateEventBySDK(String appId, SingleEvent event) {
        VivoSDKTracker.onImmediateEvent(appId, EventHelper.toMonitorEvent(event));
    }

    @Deprecated
    public void onMonitorDelayEvent(SingleEvent event) {
        VivoTracker.onDelayEvent(EventHelper.toMonitorEvent(event));
    }

    @Deprecated
    public void onMonitorDelayEventBySDK(String appId, SingleEvent event) {
        VivoSDKTracker.onDelayEvent(appId, EventHelper.toMonitorEvent(event));
    }

    @Deprecated
    public void onSingleImemediateEventBySDK(String appId, SingleEvent event) {
        // Forwards to onSingleImmediateEventBySDK, so both spellings behave the same.
        onSingleImmediateEventBySDK(appId, event);
    }

    public void unRegisterWebview(android.webkit.WebView webView) {
        // WebView registration goes through VivoTracker even though it takes no appId.
        VivoTracker.unRegisterWebview(webView);
    }

    public void unRegisterV5Webview(WebView webView) {
        VivoTracker.unRegisterV5Webview(webView);
    }

    @Deprecated
    public void registerWebview(android.webkit.WebView webView) {
        VivoTracker.registerWebview(webView);
    }

    @Deprecated
    public void registerV5Webview(WebView webView) {
        VivoTracker.registerV5Webview(webView);
    }

    @Deprecated
    public void manualReport() {
        VivoTracker.manualReport();
    }

    @Deprecated
    public void manualReportBySDK(String appId) {
        VivoSDKTracker.manualReport(appId);
    }

    @Deprecated
    public void init(Context context) {
        // Starts the default app with an empty upload URL; see VivoTracker.init.
        VivoTracker.init(context);
    }

    @Deprecated
    public void init(Context context, String appId) {
        VivoTracker.init(context, appId);
    }

    @Deprecated
    public void initBySDK(Context context, @NonNull String appId, String token) {
        // The token argument is passed as the uploadUrl parameter of VivoSDKTracker.init.
        VivoSDKTracker.init(context, appId, token);
    }

    @Deprecated
    public void setResident(boolean resident) {

    }

    @Deprecated
    public void setWifiReport() {
        // Always sends true. This facade offers no call that sets the Wi-Fi-only flag back to
        // false.
        VivoTracker.setAppIdConfig(new AppIdConfig.Builder()
                                           .setOnlyWifiReport(true)
                                           .build());
    }

    @Deprecated
    public void setWifiReport(String appId) {
        VivoSDKTracker.setAppIdConfig(appId, new AppIdConfig.Builder()
                                              .setOnlyWifiReport(true)
                                              .build());
    }

    @Deprecated
    public void getTraceId(TraceIdCallback callback) {
        // Returns nothing itself; the trace id reaches the caller only through the callback.
        VivoTraceStash.requestCurrentTraceId(callback);
    }

    @Deprecated
    public void getPierceParams(PierceParamsCallback callback) {
        VivoTraceStash.requestCurrentPierceParams(callback);
    }

    @Deprecated
    public void popTraceEvent(String key) {
        VivoTraceStash.popTraceEvent(key);
    }
}
