package reactive;

import Oooo0oo.o0000;

import OoooO0O.o0OOO0o;

import OoooOOO.o000OOo;

import io.reactivex.disposables.OooO0O0_2;
import io.reactivex.internal.operators.observable.ObservableRefCount;

/**
 * Source that connects subscribers through subscribeConsumer; the consumer receives an OooO0O0_2
 * disposable.
 */
public abstract class RefCountSource<T> extends o0000<T> {
    public abstract void subscribeConsumer(o0OOO0o<? super OooO0O0_2> consumer);

    /**
     * Each call builds a new ObservableRefCount over this source and passes it through
     * o000OOo.OooOOO.
     */
    public o0000<T> refCount() {
        return o000OOo.OooOOO(new ObservableRefCount<>(this));
    }
}
