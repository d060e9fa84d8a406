/*
 * Presenter base that holds its view until detachView sets it to null.
 */
package app.mvp;

public class BasePresenter<T extends BaseView> {

    protected T view;

    public BasePresenter(T baseView) {
        view = baseView;
    }

    public void detachView() {
        view = null;
    }

}
