package app.request;

import base.BaseRequest;

import Oooo0oo.o0000;

/**
 * 请求执行器
 * <p>
 */
public interface RequestExecutor {

    /**
     * 请求执行
     *
     * @param baseRequest 基础请求类
     * @return 请求对应的 o0000
     */
    o0000 execute(BaseRequest baseRequest);


}
