/*
 * Holds the process-wide application instance and prepares the widget SDK before any activity
 * runs. The request methods forward to SDKManager, while showWindow, updateExtraData and
 * closeWindow are empty.
 */
package com.evmerel.widget.common;

import app.widget.SDKManager;
import app.widget.ComponentAppWidgetHost;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

public class VivoWidgetApplication extends Application {
    public static VivoWidgetApplication mInstance;

    public VivoWidgetApplication() {
    }

    public static VivoWidgetApplication getInstance() {
        return mInstance;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // The instance is stored before the SDK is set up, so getInstance is non-null from this
        // point on. Listening starts only when the SDK returns a host.
        mInstance = this;
        SDKManager.getInstance().initWidgetHost(mInstance);
        SDKManager.getInstance().initProtocolConnector();
        ComponentAppWidgetHost mHost = SDKManager.getInstance().getWidgetHost();
        if (mHost != null) {
            mHost.startListening();
        }
    }

    public void onCreate() {
        super.onCreate();
    }

    public void showWindow(ViewGroup view, Bundle bundle) {
    }

    public void updateExtraData(Bundle bundle) {
    }

    public void closeWindow(Bundle bundle) {
    }

    public void requestSetExtraData(int resId, Bundle bundle) {
        SDKManager.getInstance().requestUpdateExtraData(resId, bundle);
    }

    /**
     * The content id is stored under "resId", and resId itself is passed separately. For example,
     * (5, 7, null) creates a bundle holding resId 7 and forwards it with 5.
     */
    public void requestShowWindow(int resId, int contId, Bundle bundle) {
        if(bundle == null) {
            bundle = new Bundle();
        }

        bundle.putInt("resId", contId);
        SDKManager.getInstance().requestShowWindow(resId, bundle);
    }

    public void requestShowWindow(int resId, Bundle bundle) {
        SDKManager.getInstance().requestShowWindow(resId, bundle);
    }

    public void requestCloseWindow(int resId, Bundle bundle) {
        SDKManager.getInstance().requestCloseWindow(resId, bundle);
    }
}
