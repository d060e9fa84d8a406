/*
 * Sends a GET request to the request URL, passing both the merged query map and the merged field
 * map to the API.
 */
package app.request;

import api.HttpApi;

import io.reactivex.Observable;

import java.util.Map;

import retrofit2.Retrofit;

/**
 * Get请求处理
 */
public class GetRequest extends ApiRequest {


    public GetRequest(Retrofit retrofit) {
        super(retrofit);
    }

    @Override
    public Observable execute(app.request2.ApiRequest baseRequest) {
        // 获取Api对象
        HttpApi httpApi = retrofit.create(HttpApi.class);
        // 构建参数
        Map<String, Object> queryMap = buildQueryMap(baseRequest);
        // Fields are built here too, so a GET may carry form parameters if the API declares them.
        Map<String, Object> fieldMap = buildFieldMap(baseRequest);
        return httpApi.get(baseRequest.getUrl(),
                queryMap, fieldMap);
    }
}
