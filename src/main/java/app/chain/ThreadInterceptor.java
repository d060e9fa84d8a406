/*
 * Moves async requests onto the IO scheduler for both subscription and downstream work.
 */
package app.chain;

import app.request2.ApiRequest;

import io.reactivex.Observable;

import io.reactivex.schedulers.Schedulers;

/**
 * 默认线程处理
 * <p>
 */
public class ThreadInterceptor extends BaseInterceptor {

    ThreadInterceptor(ApiRequest baseRequest) {
        super(baseRequest);
    }

    @Override
    public Observable intercept(Observable observable) {
        final ApiRequest requestParams = getParams();
        final boolean isSync = requestParams.isSync();
        // Sync requests stay on the caller's thread, because execute blocks on them with
        // blockingFirst.
        if (isSync) {
            return observable;
        }
        // Async results are delivered on IO unless execute later adds observeOn for the main
        // thread.
        return observable.subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io());
    }
}
