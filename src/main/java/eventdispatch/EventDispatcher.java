/*
 * Routes key and touch events for a widget, identified by component name and widget id, to the
 * activity registered for it. Each method asks the SDKManager singleton first for a component
 * activity and then for a full-screen activity. It forwards the event to the first one found and
 * returns that activity's result. When neither lookup finds anything, it logs the widget id and
 * returns true. The key and touch paths keep the same lookup order and fallback.
 */
package eventdispatch;

import app.widget.SDKManager;

import android.content.ComponentName;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.evmerel.widget.common.FullScreenActivity;
import com.evmerel.widget.common.VivoComponentActivity;
import com.evmerel.widget.common.util.VivoLog;

public class EventDispatcher {
    public boolean dispatchKeyEvent(ComponentName widgetComponentName, int vWidgetId, KeyEvent event) {
        VivoComponentActivity componentActivity = SDKManager.getInstance().findComponentActivityByName(widgetComponentName, vWidgetId);
        if (componentActivity != null) {
            VivoLog.d("EventDispatcherImpl", "onDispatchKeyEvent find ComponentActivity, widgetId " + vWidgetId);
            return componentActivity.onWidgetKeyEvent(widgetComponentName, vWidgetId, event);
        }
        // Reached only when no component activity matched. A component activity therefore wins
        // over a full-screen activity when both are registered for the same name and id.
        FullScreenActivity fullScreenActivity = SDKManager.getInstance().findFullScreenActivity(widgetComponentName, vWidgetId);
        if (fullScreenActivity != null) {
            VivoLog.d("EventDispatcherImpl", "onDispatchKeyEvent find FullScreenActivity, widgetId " + vWidgetId);
            return fullScreenActivity.postKeyEvent(widgetComponentName, vWidgetId, event);
        }
        VivoLog.d("EventDispatcherImpl", "onDispatchKeyEvent find error, widgetId " + vWidgetId);
        // With no target, the event is still reported as handled (true) even though nothing
        // received it.
        return true;
    }

    public boolean dispatchTouchEvent(ComponentName widgetComponentName, int vWidgetId, MotionEvent event) {
        VivoComponentActivity componentActivity = SDKManager.getInstance().findComponentActivityByName(widgetComponentName, vWidgetId);
        if (componentActivity != null) {
            VivoLog.d("EventDispatcherImpl", "onDispatchTouchEvent find ComponentActivity, widgetId " + vWidgetId);
            return componentActivity.onWidgetTouchEvent(widgetComponentName, vWidgetId, event);
        }
        // Same second-choice lookup as in the key path, so key and touch events for one widget
        // reach the same receiver.
        FullScreenActivity fullScreenActivity = SDKManager.getInstance().findFullScreenActivity(widgetComponentName, vWidgetId);
        if (fullScreenActivity != null) {
            VivoLog.d("EventDispatcherImpl", "onDispatchTouchEvent find FullScreenActivity, widgetId " + vWidgetId);
            return fullScreenActivity.postTouchEvent(widgetComponentName, vWidgetId, event);
        }
        VivoLog.d("EventDispatcherImpl", "onDispatchTouchEvent find error, widgetId " + vWidgetId);
        return true;
    }
}
