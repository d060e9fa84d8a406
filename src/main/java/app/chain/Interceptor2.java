/*
 * One step that wraps a request stream and returns the wrapped stream.
 */
package app.chain;

import io.reactivex.Observable;

/**
 * 拦截器
 * <p>
 */
public interface Interceptor2 {


    Observable intercept(Observable observable);
}
