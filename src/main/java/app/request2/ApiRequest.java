package app.request2;

import app.lifecycle.LifecycleTransformer;
import app.lifecycle.LifecycleTransformerFactory;

import app.rx.DisposableManager;
import app.rx.EmptyResultCallback;

import client.InitSettings;
import client.RetrofitProvider;

import call.HttpDispatcher;
import call.SendCall;

import converter.Converter;
import converter.ResponseConverter;

import request.EmptyRequest;
import request.PlaceholderModel;
import request.RequestBodyFactory;
import request.RequestParams;
import request.RequestTag;

import androidx.collection.ArrayMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.o00O0O_2;

/**
 * Describes one HTTP call. Setters return this for chaining, and post() fixes the method and
 * executes through SendCall.
 */
public class ApiRequest<T> {
    private String method;
    private String fullUrl, baseUrl, relativeUrl;
    private Map<String, Object> queryParams, formParams;
    private Converter converterFactory;
    private RequestBodyFactory body;
    private List<RequestParams> headers, interceptors;
    private int connectTimeout, readTimeout;
    private TimeUnit connectTimeUnit, readTimeUnit;
    /**
     * Retry starts on; streaming starts off, and cached comes from the constructor flag.
     */
    private boolean cached, streaming, retryOnFailure = true;
    private EmptyResultCallback<T> callAdapter;
    /**
     * Defaults to the request itself, so each request has a distinct tag until setTag replaces it.
     */
    private Object tag = this;
    private o00O0O_2 request;
    private LifecycleTransformer lifecycleTransformer;
    private LifecycleTransformerFactory transformerFactory;

    /**
     * Same as passing false for the flag.
     */
    protected ApiRequest(Class<? extends T> cls) {
        this(cls, false);
    }

    /**
     * The flag is stored as cached and read back by isCached. The converter gets this request and
     * the target class.
     */
    protected ApiRequest(Class<? extends T> cls, boolean doPassOnFailureResult) {
        cached = doPassOnFailureResult;
        setConverterFactory(new ResponseConverter<>(this, cls));
    }

    /**
     * Adds only when no equal interceptor is present. ensureHeaders creates the interceptor list
     * on first use.
     */
    private void addUniqueInterceptor(RequestParams interceptor) {
        ensureHeaders();
        if (!interceptors.contains(interceptor)) {
            interceptors.add(interceptor);
        }
    }

    /**
     * Created lazily, so getQueryParams returns null until a param is added.
     */
    private void ensureQueryParams() {
        if (queryParams == null) {
            queryParams = new ArrayMap<>();
        }
    }

    /**
     * Hands event to DisposableManager.dispose.
     */
    public static void sendEvent(Object event) {
        DisposableManager.getInstance().dispose(event);
    }

    private void ensureHeaders() {
        if (interceptors == null) {
            interceptors = new LinkedList<>();
        }
    }

    /**
     * isEnabled decides which HttpDispatcher slot receives the new instance; the other slot keeps
     * its previous value.
     */
    public static void dispatchRequest(InitSettings initSettings) {
        o00O0O_2 retrofit = RetrofitProvider.create(initSettings);
        if (initSettings.isEnabled()) {
            HttpDispatcher.getInstance().setMoshiRetrofit(retrofit);
        }
        else {
            HttpDispatcher.getInstance().setRetrofit(retrofit);
        }
    }

    public TimeUnit getConnectTimeUnit() {
        return connectTimeUnit;
    }

    public ApiRequest<T> addQueryParam(String key, Object value) {
        ensureQueryParams();
        // A repeated key replaces the earlier value.
        queryParams.put(key, value);
        return this;
    }

    public ApiRequest<T> addInterceptor(RequestParams interceptor) {
        addUniqueInterceptor(interceptor);
        return this;
    }

    public ApiRequest<T> setCallAdapter(EmptyResultCallback<T> callAdapter) {
        this.callAdapter = callAdapter;
        return this;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    /**
     * Always null in this class.
     */
    public PlaceholderModel getCacheSettings() {
        return null;
    }

    /**
     * fullUrl takes precedence. Otherwise baseUrl and relativeUrl are joined, e.g. "api/" +
     * "items" gives "api/items". Without baseUrl, relativeUrl is returned alone.
     */
    public String getUrl() {
        if (fullUrl != null) return fullUrl;
        else if (baseUrl != null) return baseUrl + relativeUrl;
        else return relativeUrl;
    }

    /**
     * Sums getVersion() over headers, giving 0 when the list is null or empty.
     */
    public int getHeaderLength() {
        int count = 0;
        if (headers == null || headers.isEmpty()) return count;
        for (RequestParams interceptor : headers) {
            count += interceptor.getVersion();
        }
        return count;
    }

    public EmptyResultCallback<T> getCallAdapter() {
        return callAdapter;
    }

    public List<RequestParams> getHeaders() {
        return headers;
    }

    public Map<String, Object> getFormParams() {
        return formParams;
    }

    public Map<String, Object> getQueryParams() {
        return queryParams;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Sums getVersion() over interceptors, giving 0 when the list is null or empty.
     */
    public int getInterceptorCount() {
        int count = 0;
        if (interceptors == null || interceptors.isEmpty()) return count;
        for (RequestParams interceptor : interceptors) {
            count += interceptor.getVersion();
        }
        return count;
    }

    public TimeUnit getReadTimeUnit() {
        return readTimeUnit;
    }

    public RequestBodyFactory getBody() {
        return body;
    }

    public LifecycleTransformer getLifecycleTransformer() {
        return lifecycleTransformer;
    }

    public LifecycleTransformerFactory getTransformerFactory() {
        return transformerFactory;
    }

    public String getMethod() {
        return method;
    }

    public List<RequestParams> getInterceptors() {
        return interceptors;
    }

    public Converter getConverterFactory() {
        return converterFactory;
    }

    /**
     * Always null in this class.
     */
    public RequestTag getErrorHandler() {
        return null;
    }

    public o00O0O_2 getRequest() {
        return request;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Always null in this class.
     */
    public EmptyRequest getCacheHandler() {
        return null;
    }

    public boolean isRetryOnFailure() {
        return retryOnFailure;
    }

    /**
     * Replaces any method given to setMethod before sending.
     */
    public void post() {
        method = "POST";
        new SendCall(this).execute();
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isCached() {
        return cached;
    }

    public ApiRequest<T> setMethod(String method) {
        this.method = method;
        return this;
    }

    public ApiRequest<T> setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public ApiRequest<T> setFullUrl(String fullUrl) {
        this.fullUrl = fullUrl;
        return this;
    }

    public ApiRequest<T> setConverterFactory(Converter converterFactory) {
        this.converterFactory = converterFactory;
        return this;
    }

    public ApiRequest<T> setBody(RequestBodyFactory body) {
        this.body = body;
        return this;
    }

    public ApiRequest<T> setTag(Object tag) {
        this.tag = tag;
        return this;
    }
}
