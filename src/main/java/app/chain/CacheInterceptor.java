package app.chain;

import base.BaseRequest;

import cache.Cache;
import cache.CacheController;

import Oooo0oo.o0000;

public class CacheInterceptor extends BaseInterceptor {

    CacheInterceptor(BaseRequest requestParams) {
        super(requestParams);
    }

    @Override
    public o0000 intercept(o0000 observable) {
        final BaseRequest params = getParams();
        final CacheController cacheController = params.getCacheController();
        // A cache controller takes precedence; a plain cache is used only when no controller is
        // set.
        if (cacheController != null) {
            return observable.OooO0o(cacheController);
        }
        final Cache cache = params.getCache();
        if (cache != null) {
            return observable.OooO0o(cache.toTransformer());
        }
        return observable;
    }
}
