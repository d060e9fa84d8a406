/*
 * Resolves Scheduler instances through two optional volatile hooks. initScheduler either calls the
 * given Callable directly or hands it to initHook when one is set. decorateScheduler returns the
 * scheduler unchanged unless mainHook is set, in which case it returns the hook's result. Both
 * methods reject null input with NullPointerException, and any throwable from a callable or hook
 * is rethrown through Exceptions.propagate.
 */
package app.rx.hooks;

import io.reactivex.exceptions.Exceptions;

import io.reactivex.Scheduler;

import io.reactivex.functions.Function;

import java.util.concurrent.Callable;

public final class SchedulerPlugins {
    private static volatile Function<Callable<Scheduler>, Scheduler> initHook;
    private static volatile Function<Scheduler, Scheduler> mainHook;

    /**
     * The callable itself goes to the hook, so the hook decides whether to invoke it. A null
     * result becomes a NullPointerException.
     */
    static Scheduler applyCallableHook(
            Function<Callable<Scheduler>, Scheduler> function,
            Callable<Scheduler> callable) {
        Scheduler scheduler = applyHook(function, callable);
        if (scheduler == null) {
            throw new NullPointerException("Scheduler Callable returned null");
        }
        return scheduler;
    }

    static Scheduler callScheduler(Callable<Scheduler> callable) {
        Scheduler scheduler;
        try {
            scheduler = callable.call();
            if (scheduler == null) {
                throw new NullPointerException("Scheduler Callable returned null");
            }
            return scheduler;
        } catch (Throwable th) {
            // This also catches the NullPointerException thrown above. RuntimeExceptions and
            // Errors pass through as they are, and checked throwables are wrapped in
            // RuntimeException.
            throw Exceptions.propagate(th);
        }
    }

    static <T, R> R applyHook(Function<T, R> f, T value) {
        try {
            return f.apply(value);
        } catch (Throwable th) {
            throw Exceptions.propagate(th);
        }
    }

    public static Scheduler initScheduler(Callable<Scheduler> defaultScheduler) {
        if (defaultScheduler == null) {
            throw new NullPointerException("scheduler == null");
        } else {
            // The volatile field is read once into a local, so the null check and the call see the
            // same hook.
            Function<Callable<Scheduler>, Scheduler> c = initHook;
            if (c == null) {
                return callScheduler(defaultScheduler);
            }
            return applyCallableHook(c,  defaultScheduler);
        }
    }

    public static Scheduler decorateScheduler(Scheduler scheduler) {
        if (scheduler == null) {
            throw new NullPointerException("scheduler == null");
        } else {
            // Declared as a raw Function, which is why the result below needs a cast to Scheduler.
            Function c = mainHook;
            if (c == null) {
                return scheduler;
            }
            return (Scheduler) applyHook(c,  scheduler);
        }
    }
}
