/*
 * No-op callback; subclasses override only the events they need.
 */
package app.rx;

/**
 * 用户自定义会调时不需要实现的方法可以通过继承此类来覆盖
 */
public class EmptyResultCallback<T> implements ResultCallback<T> {


    @Override
    public void onStart() {

    }

    @Override
    public void onSuccess(T result) {

    }

    @Override
    public void onError(Throwable e) {

    }

}
