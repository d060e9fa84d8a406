package app.request;

import api.HttpApi;

import base.BaseRequest;

import Oooo0oo.o0000;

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
    public o0000 execute(BaseRequest baseRequest) {
        // 获取Api对象
        HttpApi httpApi = retrofit.create(HttpApi.class);
        // 构建参数
        Map<String, Object> queryMap = buildQueryMap(baseRequest);
        // Only query parameters are sent; field parameters are not built for delete.
        return httpApi.delete(baseRequest.getUrl(), queryMap);
    }
}
