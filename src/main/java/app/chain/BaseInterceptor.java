/*
 * Base for interceptors that holds the request a chain was built for and exposes it through
 * getParams.
 */
package app.chain;

import app.request2.ApiRequest;

/**
 * 拦截器
 * <p>
 */
public abstract class BaseInterceptor implements Interceptor2 {

    private ApiRequest params;

    public BaseInterceptor(ApiRequest requestParams) {
        this.params = requestParams;
    }

    /**
     * 获取请求参数
     */
    public ApiRequest getParams() {
        return params;
    }
}
