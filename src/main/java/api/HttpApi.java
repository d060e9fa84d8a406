package api;

import io.reactivex.Observable;

import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.QueryMap;
import retrofit2.http.Url;

/**
 * The Retrofit service the request executors call. Each call answers the raw response, which
 * ResponseConverter turns into the request's type.
 */
public interface HttpApi {

    /**
     * Retrofit allows no form fields on a GET, so the field params go into the query as well.
     */
    @GET
    Observable<Response<ResponseBody>> get(@Url String url, @QueryMap Map<String, Object> queryMap,
                                           @QueryMap Map<String, Object> fieldMap);

    /**
     * The body goes out as given, so its content type comes from the RequestBody rather than from
     * this method.
     */
    @POST
    Observable<Response<ResponseBody>> post(@Url String url, @QueryMap Map<String, Object> queryMap,
                                            @Body RequestBody body);

    /**
     * A DELETE carries no body here, so every parameter must go in the query map.
     */
    @DELETE
    Observable<Response<ResponseBody>> delete(@Url String url, @QueryMap Map<String, Object> queryMap);
}
