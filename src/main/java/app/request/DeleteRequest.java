/*
 * Sends a DELETE request carrying only the merged query parameters to the request URL.
 */
package app.request;

import api.HttpApi;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.Retrofit;

/**
 * Delete请求处理
 */
public class DeleteRequest extends ApiRequest {

    public DeleteRequest(Retrofit retrofit) {
        super(retrofit);
    }

    @Override
    public Observable execute(app.request2.ApiRequest baseRequest) {
        // 获取Api对象
        HttpApi httpApi = retrofit.create(HttpApi.class);
        // 构建参数
        Map<String, Object> queryMap = buildQueryMap(baseRequest);
        // Returns the cold Retrofit stream; nothing is sent until the interceptor chain
        // subscribes.
        return httpApi.delete(baseRequest.getUrl(), queryMap);
    }
}
