/*
 * Turns an ApiRequest into an Observable and runs it through DefaultInterceptorChain.
 * selectRetrofit picks the Retrofit, buildCall picks a GET, DELETE or Post executor from the
 * method, and executeCall either runs the request once or repeats it on a timer. The two default
 * Retrofit fields are shared by every request on the single instance. setRetrofit or
 * setMoshiRetrofit must run before any request that carries no Retrofit of its own.
 */
package call;

import app.request.DeleteRequest;
import app.request.GetRequest;
import app.request.PostRequest;
import app.request.RequestExecutor;

import app.chain.DefaultInterceptorChain;

import app.request2.ApiRequest;

import io.reactivex.ObservableSource;
import io.reactivex.Observable;

import retrofit2.Retrofit;

/**
 * Singleton that picks a Retrofit per request and wraps the request in an Observable.
 */
public class HttpDispatcher {

    /**
     * Default for requests with no Retrofit of their own that are not Moshi; if null,
     * selectRetrofit throws.
     */
    private Retrofit retrofit;
    private Retrofit moshiRetrofit;

    private Observable buildCall(ApiRequest settings) {
        Retrofit selectRetrofit = selectRetrofit(settings);
        Observable call;

        RequestExecutor requestExecutor;

        // Method names are matched ignoring case; anything but GET or DELETE goes through
        // PostRequest.
        if("GET".equalsIgnoreCase(settings.getMethod())){
            requestExecutor = new GetRequest(selectRetrofit);
        } else if("DELETE".equalsIgnoreCase(settings.getMethod())){
            // DELETE is sent through DeleteRequest.
            requestExecutor = new DeleteRequest(selectRetrofit);
        } else {
            requestExecutor = new PostRequest(selectRetrofit);
        }

        call = executeCall(settings, requestExecutor);

        return call;
    }

    private Observable executeCall(ApiRequest settings, RequestExecutor requestExecutor) {
        Observable call;
        int retryCount = settings.getRetryCount();

        if(retryCount > 0){
            // The retry count doubles as the interval period: with 3 and SECONDS the request runs
            // at 0, 3, 6 seconds and onward until the subscriber disposes, and the results of all
            // runs are merged.
            call = Observable.interval(0L, retryCount, settings.getRetryTimeUnit())
                    .flatMap(value -> invokeCall(requestExecutor, settings, value));
        }else{
            // Zero or negative counts run the request exactly once.
            call = Observable.just(settings)
                    .flatMap(requestExecutor::execute);
        }

        return call;
    }

    public static HttpDispatcher getInstance(){
        return InstanceHolder.INSTANCE;
    }

    private Retrofit selectRetrofit(ApiRequest settings){
        // A Retrofit carried by the request wins over both defaults.
        Retrofit selectRetrofit = settings.getRetrofit();
        if(selectRetrofit == null){
            if(settings.isMoshi() && moshiRetrofit == null){
                throw new IllegalStateException("please call VivoHttp.initialize(Retrofit retrofit) to specify a default moshi retrofit obj.");
            }else if(settings.isMoshi()){
                selectRetrofit = moshiRetrofit;
            }else{
                selectRetrofit = retrofit;
                if(selectRetrofit == null){
                    throw new IllegalStateException("please call VivoHttp.initialize(Retrofit retrofit) to specify a default retrofit obj.");
                }
            }
        }
        return selectRetrofit;
    }

    /**
     * Adapts execute to the flatMap signature; the interval tick value is ignored.
     */
    private static ObservableSource invokeCall(RequestExecutor requestExecutor,
                                      ApiRequest settings, Long aLong) throws Exception {
        return requestExecutor.execute(settings);
    }

    /**
     * The holder class delays creating the instance until the first getInstance call, and JVM
     * class initialisation makes that creation thread-safe.
     */
    private static class InstanceHolder{
        private static final HttpDispatcher INSTANCE = new HttpDispatcher();
    }

    private HttpDispatcher() {
    }

    /**
     * 设置默认的retrofit
     */
    public void setRetrofit(Retrofit retrofit) {
        this.retrofit = retrofit;
    }

    <T> T execute(ApiRequest settings){
        // 1.创建RetrofitCall,按条件使用GET,POST来完成网络中添加
        return new DefaultInterceptorChain<T>(settings).execute(buildCall(settings));
    }


    public void setMoshiRetrofit(Retrofit moshiRetrofit) {
        this.moshiRetrofit = moshiRetrofit;
    }
}
