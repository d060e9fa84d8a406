package app.chain;

import base.BaseRequest;

import Oooo0oo.o0000;

import OoooOOo.o000000;

/**
 * 默认线程处理
 * <p>
 */
public class ThreadInterceptor extends BaseInterceptor {

    ThreadInterceptor(BaseRequest baseRequest) {
        super(baseRequest);
    }

    @Override
    public o0000 intercept(o0000 observable) {
        final BaseRequest requestParams = getParams();
        final boolean isSync = requestParams.isSync();
        // Sync requests keep the caller's thread; async ones get both subscribe and observe
        // schedulers.
        if (isSync) {
            return observable;
        }
        return observable.OooOoo(o000000.OooO0O0())
                .OooOo00(o000000.OooO0O0());
    }
}
