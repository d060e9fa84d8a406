package app.chain;

import base.BaseRequest;

import Oooo0oo.o0000;

/**
 * 默认预处理
 * <p>
 */
public class PrepareInterceptor extends BaseInterceptor {

    PrepareInterceptor(BaseRequest baseRequest) {
        super(baseRequest);
    }

    @Override
    public o0000 intercept(o0000 observable) {
        final BaseRequest requestParams = getParams();
        // onPrepare runs during chain assembly, after the default interceptors have been applied.
        requestParams.onPrepare();
        return observable;
    }
}
