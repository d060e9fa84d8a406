package app.request;

import api.HttpApi;

import base.BaseRequest;

import Oooo0oo.o0000;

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
    public o0000 execute(BaseRequest baseRequest) {
        // 获取Api对象
        HttpApi httpApi = retrofit.create(HttpApi.class);
        // 构建参数
        Map<String, Object> queryMap = buildQueryMap(baseRequest);
        // Field parameters are passed to the get call as well as query parameters.
        Map<String, Object> fieldMap = buildFieldMap(baseRequest);
        return httpApi.get(baseRequest.getUrl(),
                queryMap, fieldMap);
    }
}
