/*
 * Converts each raw emission to the request's declared response type by mapping it through a
 * ResponseMapper.
 */
package app.chain;

import app.request2.ApiRequest;

import io.reactivex.Observable;

import converter.ResponseMapper;

/**
 * 错误回调拦截器
 * <p>
 */
public class ErrorInterceptor extends BaseInterceptor {

    ErrorInterceptor(ApiRequest requestParams) {
        super(requestParams);
    }

    @Override
    public Observable intercept(Observable observable) {
        return observable.map(new ResponseMapper<>(getParams().getResponseType()));
    }
}
