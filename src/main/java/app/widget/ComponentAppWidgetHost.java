/*
 * Supplies the app-widget host used by the manager. Every widget view it creates is an
 * AnimWidgetHostView built on the application context. Provider updates are bracketed by
 * activity-state notifications to the manager singleton, and the listening flag makes repeated
 * startListening calls register once until stopListening resets it.
 */
package app.widget;

import android.appwidget.AppWidgetHost;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.os.DeadObjectException;
import android.os.TransactionTooLargeException;

import com.evmerel.widget.common.util.VivoLog;

import launcher.appwidget.host.view.AnimWidgetHostView;

/**
 * Host whose widget views are always AnimWidgetHostView instances, with a listening flag so
 * repeated start calls register only once.
 */
public final class ComponentAppWidgetHost extends AppWidgetHost {
    public boolean listening = false;

    public ComponentAppWidgetHost(Context context, int i) {
        super(context, i);
    }

    @Override
    public AppWidgetHostView onCreateView(Context context, int i, AppWidgetProviderInfo appWidgetProviderInfo) {
        // The passed-in context is replaced by its application context before the view is built.
        return new AnimWidgetHostView(context.getApplicationContext(), i, appWidgetProviderInfo);
    }

    @Override
    public void onProviderChanged(int i, AppWidgetProviderInfo appWidgetProviderInfo) {
        VivoLog.d("VivoAppWidgetHost", "onProviderChanged: appWidgetId=" + i + ", appWidget=" + appWidgetProviderInfo);
        // Flag the affected activities while the provider update is applied.
        SDKManager.getInstance().updateActivityState(i, true);
        super.onProviderChanged(i, appWidgetProviderInfo);
        // Runs after super returns, so activities with this widget id see true during the whole
        // update and false afterwards.
        SDKManager.getInstance().updateActivityState(i, false);
    }

    @Override
    public void onProvidersChanged() {
        super.onProvidersChanged();
        VivoLog.d("VivoAppWidgetHost", "some app which contain widgets have changed, so reload widget list");
    }

    @Override
    public void startListening() {
        try {
            if (!this.listening) {
                // Set before super is called, so if registration throws a tolerated binder error
                // the flag stays true and later calls do not retry until stopListening.
                this.listening = true;
                super.startListening();
            }
        } catch (Exception e) {
            // Binder failures while registering the host are tolerated.
            if (!(e.getCause() instanceof TransactionTooLargeException) && !(e.getCause() instanceof DeadObjectException)) {
                // Only the wrapped cause is inspected; any other failure is rethrown as an
                // unchecked exception.
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void stopListening() {
        super.stopListening();
        this.listening = false;
    }
}
