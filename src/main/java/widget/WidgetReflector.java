/*
 * Wraps a widget base class that may be absent, found by name through reflection, so callers can
 * test whether a view extends it and invoke four of its methods without a compile-time dependency.
 * A lazily created singleton resolves the class and its methods once. Each wrapper first checks
 * its Method field for null, then invokes it, logging and swallowing any exception and returning
 * false or null where a value is expected. commandName turns numeric command codes into label
 * strings.
 */
package widget;

import android.os.Bundle;
import android.view.View;

import com.evmerel.widget.common.util.VivoLog;

import java.lang.reflect.Method;

public final class WidgetReflector {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed
     * instance to other threads.
     */
    public static volatile WidgetReflector instance;
    public Method getDeepShortcutsMethod;
    public Class widgetClass;
    public Method onActiveMethod = null;
    public Method onInactiveMethod = null;
    public Method onCommandLauncherMethod = null;

    // Resolves the animated widget base class and its callbacks reflectively.
    public WidgetReflector() {
        // The lookups run in order, and the first failure jumps to the catch, so fields set before
        // it keep their values and later ones stay null. For example, if onInactive is missing,
        // widgetClass and onActiveMethod are set while the last two methods remain null.
        try {
            this.widgetClass = Class.forName("com.vivo.common.widget.BBKAnimWidgetBase");
            this.onActiveMethod = this.widgetClass.getMethod("onActive", Integer.TYPE, Integer.TYPE);
            this.onInactiveMethod = this.widgetClass.getMethod("onInactive", Integer.TYPE);
            this.getDeepShortcutsMethod = this.widgetClass.getMethod("getWidgetDeepShortcutsData", new Class[0]);
            this.onCommandLauncherMethod = this.widgetClass.getMethod("onCommandLauncherToWidget", Integer.TYPE, Bundle.class);
            // Reached only when every getMethod call succeeded, since getMethod throws rather than
            // returning null. Each flag printed is the result of a null test, so here each reads
            // false.
            VivoLog.d("BBKAnimWidgetBaseReflect", "init onActive success " + (this.onActiveMethod == null) + ";onInactive success " + (this.onInactiveMethod == null) + ";getWidgetDeepShortcutsData success " + (this.getDeepShortcutsMethod == null) + ";mOnCommandLauncherToWidgetMethod success " + (this.onCommandLauncherMethod == null));
        } catch (Exception e) {
            VivoLog.d("BBKAnimWidgetBaseReflect", "instance BBKAnimWidgetBaseReflect error", e);
        }
    }

    public static WidgetReflector getInstance() {
        // The unlocked check skips synchronization once an instance exists. The second check
        // inside the lock stops two threads that both saw null from each building one. An instance
        // whose lookups failed is still stored and never retried.
        if (instance == null) {
            synchronized (WidgetReflector.class) {
                if (instance == null) {
                    instance = new WidgetReflector();
                }
            }
        }
        return instance;
    }

    public boolean isAnimWidgetBase(View hostView) {
        // widgetClass is null only when Class.forName failed, and then every view is reported as
        // not derived.
        if (this.widgetClass == null) {
            VivoLog.d("BBKAnimWidgetBaseReflect", "isBBKAnimWidgetBase, BBkAnimWidgetBase not found");
            return false;
        }
        if (hostView != null) {
            try {
                // True when the view's runtime class is the base class or any subclass of it.
                return this.widgetClass.isAssignableFrom(hostView.getClass());
            } catch (Exception e) {
                VivoLog.d("BBKAnimWidgetBaseReflect", "isBBKAnimWidgetBase error", e);
                return false;
            }
        }
        // A null view is never treated as derived.
        return false;
    }

    public void onActive(Object view, int enter, int widgetId) {
        if (this.onActiveMethod == null) {
            VivoLog.d("BBKAnimWidgetBaseReflect", "onActive method not found");
            return;
        }
        try {
            // invoke throws IllegalArgumentException if view is not an instance of the base class,
            // and wraps anything the callee throws in InvocationTargetException. Both are logged
            // and dropped here, as in the wrappers below.
            this.onActiveMethod.invoke(view, Integer.valueOf(enter), Integer.valueOf(widgetId));
        } catch (Exception e) {
            VivoLog.d("BBKAnimWidgetBaseReflect", "onActive error, " + view, e);
        }
    }

    public void onInactive(Object view, int leave) {
        if (this.onInactiveMethod == null) {
            VivoLog.d("BBKAnimWidgetBaseReflect", "onInactive method not found");
            return;
        }
        try {
            this.onInactiveMethod.invoke(view, Integer.valueOf(leave));
        } catch (Exception e) {
            VivoLog.d("BBKAnimWidgetBaseReflect", "onInactive error, " + view, e);
        }
    }

    public void onCommandLauncherToWidget(Object view, int command, Bundle extraData) {
        if (this.onCommandLauncherMethod == null) {
            VivoLog.d("BBKAnimWidgetBaseReflect", "onCommandLauncherToWidget method not found");
            return;
        }
        try {
            this.onCommandLauncherMethod.invoke(view, Integer.valueOf(command), extraData);
        } catch (Exception e) {
            VivoLog.d("BBKAnimWidgetBaseReflect", "onCommandLauncherToWidget error, " + view, e);
        }
    }

    public String getDeepShortcutsData(Object view) {
        if (this.getDeepShortcutsMethod == null) {
            VivoLog.d("BBKAnimWidgetBaseReflect", "getWidgetDeepShortcutsData method not found");
            return null;
        }
        try {
            // The cast assumes a String result. A ClassCastException is caught like any other
            // exception, and a null return from the callee passes through as null.
            return (String) this.getDeepShortcutsMethod.invoke(view, new Object[0]);
        } catch (Exception e) {
            VivoLog.d("BBKAnimWidgetBaseReflect", "getWidgetDeepShortcutsData error, " + view, e);
            return null;
        }
    }

    /**
     * Maps 0–4 and 6–9 to MOTION_ labels, 700–740 in steps of 10 and 1000 to command labels, and
     * any other value to its decimal string. For example, 720 gives "WIDGET_HOST_VISIBLE_COMMAND"
     * and 715 gives "715".
     */
    public String commandName(int i) {
        switch (i) {
            case 0:
                return "MOTION_INIT";
            case 1:
                return "MOTION_SCREEN_UNLOCK";
            case 2:
                return "MOTION_SCROLL_STOP";
            case 3:
                return "MOTION_SORT_STOP";
            case 4:
                return "MOTION_WINDOW_RESUME";
            // Case 5 shares the default branch, so it falls into the nested switches and ends as
            // "5".
            case 5:
            default:
                switch (i) {
                    case 700:
                        return "WIDGET_INIT_BUNDLE_COMMAND";
                    case 710:
                        return "HOST_LOADING_BUNDLE_COMMAND";
                    case 720:
                        return "WIDGET_HOST_VISIBLE_COMMAND";
                    case 730:
                        return "WIDGET_SKIP_DETECT_COMMAND";
                    case 740:
                        return "WIDGET_DEBUG_DETECT_COMMAND";
                    default:
                        switch (i) {
                            case 1000:
                                return "WIDGET_FORCE_UPDATE_COMMAND";
                            default:
                                return i + "";
                        }
                }
            // These cases follow the default block but are still matched by value. Every path in
            // the nested switches returns, so nothing falls through into them.
            case 6:
                return "MOTION_SCROLL_START";
            case 7:
                return "MOTION_SORT_START";
            case 8:
                return "MOTION_WINDOW_PAUSE";
            case 9:
                return "MOTION_SCREEN_LOCK";
        }
    }
}
