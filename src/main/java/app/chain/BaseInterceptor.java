package app.chain;

import base.BaseRequest;

/**
 * 拦截器
 * <p>
 */
public abstract class BaseInterceptor implements Interceptor2 {

    /**
     * Shared by subclasses; each interceptor reads its settings from this request.
     */
    private BaseRequest params;

    public BaseInterceptor(BaseRequest requestParams) {
        this.params = requestParams;
    }

    /**
     * 获取请求参数
     */
    public BaseRequest getParams() {
        return params;
    }
}
