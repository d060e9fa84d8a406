package cache;

import io.reactivex.ObservableTransformer;

/**
 * A response cache; CacheInterceptor composes the transformer it gives into the response stream.
 */
public interface Cache {
    <T> ObservableTransformer<T, T> toTransformer();
}
