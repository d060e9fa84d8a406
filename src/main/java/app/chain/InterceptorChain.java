/*
 * Builds and runs an ordered list of interceptors over a request stream. The constructor first
 * adds the thread, finish, cache and retry interceptors, then lets the subclass append its own. In
 * execute, each interceptor wraps the stream returned by the one before it, so later ones wrap
 * earlier ones. A sync request then blocks for its first value. An async request is subscribed
 * with a CallbackObserver that reports to the request's callback, on the Android main thread when
 * the request asks for it.
 */
package app.chain;

import app.request2.ApiRequest;

import io.reactivex.Observable;

import app.rx.CallbackObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;

/**
 * 拦截器链
 */
public abstract class InterceptorChain<T> implements ChainExecutor<T> {

    private List<Interceptor2> interceptors;
    private ApiRequest requestParams;

    protected InterceptorChain(ApiRequest params) {
        this.requestParams = params;
        interceptors = new ArrayList<>();
        // Built-in interceptors go in before the subclass's, so in the default chain the order is
        // thread, finish, cache, retry, prepare, error. The abstract hook runs from the
        // constructor, before any subclass field initialisers.
        initInterceptors();
        addInterceptors();
    }

    /**
     * 初始化默认的拦截器列表
     */
    private void initInterceptors() {
        final ApiRequest requestParams = getRequestParams();
        addInterceptor(new ThreadInterceptor(requestParams));
        addInterceptor(new FinishInterceptor(requestParams));
        addInterceptor(new CacheInterceptor(requestParams));
        addInterceptor(new RetryInterceptor(requestParams));
    }

    /**
     * 执行请求
     *
     * @param observable
     * @return 同步请求时返回结果, 异步请求时返回 null
     */
    @Override
    public T execute(Observable observable) {
        observable = applyInterceptors(observable);
        final ApiRequest requestParams = this.requestParams;
        if (requestParams.isSync()) { // 同步请求直接返回
            // Blocks the calling thread until the first emission; an error is rethrown here
            // instead of going to a callback.
            return (T) observable.blockingFirst();
        } else {
            // 异步请求，在执行器内处理结果
            (requestParams.isObserveOnScheduler() ? observable.observeOn(AndroidSchedulers.mainThread()) : observable).subscribe(new CallbackObserver<>(getRequestParams()));
        }
        // Async results reach the caller only through the callback, so null is always returned on
        // this path.
        return null;
    }

    /**
     * 添加拦截器，不能重复
     */
    protected void addInterceptor(Interceptor2 interceptor) {
        // 过滤重复的拦截器
        if (!interceptors.contains(interceptor)) {
            // The check uses equals, and no interceptor shown overrides it, so only the same
            // instance counts as a duplicate.
            interceptors.add(interceptor);
        }
    }

    /**
     * 添加拦截器
     */
    protected abstract void addInterceptors();

    /**
     * 获取请求参数
     */
    protected ApiRequest getRequestParams() {
        return requestParams;
    }

    /**
     * 逐一执行拦截器动作
     */
    public Observable applyInterceptors(Observable observable) {
        for (Interceptor2 func : interceptors) {
            observable = func.intercept(observable);
            // A null from an interceptor stops the loop, and null is then returned to execute.
            if (observable == null) break;
        }
        return observable;
    }
}
