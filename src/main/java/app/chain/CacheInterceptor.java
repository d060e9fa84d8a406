/*
 * Adds caching to the request stream, using the request's cache controller when one is set,
 * otherwise the transformer from its cache, otherwise passing the stream through unchanged.
 */
package app.chain;

import app.request2.ApiRequest;

import cache.Cache;
import cache.CacheController;

import io.reactivex.Observable;

public class CacheInterceptor extends BaseInterceptor {

    CacheInterceptor(ApiRequest requestParams) {
        super(requestParams);
    }

    @Override
    public Observable intercept(Observable observable) {
        final ApiRequest params = getParams();
        final CacheController cacheController = params.getCacheController();
        // The controller takes precedence: when both are set, the plain cache is never applied.
        if (cacheController != null) {
            return observable.compose(cacheController);
        }
        final Cache cache = params.getCache();
        if (cache != null) {
            return observable.compose(cache.toTransformer());
        }
        return observable;
    }
}
