/*
 * Marker interface with no methods that BasePresenter's view type extends.
 */
package app.mvp;

public interface BaseView {
}
