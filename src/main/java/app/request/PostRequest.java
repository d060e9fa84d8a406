/*
 * Sends a POST whose body comes from the request's body factory when one is set. Otherwise the
 * merged fields are serialized to JSON with Moshi or Gson, as the request chooses. Query
 * parameters go in the URL.
 */
package app.request;

import request.RequestBodyFactory;

import api.HttpApi;

import io.reactivex.Observable;

import com.google.gson.Gson;
import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Types;

import java.lang.reflect.ParameterizedType;
import java.util.Map;

import moshi.MoshiProvider;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import retrofit2.Retrofit;

/**
 * POST请求处理
 */
public class PostRequest extends ApiRequest {

    /**
     * One Gson instance is kept per handler and used only when Moshi is not selected.
     */
    private Gson gson = new Gson();

    public PostRequest(Retrofit retrofit) {
        super(retrofit);
    }

    /**
     * 构建请求体
     */
    private RequestBody buildBody(app.request2.ApiRequest baseRequest) {
        final RequestBodyFactory factory = baseRequest.getRequestBodyFactory();
        final Map<String, Object> fieldMap = buildFieldMap(baseRequest);
        // A factory receives the merged field map as it is, and JSON serialization is skipped
        // entirely.
        if (factory != null) {
            return factory.toRequestBody(fieldMap);
        } else {
            String json = null;
            if (fieldMap != null && !fieldMap.isEmpty()) {
                if (baseRequest.isMoshi()) {
                    // Moshi needs the explicit Map<String, Object> type to pick an adapter for the
                    // untyped map.
                    ParameterizedType newParameterizedType = Types.newParameterizedType(Map.class, String.class, Object.class);
                    JsonAdapter<Map<String, Object>> jsonAdapter = MoshiProvider.getInstance().getMoshi().adapter(newParameterizedType);
                    json = jsonAdapter.toJson(fieldMap);
                } else {
                    json = gson.toJson(fieldMap);
                }
                // The merged map is emptied after serializing; this may be the request's own field
                // map when no parameter list was merged.
                fieldMap.clear();
            }
            // json为空时默认使用空的json对象
            if (json == null) json = "{}";
            // Every JSON body, including the empty object, is sent with this UTF-8 JSON content
            // type.
            MediaType mediaType = MediaType.parse("application/json;charset=utf-8");
            return RequestBody.create(mediaType, json);
        }
    }

    @Override
    public Observable execute(app.request2.ApiRequest baseRequest) {
        // 构建参数
        Map<String, Object> queryMap = buildQueryMap(baseRequest);
        // The body is built after the query map, so any clearing of field data does not affect the
        // query.
        RequestBody body = buildBody(baseRequest);
        return retrofit.create(HttpApi.class)
                .post(baseRequest.getUrl(),
                        queryMap, body);
    }
}
