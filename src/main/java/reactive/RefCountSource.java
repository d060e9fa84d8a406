package reactive;

import io.reactivex.Observable;
import io.reactivex.observables.ConnectableObservable;

import io.reactivex.functions.Consumer;

import io.reactivex.plugins.RxJavaPlugins;

import io.reactivex.disposables.Disposable;
import io.reactivex.internal.operators.observable.ObservableRefCount;

/**
 * Source that connects subscribers through connect (the method ObservableRefCount calls); the
 * consumer receives the connection's Disposable.
 */
public abstract class RefCountSource<T> extends ConnectableObservable<T> {
    public abstract void connect(Consumer<? super Disposable> consumer);

    /**
     * Each call builds a new ObservableRefCount over this source and passes it through
     * RxJavaPlugins.onAssembly.
     */
    public Observable<T> refCount() {
        return RxJavaPlugins.onAssembly(new ObservableRefCount<>(this));
    }
}
