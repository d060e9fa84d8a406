package cache;

import io.reactivex.ObservableTransformer;

/**
 * Applied by CacheInterceptor to a request's response stream; it takes precedence over a Cache.
 */
public interface CacheController<T> extends ObservableTransformer<T, T> {
}
