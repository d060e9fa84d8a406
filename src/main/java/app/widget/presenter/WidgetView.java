/*
 * Marker interface with no methods, used as WidgetPresenter's view type.
 */
package app.widget.presenter;

import app.mvp.BaseView;

public interface WidgetView extends BaseView {
}
