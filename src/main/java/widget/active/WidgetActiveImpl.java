/*
 * Routes calls received from the launcher to the component activity registered for a widget id.
 * Every method looks the activity up through SDKManager.findComponentActivity and drops the call
 * when none is found, so ids of widgets without a live activity are ignored.
 */
package widget.active;

import app.widget.SDKManager;

import android.content.ComponentName;
import android.os.Bundle;

import com.evmerel.widget.common.VivoComponentActivity;
import com.evmerel.widget.common.util.VivoLog;

import java.util.List;

/**
 * 解析从Launcher传过来的数据,处理对手机协议层传过来的信息解析，
 * 再将数据传到需要的地方
 */
public class WidgetActiveImpl {

    /**
     * Starts null and stays null when no activity matches, so callers must handle a null list.
     */
    public List<String> getDeepShortcutData(int disWidgetId, ComponentName info) {
        List<String> shortcutData = null;
        VivoComponentActivity activity = SDKManager.getInstance().findComponentActivity(disWidgetId);
        if (activity != null) {
            VivoLog.d("IWidgetActiveImpl", "onGetDeepShortcutData find success, widgetId " + disWidgetId);
            shortcutData = activity.onGetDeepShortcutData(disWidgetId, info);
        }
        return shortcutData;
    }

    /**
     * Forwards code and extras unchanged to the matching activity.
     */
    public void commandWidget(int code, int widgetId, Bundle extras) {
        VivoComponentActivity activity = SDKManager.getInstance().findComponentActivity(widgetId);
        if (activity != null) {
            VivoLog.d("IWidgetActiveImpl", "onCommandToWidget find success, widgetId " + widgetId);
            activity.onCommandToWidget(code, widgetId, extras);
        }
    }

    /**
     * Same lookup as commandWidget, but without a code.
     */
    public void command(int widgetId, Bundle extras) {
        VivoComponentActivity activity = SDKManager.getInstance().findComponentActivity(widgetId);
        if (activity != null) {
            VivoLog.d("IWidgetActiveImpl", "onCommand find success, widgetId " + widgetId);
            activity.onCommand(widgetId, extras);
        }
    }

    /**
     * params here is the color string taken from the color map entry for this widget.
     */
    public void widgetColorChanged(int widgetId, String params, Bundle extras) {
        VivoComponentActivity activity = SDKManager.getInstance().findComponentActivity(widgetId);
        if (activity != null) {
            VivoLog.d("IWidgetActiveImpl", "onWidgetColorChanged find success, widgetId " + widgetId);
            activity.onWidgetColorChanged(widgetId, params, extras);
        }
    }

    /**
     * Both dimension values are passed through as received, without checks.
     */
    public void widgetActive(int widgetId, boolean active, int curDimension, int originalDimension) {
        VivoComponentActivity activity = SDKManager.getInstance().findComponentActivity(widgetId);
        if (activity != null) {
            VivoLog.d("IWidgetActiveImpl", "onWidgetActive find success, widgetId " + widgetId);
            activity.onWidgetActive(widgetId, active, curDimension, originalDimension);
        }
    }
}
