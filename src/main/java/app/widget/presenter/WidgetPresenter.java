/*
 * Abstract presenter bound to a WidgetView; subclasses implement updateWidget for a component type
 * and int code.
 */
package app.widget.presenter;

import app.mvp.BasePresenter;

import android.content.Context;

public abstract class WidgetPresenter extends BasePresenter<WidgetView> {
    public WidgetPresenter(WidgetView widgetView) {
        super(widgetView);
    }

    public abstract void updateWidget(Context context, String componentType, int showDefault);
}
