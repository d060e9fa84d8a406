package app.chain;

import base.BaseRequest;

import Oooo0oo.o0000;

/**
 * 调用请求参数的结束处理
 * <p>
 */
public class FinishInterceptor extends BaseInterceptor {

    FinishInterceptor(BaseRequest baseRequest) {
        super(baseRequest);
    }

    @Override
    public o0000 intercept(o0000 observable) {
        final BaseRequest requestParams = getParams();
        // onFinish is invoked while the chain is being assembled, not when the request ends.
        requestParams.onFinish();
        return observable;
    }
}
