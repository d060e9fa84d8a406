/*
 * Standard chain that appends a prepare step and then response mapping after the base chain's
 * built-in interceptors.
 */
package app.chain;

import app.request2.ApiRequest;

/**
 * 默认拦截器
 */
public class DefaultInterceptorChain<T> extends InterceptorChain<T> {

    public DefaultInterceptorChain(ApiRequest params) {
        super(params);
    }

    @Override
    protected void addInterceptors() {
        // 添加处理结果和异常处理
        addInterceptor(new PrepareInterceptor(getRequestParams()));
        addInterceptor(new ErrorInterceptor(getRequestParams()));
    }
}
