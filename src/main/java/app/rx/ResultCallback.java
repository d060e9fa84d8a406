package app.rx;

/**
 * 请求回调接口
 */
public interface ResultCallback<T> {

    /**
     * 开始请求
     */
    void onStart();

    /**
     * 请求成功
     */
    void onSuccess(T result);

    /**
     * 请求失败
     */
    void onError(Throwable e);

}
