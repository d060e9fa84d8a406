/*
 * Creates POST API requests preset with common params, the shared header params, a form body and
 * the configured base URL. Loading the class runs EngineInit.init once, so the OkHttpClient is
 * built and passed to ApiRequest before the first builder exists.
 */
package net.obverel;

import app.request2.ApiRequest;

import net.landevex.HeaderInterceptorImpl;

import java.util.Map;

import okhttp3.FormBody;

public class RequestBuilder<T> extends ApiRequest<T> {
    static {
        EngineInit.init();
    }
    private RequestBuilder(Class<? extends T> callbackClazz) {
        super(callbackClazz);
        setMethod("POST");
        setCommonParams(CommonParams.getParams());

        addRequestParams(HeaderInterceptorImpl.getInstance());
        // The params travel as form fields, which SecurityInterceptor encrypts; null values are
        // left out.
        setBody(params -> {
            FormBody.Builder form = new FormBody.Builder();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    form.add(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
            return form.build();
        });
        // The base URL is read per builder, so ServerConfig.setBaseUrl affects only builders
        // created afterwards.
        setBaseUrl(ServerConfig.getBaseUrl());
    }

    public static HttpEngine getEngine() {
        return HttpEngine.getInstance();
    }

    public static <T> RequestBuilder<T> create(Class<T> callbackClazz) {
        return new RequestBuilder<>(callbackClazz);
    }
}
