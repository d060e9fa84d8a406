/*
 * Holds shared RxJava callbacks for the lifecycle binding code. LifecycleTransformers pairs the
 * error handler with the identity predicate: an error becomes a Boolean, and only true values pass
 * on to end the bound stream.
 */
package app.lifecycle;

import io.reactivex.Completable;

import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import com.trello.rxlifecycle2.OutsideLifecycleException;

import java.util.concurrent.CancellationException;

final class LifecycleFunctions {
    /**
     * An OutsideLifecycleException maps to true. Any other throwable goes to Exceptions.propagate
     * first, then yields false.
     */
    static final Function<Throwable, Boolean> outsideLifecycleHandler = new Function<Throwable, Boolean>() {
        @Override public Boolean apply(Throwable throwable) throws Exception {
            if (throwable instanceof OutsideLifecycleException) {
                return true;
            }
            // Exceptions.propagate throws, rethrowing runtime errors and wrapping checked ones, so
            // any other error still fails the stream.
            io.reactivex.exceptions.Exceptions.propagate(throwable);
            return false;
        }
    };

    /**
     * Passes true and drops false.
     */
    static final Predicate<Boolean> identityPredicate = new Predicate<Boolean>() {
        @Override public boolean test(Boolean bool) throws Exception {
            return bool;
        }
    };

    /**
     * Maps any item to a Completable that fails with CancellationException.
     */
    static final Function<Object, Completable> cancellationFunction = new Function<Object, Completable>() {
        @Override public Completable apply(Object notUsed) throws Exception {
            return Completable.error(new CancellationException());
        }
    };
}
