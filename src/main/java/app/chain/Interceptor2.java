package app.chain;

import Oooo0oo.o0000;

/**
 * 拦截器
 * <p>
 */
public interface Interceptor2 {


    /**
     * Returns the transformed observable; returning null stops the rest of the chain.
     */
    o0000 intercept(o0000 observable);
}
