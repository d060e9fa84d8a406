package app.request;

import io.reactivex.Observable;

/**
 * 请求执行器
 * <p>
 */
public interface RequestExecutor {

    /**
     * 请求执行
     *
     * @param baseRequest 基础请求类
     * @return 请求对应的 Observable
     */
    Observable execute(app.request2.ApiRequest baseRequest);


}
