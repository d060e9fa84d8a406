/*
 * Subscribes to an async request and forwards its events to the request's callback. While the
 * request runs, the subscription is registered in DisposableManager under the request's tag, so
 * the request can be cancelled by tag. The entry is removed on completion or error.
 */
package app.rx;

import app.request2.ApiRequest;

import io.reactivex.Observer;

import io.reactivex.disposables.Disposable;

import java.util.Collections;
import java.util.List;

/**
 * 请求结果观察者, 将结果分发给回调
 */
public class CallbackObserver<T> implements Observer<T> {

    private ResultCallback<T> callback;
    private List<Object> keys;

    /**
     * A null request leaves the callback and keys null, so every event is then ignored.
     */
    public CallbackObserver(ApiRequest<T> baseRequest) {
        if (baseRequest != null) {
            // A null tag is skipped by DisposableManager.add, so such requests cannot be cancelled
            // by tag.
            keys = Collections.singletonList(baseRequest.getTag());
            callback = baseRequest.getCallback();
        }
    }

    /**
     * 移除订阅引用
     */
    private void releaseKeys() {
        if (keys == null)
            return;
        for (Object key : keys) {
            DisposableManager.getInstance().remove(key);
        }
    }

    /**
     * 添加订阅引用
     */
    private void addDisposable(Disposable disposable) {
        if (keys == null) return;
        for (Object key : keys) {
            DisposableManager.getInstance().add(key, disposable);
        }
    }

    @Override
    public void onComplete() {
        // Completion only releases the tag; the callback gets no completion event.
        releaseKeys();
    }

    @Override
    public void onError(Throwable e) {
        // The finally block releases the tag even if the callback's onError throws.
        try {
            if (callback != null) {
                callback.onError(e);
            }
        } finally {
            releaseKeys();
        }
    }

    /**
     * 收到结果后回调, 结果为空时按失败处理
     *
     * @param result 请求结果
     */
    @Override
    public void onNext(T result) {
        // Without a callback, results are dropped and the null check below is not reached.
        if (callback == null) return;
        if (result == null) {
            // A null result goes to onError, and the stream keeps running.
            callback.onError(new IllegalArgumentException("response is null!"));
            return;
        }
        callback.onSuccess(result);
    }

    @Override
    public void onSubscribe(Disposable d) {
        // The disposable is registered before onStart, so the request can be cancelled from within
        // onStart.
        addDisposable(d);
        if (callback != null)
            callback.onStart();
    }
}
