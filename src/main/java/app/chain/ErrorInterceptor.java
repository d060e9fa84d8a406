package app.chain;

import base.BaseRequest;

import Oooo0oo.o0000;

import converter.ResponseMapper;

/**
 * 错误回调拦截器
 * <p>
 */
public class ErrorInterceptor extends BaseInterceptor {

    ErrorInterceptor(BaseRequest requestParams) {
        super(requestParams);
    }

    @Override
    public o0000 intercept(o0000 observable) {
        // Maps the response into the request's declared response type.
        return observable.OooOOoo(new ResponseMapper<>(getParams().getResponseType()));
    }
}
