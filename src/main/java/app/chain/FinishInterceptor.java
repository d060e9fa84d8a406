package app.chain;

import app.request2.ApiRequest;

import io.reactivex.Observable;
import io.reactivex.functions.Action;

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
        // onFinish is invoked when the request ends, after completion or error.
        return observable.doAfterTerminate(new Action() {
            @Override
            public void run() throws Exception {
                requestParams.onFinish();
            }
        });
    }
}
