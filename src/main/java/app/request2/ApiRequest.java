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

import cache.Cache;
import cache.CacheController;

import request.RequestBodyFactory;
import request.RequestParams;

import io.reactivex.functions.Predicate;

import androidx.collection.ArrayMap;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;

/**
 * Describes one HTTP call. Setters return this for chaining, and execute() fixes the method and
 * sends through SendCall.
 */
public class ApiRequest<T> {
    private String method;
    private String fullUrl, baseUrl, relativeUrl;
    private Map<String, Object> queryParams, formParams;
    private Converter converterFactory;
    private RequestBodyFactory body;
    private List<RequestParams> queryParamsList, fieldParamsList;
    private int retryCount, readTimeout;
    private TimeUnit retryTimeUnit, readTimeUnit;
    /**
     * Observing on the main thread starts on; sync starts off, and moshi comes from the
     * constructor flag.
     */
    private boolean moshi, sync, observeOnScheduler = true;
    private EmptyResultCallback<T> callAdapter;
    /**
     * Defaults to the request itself, so each request has a distinct tag until tag(Object)
     * replaces it.
     */
    private Object tag = this;
    private Retrofit retrofit;
    private LifecycleTransformer lifecycleTransformer;
    private LifecycleTransformerFactory transformerFactory;

    /**
     * Same as passing false for the flag.
     */
    protected ApiRequest(Class<? extends T> cls) {
        this(cls, false);
    }

    /**
     * The flag is stored as moshi and read back by isMoshi, which the converter reads when it is
     * built, so it is set first. The converter gets this request and the target class.
     */
    protected ApiRequest(Class<? extends T> cls, boolean useMoshi) {
        moshi = useMoshi;
        setConverterFactory(new ResponseConverter<>(this, cls));
    }

    /**
     * Adds only when no equal interceptor is present. ensureHeaders creates the field params list
     * on first use.
     */
    private void addUniqueInterceptor(RequestParams interceptor) {
        ensureHeaders();
        if (!fieldParamsList.contains(interceptor)) {
            fieldParamsList.add(interceptor);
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
    public static void cancelByTag(Object event) {
        DisposableManager.getInstance().dispose(event);
    }

    private void ensureHeaders() {
        if (fieldParamsList == null) {
            fieldParamsList = new LinkedList<>();
        }
    }

    /**
     * isEnabled decides which HttpDispatcher slot receives the new instance; the other slot keeps
     * its previous value.
     */
    public static void init(InitSettings initSettings) {
        Retrofit retrofit = RetrofitProvider.create(initSettings);
        if (initSettings.isEnabled()) {
            HttpDispatcher.getInstance().setMoshiRetrofit(retrofit);
        }
        else {
            HttpDispatcher.getInstance().setRetrofit(retrofit);
        }
    }

    public TimeUnit getRetryTimeUnit() {
        return retryTimeUnit;
    }

    public ApiRequest<T> addQueryParam(String key, Object value) {
        ensureQueryParams();
        // A repeated key replaces the earlier value.
        queryParams.put(key, value);
        return this;
    }

    /**
     * Adds a form (body) param; a repeated key replaces the earlier value.
     */
    public ApiRequest<T> addParam(String key, Object value) {
        if (formParams == null) {
            formParams = new ArrayMap<>();
        }
        formParams.put(key, value);
        return this;
    }

    /**
     * Adds params every request carries to the form (body) params.
     */
    public ApiRequest<T> setCommonParams(Map<String, Object> commonParams) {
        for (Map.Entry<String, Object> entry : commonParams.entrySet()) {
            addParam(entry.getKey(), entry.getValue());
        }
        return this;
    }

    public ApiRequest<T> addRequestParams(RequestParams interceptor) {
        addUniqueInterceptor(interceptor);
        return this;
    }

    public ApiRequest<T> callback(EmptyResultCallback<T> callAdapter) {
        this.callAdapter = callAdapter;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /**
     * Always null in this class.
     */
    public CacheController getCacheController() {
        return null;
    }

    /**
     * fullUrl takes precedence. Otherwise baseUrl and relativeUrl are joined, e.g. "api/" +
     * "items" gives "api/items". Without baseUrl, relativeUrl is returned alone.
     */
    public String getUrl() {
        if (fullUrl != null) return fullUrl;
        else if (baseUrl != null) return relativeUrl != null ? baseUrl + relativeUrl : baseUrl;
        else return relativeUrl;
    }

    /**
     * Sums getVersion() over the query params list, giving 0 when it is null or empty.
     */
    public int getQueryParamsCount() {
        int count = 0;
        if (queryParamsList == null || queryParamsList.isEmpty()) return count;
        for (RequestParams interceptor : queryParamsList) {
            count += interceptor.getVersion();
        }
        return count;
    }

    public EmptyResultCallback<T> getCallback() {
        return callAdapter;
    }

    public List<RequestParams> getQueryParamsList() {
        return queryParamsList;
    }

    public Map<String, Object> getFieldParams() {
        return formParams;
    }

    public Map<String, Object> getQueryParams() {
        return queryParams;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Sums getVersion() over the field params list, giving 0 when it is null or empty.
     */
    public int getFieldParamsCount() {
        int count = 0;
        if (fieldParamsList == null || fieldParamsList.isEmpty()) return count;
        for (RequestParams interceptor : fieldParamsList) {
            count += interceptor.getVersion();
        }
        return count;
    }

    public TimeUnit getReadTimeUnit() {
        return readTimeUnit;
    }

    public RequestBodyFactory getRequestBodyFactory() {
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

    public List<RequestParams> getFieldParamsList() {
        return fieldParamsList;
    }

    public Converter getResponseType() {
        return converterFactory;
    }

    /**
     * Always null in this class.
     */
    public Predicate<? super Throwable> getRetryCondition() {
        return null;
    }

    public Retrofit getRetrofit() {
        return retrofit;
    }

    public Object getTag() {
        return tag;
    }

    /**
     * Always null in this class.
     */
    public Cache getCache() {
        return null;
    }

    public boolean isObserveOnScheduler() {
        return observeOnScheduler;
    }

    /**
     * Replaces any method given to setMethod before sending.
     */
    public void execute() {
        method = "POST";
        new SendCall(this).execute();
    }

    public boolean isSync() {
        return sync;
    }

    public boolean isMoshi() {
        return moshi;
    }

    /**
     * Hooks the chain calls while it is assembled (onPrepare), when the request ends (onFinish)
     * and when a response body arrives (onResponseReceived); they do nothing here.
     */
    public void onPrepare() {
    }

    public void onFinish() {
    }

    public void onResponseReceived() {
    }

    public ApiRequest<T> setMethod(String method) {
        this.method = method;
        return this;
    }

    public ApiRequest<T> setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
        return this;
    }

    public ApiRequest<T> url(String fullUrl) {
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

    public ApiRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }
}
