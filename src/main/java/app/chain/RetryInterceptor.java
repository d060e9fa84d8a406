package app.chain;

import base.BaseRequest;

import Oooo0oo.o0000;

public class RetryInterceptor extends BaseInterceptor {

    RetryInterceptor(BaseRequest requestParams) {
        super(requestParams);
    }

    @Override
    public o0000 intercept(o0000 observable) {
        final BaseRequest params = getParams();
        final int count = params.getRetryCount();
        // Retry is only applied when the count is positive, with the request's retry condition.
        return count > 0 ? observable.OooO0oO(count, params.getRetryCondition()) : observable;
    }
}
