/*
 * Hosts an app widget and, after each content update, finds its animated descendant views and
 * forwards activation, state, color and widget-id changes to them. Views implementing
 * IVivoWidgetBase are called directly through onWidgetStateChange, and other views that
 * WidgetReflector recognizes are reached through WidgetReflector calls. updateAppWidget applies
 * the RemoteViews and then initAnimViews rebuilds both lists and pushes the widget id and any
 * pending old/new id bundle. A setAnimWidgetActive call with motion 0 sets animDone, after which
 * the hierarchy listener initializes children added later. The frozen flag blocks drawing, layout
 * requests, invalidation propagation and content updates.
 */
package launcher.appwidget.host.view;

import app.widget.SDKManager;

import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RemoteViews;

import com.evmerel.widget.common.IVivoWidgetBase;
import com.evmerel.widget.common.util.VivoLog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import widget.WidgetReflector;

public class AnimWidgetHostView extends AppWidgetHostView {
    /**
     * Views reached only through WidgetReflector; rebuilt from scratch on every initAnimViews
     * call.
     */
    public ArrayList<View> oldAnimViews = new ArrayList();
    /**
     * Views implementing IVivoWidgetBase, called directly; also rebuilt on every initAnimViews
     * call.
     */
    public ArrayList<IVivoWidgetBase> animViews = new ArrayList();
    /**
     * Set only by setAnimDone and never cleared here; until it is true, the hierarchy listener
     * ignores added children.
     */
    public boolean animDone = false;
    /**
     * While true, draw, requestLayout, onDescendantInvalidated and updateAppWidget all do nothing.
     */
    public boolean frozen = false;
    /**
     * False until updateAppWidget is first called; it lets the first null update be skipped.
     */
    public boolean initialized = false;
    /**
     * Set through setProvidedChanged; one null update after initialization is skipped and resets
     * it.
     */
    public boolean providedChanged = false;
    /**
     * Holds "old_widget_id" and "new_widget_id"; initAnimViews consumes it once and then resets it
     * to null.
     */
    public Bundle oldNewWidgetIdMap = null;
    public int widgetId;
    public ViewGroup.OnHierarchyChangeListener hierarchyListener = new ViewGroup.OnHierarchyChangeListener(){

        // Only children added after animDone get activated, and the whole subtree of the child is
        // walked by setAnimViewsInit.
        public void onChildViewAdded(View parent, View child) {
            VivoLog.d("VivoAppWidgetHostView", "onChildViewAdded " + child + "; " + AnimWidgetHostView.isAnimDone(AnimWidgetHostView.this));
            if (isAnimDone(AnimWidgetHostView.this)) {
                initAnimView(AnimWidgetHostView.this, child);
            }

        }

        public void onChildViewRemoved(View parent, View child) {
        }
    };

    /**
     * Child clipping is turned off, so animated children may draw outside their own bounds and
     * padding.
     */
    public AnimWidgetHostView(Context context, int appWidgetId, AppWidgetProviderInfo info) {
        super(context);
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.setOnHierarchyChangeListener(this.hierarchyListener);
        this.widgetId = appWidgetId;
    }

    /**
     * Each collected IVivoWidgetBase view gets the current widget id; if an id map is pending,
     * every view in both lists also gets setOldNewWidgetMap, and the map is then dropped so it
     * applies to this update only.
     */
    private void initAnimViews() {
        this.animViews.clear();
        this.oldAnimViews.clear();
        this.collectAnimViews(this, this.animViews, this.oldAnimViews);
        Iterator iterator = this.animViews.iterator();

        while(iterator.hasNext()) {
            IVivoWidgetBase base = (IVivoWidgetBase)iterator.next();
            base.updateWidgetId(this.widgetId);
            VivoLog.d("VivoAppWidgetHostView", "widget id onChildViewAdded mOldNewWidgetIdMap " + this.oldNewWidgetIdMap);
            if (this.oldNewWidgetIdMap != null && base instanceof View) {
                this.setOldNewWidgetMap((View)base);
            }
        }

        iterator = this.oldAnimViews.iterator();

        while(iterator.hasNext()) {
            View view = (View)iterator.next();
            if (this.oldNewWidgetIdMap != null) {
                this.setOldNewWidgetMap(view);
            }
        }

        this.oldNewWidgetIdMap = null;
        VivoLog.d("VivoAppWidgetHostView", "initAnimViews: " + this.getAppWidgetInfo() + ";widgetId = " + this.getAppWidgetId() + ";anim view size " + this.animViews.size() + ";old anim view size " + this.oldAnimViews.size());
    }

    /**
     * Walks depth-first and adds children before their parent; the IVivoWidgetBase test comes
     * first, so a view lands in at most one of the two lists.
     */
    private void collectAnimViews(View view, List<IVivoWidgetBase> animList, List<View> oldAnimList) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            int childCount = group.getChildCount();

            for(int i = 0; i < childCount; ++i) {
                this.collectAnimViews(group.getChildAt(i), animList, oldAnimList);
            }
        }

        if (view instanceof IVivoWidgetBase) {
            animList.add((IVivoWidgetBase)view);
        } else if (WidgetReflector.getInstance().isAnimWidgetBase(view)) {
            oldAnimList.add(view);
        }

        Log.d("VivoAppWidgetHostView", "getAnimViews " + animList.size() + "; " + oldAnimList.size() + "; " + view);
    }

    public static void initAnimView(AnimWidgetHostView hostView, View view) {
        hostView.setAnimViewsInit(view);
    }

    /**
     * Static accessor used by the anonymous hierarchy listener.
     */
    public static boolean isAnimDone(AnimWidgetHostView hostView) {
        return hostView.animDone;
    }

    /**
     * Recurses through children, then sends the view the same values that
     * setAnimWidgetActive(true, 0, -1) would: state 10 with direction -1 and motion 0, or
     * onActive(view, 0, -1) for reflector views.
     */
    private void setAnimViewsInit(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            int childCount = group.getChildCount();

            for(int i = 0; i < childCount; ++i) {
                this.setAnimViewsInit(group.getChildAt(i));
            }
        }

        Bundle bundle;
        if (view instanceof IVivoWidgetBase) {
            System.currentTimeMillis();
            bundle = new Bundle();
            bundle.putInt("direction", -1);
            bundle.putInt("motion", 0);
            ((IVivoWidgetBase)view).onWidgetStateChange(10, bundle);
        } else {
            if (!WidgetReflector.getInstance().isAnimWidgetBase(view)) {
                return;
            }

            System.currentTimeMillis();
            WidgetReflector.getInstance().onActive(view, 0, -1);
        }

        System.currentTimeMillis();

    }

    /**
     * Precondition: oldNewWidgetIdMap is non-null, because getInt is called on it; both callers
     * check this first. The matching view receives command 4 with both ids copied into a fresh
     * bundle.
     */
    private void setOldNewWidgetMap(View view) {
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup)view;
            int childCount = group.getChildCount();

            for(int i = 0; i < childCount; ++i) {
                this.setAnimViewsInit(group.getChildAt(i));
            }
        }

        Bundle bundle;
        if (view instanceof IVivoWidgetBase) {
            System.currentTimeMillis();
            bundle = new Bundle();
            bundle.putInt("old_widget_id", this.oldNewWidgetIdMap.getInt("old_widget_id"));
            bundle.putInt("new_widget_id", this.oldNewWidgetIdMap.getInt("new_widget_id"));
            VivoLog.d("VivoAppWidgetHostView", "setOldNewWidgetMap IVivoWidgetBase old widget id " + this.oldNewWidgetIdMap.getInt("old_widget_id") + " new Widget id " + this.oldNewWidgetIdMap.getInt("new_widget_id"));
            ((IVivoWidgetBase)view).onWidgetStateChange(4, bundle);
        } else {
            if (!WidgetReflector.getInstance().isAnimWidgetBase(view)) {
                return;
            }

            System.currentTimeMillis();
            bundle = new Bundle();
            bundle.putInt("old_widget_id", this.oldNewWidgetIdMap.getInt("old_widget_id"));
            bundle.putInt("new_widget_id", this.oldNewWidgetIdMap.getInt("new_widget_id"));
            WidgetReflector.getInstance().onCommandLauncherToWidget(view, 4, bundle);
        }

        System.currentTimeMillis();

    }

    /**
     * Nothing is sent and animDone is not set when the motion is refused or both lists are empty.
     * Reflector views get onActive or onInactive, and base views share one bundle, receiving state
     * 10 when active and 11 when not; for example, active=false with motion 2 sends 11.
     */
    public void setAnimWidgetActive(boolean active, int motion, int direction) {
        VivoLog.d("VivoAppWidgetHostView", "setAnimWidgetActive:" + active + " ,motion=" + WidgetReflector.getInstance().commandName(motion) + " ,direction=" + direction + " ,widget is " + this.getAppWidgetInfo());
        if (!this.isMotionAllowed(active, motion)) {
            VivoLog.d("VivoAppWidgetHostView", "disallow");
        } else if (this.animViews.size() > 0 || this.oldAnimViews.size() > 0) {
            Iterator oldIterator = this.oldAnimViews.iterator();

            while(oldIterator.hasNext()) {
                View view = (View)oldIterator.next();
                System.currentTimeMillis();
                if (active) {
                    WidgetReflector.getInstance().onActive(view, motion, direction);
                } else {
                    WidgetReflector.getInstance().onInactive(view, motion);
                }

                System.currentTimeMillis();
            }

            Bundle bundle = new Bundle();
            bundle.putInt("direction", direction);
            bundle.putInt("motion", motion);
            Iterator animIterator = this.animViews.iterator();

            while(animIterator.hasNext()) {
                IVivoWidgetBase base = (IVivoWidgetBase)animIterator.next();
                System.currentTimeMillis();
                base.onWidgetStateChange(active ? 10 : 11, bundle);
                System.currentTimeMillis();
            }

            // Motion 0 marks the views as set up, so later added children get initialized too.
            if (motion == 0) {
                this.setAnimDone();
            }
        } else {
            VivoLog.d("VivoAppWidgetHostView", "setAnimWidgetActive anim size = 0, so return");
        }
    }

    public void setAnimDone() {
        this.animDone = true;
    }

    public void onAnimEnd() {
    }

    public void onAnimPause() {
    }

    public void onAnimResume() {
    }

    public void onAnimCancel() {
    }

    public void onAnimStop() {
    }

    public void onAnimReset() {
    }

    /**
     * Forwards the state and bundle unchanged, and only to the IVivoWidgetBase views, not the
     * reflector ones.
     */
    public void dispatchWidgetStateChange(int state, Bundle bundle) {
        if (this.animViews != null) {
            Iterator iterator = this.animViews.iterator();

            while(iterator.hasNext()) {
                IVivoWidgetBase base = (IVivoWidgetBase)iterator.next();
                base.onWidgetStateChange(state, bundle);
            }
        }
    }

    /**
     * One bundle is reused for every view; a null bundle becomes a new one, and a caller's bundle
     * is modified in place by adding "color_suggested" before state 30 is sent.
     */
    public void onWidgetColorChange(String color, Bundle bundle) {
        VivoLog.d("VivoAppWidgetHostView", "onWidgetColorChange mAnimViews " + this.animViews.size());
        if (this.animViews != null) {
            Iterator iterator = this.animViews.iterator();

            while(iterator.hasNext()) {
                IVivoWidgetBase base = (IVivoWidgetBase)iterator.next();
                if (bundle == null) {
                    bundle = new Bundle();
                }

                bundle.putString("color_suggested", color);
                base.onWidgetStateChange(30, bundle);
            }
        }

    }

    /**
     * Invalidates only on a true-to-false change, so content skipped while frozen is redrawn once
     * on unfreezing.
     */
    public void enableFrozen(boolean enable) {
        VivoLog.d("VivoAppWidgetHostView", "enableFrozen " + enable + ";old frozen state " + this.frozen);
        boolean changed = enable != this.frozen;
        this.frozen = enable;
        if (!enable && changed) {
            this.invalidate();
        }

    }

    /**
     * Only an activation with motion 4 can be refused, and only while the keyguard is locked;
     * deactivation and every other motion are always allowed.
     */
    public boolean isMotionAllowed(boolean active, int motion) {
        if (!active) {
            return true;
        } else if (motion == 0) {
            return true;
        } else if (motion == 4) {
            // Resuming the window is refused while the keyguard is locked.
            boolean locked = SDKManager.getInstance().getKeyguardManager().isKeyguardLocked();
            if (locked) {
                VivoLog.i("VivoAppWidgetHostView", "motion_window_resume, keyGuard locked, disallow");
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    public void setProvidedChanged(boolean changed) {
        this.providedChanged = changed;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
    }

    public void dispatchWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    public void draw(Canvas canvas) {
        VivoLog.d("VivoAppWidgetHostView", "frozen draw:  " + this.frozen);
        if (!this.frozen) {
            super.draw(canvas);
        }
    }

    /**
     * Gathers non-null strings, IVivoWidgetBase views first and reflector views second; the result
     * is empty when neither list yields data.
     */
    public List<String> getDeepShortcutData() {
        ArrayList result = new ArrayList();
        VivoLog.d("VivoAppWidgetHostView", "getDeepShortcutData mAnimViews " + this.animViews.size() + ";mOldAnimWidgets " + this.oldAnimViews.size());
        Iterator iterator;
        String data;
        if (this.animViews != null) {
            iterator = this.animViews.iterator();

            while(iterator.hasNext()) {
                IVivoWidgetBase base = (IVivoWidgetBase)iterator.next();
                data = base.getWidgetDeepShortcutsData();
                if (data != null) {
                    result.add(data);
                }
            }
        }

        if (this.oldAnimViews != null) {
            iterator = this.oldAnimViews.iterator();

            while(iterator.hasNext()) {
                View view = (View)iterator.next();
                data = WidgetReflector.getInstance().getDeepShortcutsData(view);
                if (data != null) {
                    result.add(data);
                }
            }
        }

        return result;
    }

    @Override
    public View getDefaultView() {
        VivoLog.e("VivoAppWidgetHostView", "getDefaultView " + this.getAppWidgetInfo());
        return super.getDefaultView();
    }

    @Override
    public View getErrorView() {
        VivoLog.e("VivoAppWidgetHostView", "getErrorView " + this.getAppWidgetInfo());
        return super.getErrorView();
    }

    public Bundle getOldNewWidgetIdMap() {
        return this.oldNewWidgetIdMap;
    }

    /**
     * While frozen, invalidation from children stops here, so nothing above this view is asked to
     * redraw.
     */
    public void onDescendantInvalidated(View child, View target) {
        if (!this.frozen) {
            super.onDescendantInvalidated(child, target);
        }

    }

    public void requestLayout() {
        if (!this.frozen) {
            super.requestLayout();
        }

    }

    /**
     * Takes effect only at the next updateAppWidget that reaches initAnimViews.
     */
    public void setOldNewWidgetIdMap(Bundle bundle) {
        this.oldNewWidgetIdMap = bundle;
    }

    /**
     * A non-null update always proceeds, while frozen updates are dropped rather than queued,
     * though initialized is still set. For example: null (skipped, initialized becomes true),
     * setProvidedChanged(true), null (skipped, flag reset), null (passed to super). Exceptions
     * from the update or from collection are logged and swallowed.
     */
    public void updateAppWidget(RemoteViews remoteViews) {
        Log.d("VivoAppWidgetHostView", "updateAppWidget, remoteViews " + remoteViews + ";frozen " + this.frozen + ";init " + this.initialized + ";provided changed " + this.providedChanged);
        // A null update is skipped the first time and once after a provider change.
        if (remoteViews == null) {
            if (this.initialized) {
                if (this.providedChanged) {
                    this.providedChanged = false;
                    return;
                }
            } else {
                this.initialized = true;
                return;
            }
        }

        this.initialized = true;
        if (!this.frozen) {
            try {
                super.updateAppWidget(remoteViews);
                this.initAnimViews();
            } catch (Exception e) {
                VivoLog.e("VivoAppWidgetHostView", "updateAppWidget exception : " + e);
            }
        }

    }

}
