/*
 * Base for HTTP method handlers holding the Retrofit instance used to create the API. It provides
 * merging of a request's query and form parameters. Each merge starts from the request's plain map
 * and optionally builds a fresh map from its RequestParams list, then copies the plain entries
 * over it. The result is never null.
 */
package app.request;

import request.RequestParams;

import androidx.collection.ArrayMap;

import java.util.List;
import java.util.Map;

import retrofit2.Retrofit;

/**
 * 请求基类, 提供通用的参数处理
 *
 * @see app.request2.ApiRequest
 */
public abstract class ApiRequest implements RequestExecutor {

    Retrofit retrofit;

    ApiRequest(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    /**
     * 获取查询参数
     */
    Map<String, Object> buildQueryMap(app.request2.ApiRequest baseRequest) {
        // A new map is built only when the list is non-empty and the declared count is not
        // negative; otherwise the plain map itself is returned, or a new empty map if it is null.
        Map<String, Object> params = baseRequest.getQueryParams();
        List<RequestParams> paramsList = baseRequest.getQueryParamsList();
        if (paramsList != null && !paramsList.isEmpty()) {
            final int sourceSize = params != null ? params.size() : 0;
            final int paramsCount = baseRequest.getQueryParamsCount();
            if (paramsCount >= 0) {
                // The capacity is the declared count plus the plain map size, e.g. 2 + 1 = 3.
                Map<String, Object> finalParams = new ArrayMap<>(paramsCount + sourceSize);
                for (RequestParams requestParams : paramsList) {
                    requestParams.putParams(finalParams);
                }
                if (sourceSize > 0) {
                    // Plain entries are copied after the list entries, so on a duplicate key the
                    // plain map's value wins.
                    finalParams.putAll(params);
                }
                params = finalParams;
            }
        }
        return params == null ? new ArrayMap<>() : params;
    }

    /**
     * 获取表单参数
     */
    Map<String, Object> buildFieldMap(app.request2.ApiRequest baseRequest) {
        // Same merge as buildQueryMap, applied to the form field map and list.
        Map<String, Object> params = baseRequest.getFieldParams();
        List<RequestParams> paramsList = baseRequest.getFieldParamsList();
        if (paramsList != null && !paramsList.isEmpty()) {
            final int sourceSize = params != null ? params.size() : 0;
            final int paramsCount = baseRequest.getFieldParamsCount();
            if (paramsCount >= 0) {
                Map<String, Object> finalParams = new ArrayMap<>(paramsCount + sourceSize);
                for (RequestParams requestParams : paramsList) {
                    requestParams.putParams(finalParams);
                }
                if (sourceSize > 0) {
                    finalParams.putAll(params);
                }
                params = finalParams;
            }
        }
        return params == null ? new ArrayMap<>() : params;
    }
}
