/*
 * Triggers the request's prepare hook while the chain is assembled and returns the stream
 * unchanged.
 */
package app.chain;

import app.request2.ApiRequest;

import io.reactivex.Observable;

/**
 * 默认预处理
 * <p>
 */
public class PrepareInterceptor extends BaseInterceptor {

    PrepareInterceptor(ApiRequest baseRequest) {
        super(baseRequest);
    }

    @Override
    public Observable intercept(Observable observable) {
        final ApiRequest requestParams = getParams();
        // Runs inside execute on the caller's thread when interceptors are applied, before
        // anything subscribes.
        requestParams.onPrepare();
        return observable;
    }
}
