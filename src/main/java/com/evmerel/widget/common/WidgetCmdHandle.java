/*
 * Routes window and picture-in-picture commands between a widget's business code and its host.
 * Outgoing requests go through SDKManager by widget id. The View-based pip overloads instead find
 * the enclosing AppWidgetHostView, call its onCommandToLauncherExtra(int, Bundle) by reflection,
 * and report the outcome straight back through the registered Callback. Incoming events such as
 * showWindow, closeWindow, updateExtraData, onAllowEnterPip and onExpandPip are forwarded to that
 * single Callback and dropped while none is set. All callers share one lazily created instance
 * from getInstance.
 */
package com.evmerel.widget.common;

import app.widget.SDKManager;

import android.appwidget.AppWidgetHostView;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.evmerel.widget.common.util.VivoLog;
import com.evmerel.widget.common.util.VivoUtils;

import java.lang.reflect.Method;

public final class WidgetCmdHandle {
    /**
     * Shared singleton, created on the first getInstance call while holding the class lock.
     */
    public static WidgetCmdHandle mInstance;
    /**
     * The one receiver for every forwarded event; setCallback replaces it, and a null value turns
     * all forwarding into no-ops.
     */
    public Callback mCallback;

    /**
     * Every method has an empty default body, so an implementation overrides only the events it
     * handles.
     */
    public interface Callback {

        /**
         * 结束窗口
         */
        default void closeWindow(Bundle extra) {};

        /**
         * 业务接收更新额外数据接口
         *
         * @param extra 额外数据
         */
        default void updateExtraData(Bundle extra) {};

        /**
         *
         * @param isOk
         * @param widgetId
         * @param extra 额外数据
         */
        default void onAllowEnterPip(boolean isOk, int widgetId, Bundle extra) {};
        /**
         *
         * @param isOk
         * @param widgetId
         * @param extra 额外数据
         */
        default void onExpandPip(boolean isOk, int widgetId, Bundle extra) {};

        /**
         * 设置显示出来的窗口
         *
         * @param container 窗口容器
         * @param extra     额外数据
         */
        default void showWindow(ViewGroup container, Bundle extra) {};
    }

    /**
     * Creation is guarded by the class monitor so concurrent first calls still end up sharing one
     * instance.
     */
    public static WidgetCmdHandle getInstance() {
        synchronized (WidgetCmdHandle.class) {
            if (mInstance == null) {
                mInstance = new WidgetCmdHandle();
            }
        }
        return mInstance;
    }

    /**
     * Returns a Bundle whose "result" is true only if the host's onCommandToLauncherExtra(int,
     * Bundle) was found and invoked without throwing; the invoked method's own return value is
     * ignored. On success the caller's extra keys are copied into the result as well. The method
     * must be declared on the host view's runtime class itself, because findMethod uses
     * getDeclaredMethod.
     */
    private Bundle invokeCmdToLauncher(AppWidgetHostView hostView, int cmd, int widgetId, Bundle extra) {
        Bundle result = new Bundle();
        // Start from failure so that a null host, a missing method or a thrown exception all yield
        // result=false.
        result.putBoolean("result", false);
        if (hostView != null) {
            Method method = VivoUtils.findMethod(hostView.getClass(), "onCommandToLauncherExtra", int.class, Bundle.class);
            if (method != null) {
                try {
                    Bundle params = new Bundle();
                    params.putInt("widgetId", widgetId);
                    // widgetId is put first, so a "widgetId" key inside extra overrides the
                    // argument.
                    params.putAll(extra);
                    Object[] parameters = {Integer.valueOf(cmd), params};
                    method.invoke(hostView, parameters);
                    result.putBoolean("result", true);
                    result.putAll(extra);
                } catch (Exception e) {
                    VivoLog.d("WidgetCmdHandle", "invokeCmdToLauncher error " + e.getMessage(), e);
                }
            }
        }
        return result;
    }

    /**
     * 设置回调
     */
    public void setCallback(Callback callback) {
        mCallback = callback;
    }

    /**
     * 设置显示出来的窗口
     * @param windowParent
     */
    public void showWindow(ViewGroup windowParent, Bundle extra){
        if (mCallback != null) {
            mCallback.showWindow(windowParent, extra);
        }
    }

    /**
     * 结束窗口，业务实现
     *
     * @see Callback
     */
    public void closeWindow(Bundle extra) {
        if (mCallback != null) {
            mCallback.closeWindow(extra);
        }
    }

    /**
     * 业务接收更新额外数据接口
     * @see Callback
     */
    public void updateExtraData(Bundle extra) {
        if (mCallback != null) {
            mCallback.updateExtraData(extra);
        }
    }

    /**
     * Synchronous path: the host command runs on this thread, and the Callback hears the outcome
     * before this returns; with no host ancestor isOk is false.
     */
    public void requestAllowEnterPip(View hostView,int widgetId, Bundle extra){
        AppWidgetHostView launcherHost = VivoUtils.getLauncherAppWidgetHostView(hostView);
        // Command code 0x20 is sent for this request; requestExpandPip sends 0x22 along the same
        // route.
        Bundle result = invokeCmdToLauncher(launcherHost, 0x20, widgetId, extra);
        boolean isOk = result.getBoolean("result", false);
        onAllowEnterPip(isOk, widgetId, extra);
    }

    public void onAllowEnterPip(boolean isOk, int widgetId, Bundle extra){
        if (mCallback != null) {
            mCallback.onAllowEnterPip(isOk, widgetId, extra);
        }
    }

    public void requestExpandPip(View hostView,int widgetId, Bundle extra){
        AppWidgetHostView launcherHost = VivoUtils.getLauncherAppWidgetHostView(hostView);
        Bundle result = invokeCmdToLauncher(launcherHost, 0x22, widgetId, extra);
        boolean isOk = result.getBoolean("result", false);
        onExpandPip(isOk, widgetId, extra);
    }

    public void onExpandPip(boolean isOk, int widgetId, Bundle extra){
        if (mCallback != null) {
            mCallback.onExpandPip(isOk, widgetId, extra);
        }
    }

    /**
     * Id-only overload that hands the request to SDKManager and, unlike the View overload, calls
     * no Callback method itself.
     */
    public void requestAllowEnterPip(int widgetId, Bundle extra){
        SDKManager.getInstance().requestAllowPipMode(widgetId, extra);
    }

    public void requestExpandPip(int widgetId, Bundle extra){
        SDKManager.getInstance().requestExpandPip(widgetId, extra);
    }

    /**
     * 业务请求结束窗口接口
     */
    public void requestCloseWindow(int widgetId, Bundle extra) {
        SDKManager.getInstance().requestCloseWindow(widgetId, extra);
    }

    /**
     * 业务请求传递额外数据接口
     *
     * @param extra 额外数据
     */
    public void requestSetExtraData(int widgetId, Bundle extra) {
        SDKManager.getInstance().requestUpdateExtraData(widgetId, extra);
    }

    public void requestShowWindow(int widgetId, int viewType, Bundle extra) {
        // A non-null extra is modified in place, so the caller's Bundle gains "resId" set to
        // viewType; a null extra is replaced by a fresh Bundle.
        Bundle params = extra != null ? extra : new Bundle();
        params.putInt("resId", viewType);
        SDKManager.getInstance().requestShowWindow(widgetId, params);
    }

    public void requestShowWindow(int widgetId, Bundle extra) {
        SDKManager.getInstance().requestShowWindow(widgetId, extra);
    }
}
