/*
 * Observable base class that carries a key fixed at construction.
 */
package reactive;

import io.reactivex.Observable;

public abstract class KeyedSource<K, T> extends Observable<T> {
    final K key;

    protected KeyedSource(K key) {
        this.key = key;
    }
}
