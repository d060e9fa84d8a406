package app.lifecycle;

import reactive.Completion;

import functions.Mapper;
import functions.Condition;

import com.trello.rxlifecycle2.OutsideLifecycleException;

import java.util.concurrent.CancellationException;

final class LifecycleFunctions {
    /**
     * An OutsideLifecycleException maps to true. Any other throwable goes to Exceptions.OooO00o
     * first, then yields false.
     */
    static final Mapper<Throwable, Boolean> outsideLifecycleHandler = new Mapper<Throwable, Boolean>() {
        @Override public Boolean apply(Throwable throwable) throws Exception {
            if (throwable instanceof OutsideLifecycleException) {
                return true;
            }
            io.reactivex.exceptions.Exceptions.OooO00o(throwable);
            return false;
        }
    };

    /**
     * Passes only true values, so false results are dropped.
     */
    static final Condition<Boolean> identityPredicate = new Condition<Boolean>() {
        @Override public boolean test(Boolean bool) throws Exception {
            return bool;
        }
    };

    /**
     * Maps any item to a Completion that fails with CancellationException.
     */
    static final Mapper<Object, Completion> cancellationFunction = new Mapper<Object, Completion>() {
        @Override public Completion apply(Object notUsed) throws Exception {
            return Completion.error(new CancellationException());
        }
    };
}
