/*
 * Resubscribes to a failing request when the request's retry count is positive and its retry
 * condition accepts the error.
 */
package app.chain;

import app.request2.ApiRequest;

import io.reactivex.Observable;

public class RetryInterceptor extends BaseInterceptor {

    RetryInterceptor(ApiRequest requestParams) {
        super(requestParams);
    }

    @Override
    public Observable intercept(Observable observable) {
        final ApiRequest params = getParams();
        final int count = params.getRetryCount();
        // With count 3, the source may be subscribed up to four times. Zero or a negative count
        // leaves the stream as it is.
        return count > 0 ? observable.retry(count, params.getRetryCondition()) : observable;
    }
}
