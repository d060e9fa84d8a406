package com.evmerel.launcher2;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evmerel.launcher2.event.WidgetColorParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import componentevent.ComponentEventProcess;
import componentevent.ComponentEventProcessCallback;

/**
 * Stand-in for the launcher's component service (action vivo.intent.component.server.action in
 * com.evmerel.launcher2), the host side of ProtocolConnector. It records every call it gets as
 * "method:appWidgetId" (notifyEventWithCode adds " code " and the code), binds widget ids through
 * AppWidgetManager when asked, and sends the launcher's callbacks (commands, colour change, active
 * state, key and touch events) to the callback the widget process registered.
 */
public class LauncherComponentService extends ComponentEventProcess.Stub {
    public static final String ACTION = "vivo.intent.component.server.action";

    private final Context context;
    private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    private volatile ComponentEventProcessCallback callback;

    public LauncherComponentService(Context context) {
        this.context = context;
    }

    public List<String> getCalls() {
        return new ArrayList<>(calls);
    }

    @Override
    public void registerCallback(String packageName, ComponentEventProcessCallback cb) {
        calls.add("registerCallback:" + packageName);
        callback = cb;
    }

    @Override
    public void startComponent(ComponentName activity, int appWidgetId, ComponentName widget) {
        calls.add("startComponent:" + appWidgetId);
    }

    @Override
    public void stopComponent(ComponentName activity, int appWidgetId, ComponentName widget) {
        calls.add("stopComponent:" + appWidgetId);
    }

    @Override
    public void pauseComponent(ComponentName activity, int appWidgetId, ComponentName widget) {
        calls.add("pauseComponent:" + appWidgetId);
    }

    @Override
    public void resumeComponent(ComponentName activity, int appWidgetId, ComponentName widget) {
        calls.add("resumeComponent:" + appWidgetId);
    }

    @Override
    public void bindComponent(ComponentName activity, int appWidgetId, ComponentName widget) {
        calls.add("bindComponent:" + appWidgetId);
    }

    @Override
    public void unbindComponent(ComponentName activity, int appWidgetId, ComponentName widget) {
        calls.add("unbindComponent:" + appWidgetId);
    }

    @Override
    public void moveComponent(ComponentName activity, int appWidgetId, ComponentName widget) {
        calls.add("moveComponent:" + appWidgetId);
    }

    @Override
    public void removeComponent(ComponentName activity, int appWidgetId, ComponentName widget) {
        calls.add("removeComponent:" + appWidgetId);
    }

    /** Binds the widget id to the provider, as the launcher does for the activity it started. */
    @Override
    public boolean checkComponent(int requestCode, ComponentName activity, int appWidgetId, ComponentName provider) {
        calls.add("checkComponent:" + appWidgetId);
        return AppWidgetManager.getInstance(context).bindAppWidgetIdIfAllowed(appWidgetId, provider);
    }

    @Override
    public void sendComponentEvent(ComponentName activity, int appWidgetId, ComponentName widget, Bundle data) {
        calls.add("sendComponentEvent:" + appWidgetId);
    }

    @Override
    public void notifyEvent(int appWidgetId, ComponentName widget, Bundle data) {
        calls.add("notifyEvent:" + appWidgetId);
    }

    @Override
    public void notifyEventWithCode(int appWidgetId, int code, ComponentName widget, Bundle data) {
        calls.add("notifyEventWithCode:" + appWidgetId + " code " + code);
    }

    private ComponentEventProcessCallback requireCallback() {
        if (callback == null) {
            throw new IllegalStateException("no widget process registered");
        }
        return callback;
    }

    public void sendCommand(int code, ComponentName widget, int appWidgetId, Bundle extras) throws RemoteException {
        requireCallback().onComponentUpdate(code, widget, new int[]{appWidgetId}, extras);
    }

    public void sendColor(int appWidgetId, String color, Bundle extras) throws RemoteException {
        HashMap<Integer, String> colors = new HashMap<>();
        colors.put(appWidgetId, color);
        requireCallback().applyColorParams(new WidgetColorParams(colors, extras));
    }

    public void sendActive(ComponentName widget, int appWidgetId, boolean active, int contentId, int scroll)
            throws RemoteException {
        requireCallback().updateLayout(widget, new int[]{appWidgetId}, active, contentId, scroll);
    }

    public boolean sendKeyEvent(ComponentName widget, int appWidgetId, KeyEvent event) throws RemoteException {
        return requireCallback().onKeyEvent(widget, appWidgetId, event);
    }

    public boolean sendTouchEvent(ComponentName widget, int appWidgetId, MotionEvent event) throws RemoteException {
        return requireCallback().onMotionEvent(widget, appWidgetId, event);
    }
}
