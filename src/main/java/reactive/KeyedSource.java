package reactive;

import Oooo0oo.o0000;

/**
 * Base for sources tied to a key fixed at construction; the key may be null.
 */
public abstract class KeyedSource<K, T> extends o0000<T> {
    final K key;

    protected KeyedSource(K key) {
        this.key = key;
    }
}
