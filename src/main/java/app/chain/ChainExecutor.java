package app.chain;

import io.reactivex.Observable;

/**
 * 链式执行器，实现链式请求处理
 * <p>
 */
public interface ChainExecutor<T> {

    /**
     * 执行链式请求
     *
     * @return 同步请求的结果, 异步请求时为 null
     */
    T execute(Observable observable);

}
