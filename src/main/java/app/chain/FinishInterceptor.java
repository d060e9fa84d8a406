package app.chain;

import app.request2.ApiRequest;

import io.reactivex.Observable;

/**
 * 调用请求参数的结束处理
 * <p>
 */
public class FinishInterceptor extends BaseInterceptor {

    FinishInterceptor(ApiRequest baseRequest) {
        super(baseRequest);
    }

    @Override
    public Observable intercept(Observable observable) {
        final ApiRequest requestParams = getParams();
        // onFinish is invoked while the chain is being assembled, not when the request ends.
        requestParams.onFinish();
        return observable;
    }
}
