/*
 * Builds LifecycleTransformer instances from a stream of lifecycle events in three ways: end on
 * any event, end on one given event, or end on the event that corresponds to the first event seen.
 * Each way reduces the lifecycle to a signal observable that emits only when the bound stream must
 * stop, then wraps that signal.
 */
package app.lifecycle;

import io.reactivex.Observable;

import io.reactivex.functions.BiFunction;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import app.util3.Preconditions;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

public class LifecycleTransformers {
    @CheckReturnValue
    @Nonnull
    public static <T, R> LifecycleTransformer<T> bindLifecycle(@Nonnull Observable<R> lifecycle) {
        return new LifecycleTransformer<>(lifecycle);
    }

    @CheckReturnValue
    @Nonnull
    public static <T, R> LifecycleTransformer<T> bindUntilCorrespondingEvent(@Nonnull Observable<R> lifecycle,
                                                                                    @Nonnull Function<R, R> correspondingEvents) {
        Preconditions.checkNotNull(lifecycle, "lifecycle == null");
        Preconditions.checkNotNull(correspondingEvents, "correspondingEvents == null");
        // share() gives both branches of the corresponding-event stream a single upstream
        // subscription instead of two.
        return bindLifecycle(correspondingEventsObservable(lifecycle.share(), correspondingEvents));
    }

    @CheckReturnValue
    @Nonnull
    public static <T, R> LifecycleTransformer<T> bindUntilEvent(@Nonnull Observable<R> lifecycle, @Nonnull R event) {
        Preconditions.checkNotNull(lifecycle, "lifecycle == null");
        Preconditions.checkNotNull(event, "event == null");
        return bindLifecycle(filterEvent(lifecycle, event));
    }

    private static <R> Observable<Boolean> correspondingEventsObservable(Observable<R> lifecycle,
                                                                         Function<R, R> correspondingEvents) {
        // The first event is mapped to its matching end event and compared with each later event.
        // Example: the first event maps to a destroy event, so later start and stop events yield
        // false and destroy yields true; the filter lets only true through. An
        // OutsideLifecycleException from the mapping becomes true and ends the stream at once.
        return Observable.combineLatest(lifecycle.take(1L).map(correspondingEvents),
                        lifecycle.skip(1L), new BiFunction<R, R, Boolean>() {
                    @Override
                    public Boolean apply(R o1, R o2) throws Exception {
                        return o2.equals(o1);
                    }
                })
                .onErrorReturn(LifecycleFunctions.outsideLifecycleHandler)
                .filter(LifecycleFunctions.identityPredicate);
    }

    /**
     * Compares with equals, so it emits every event equal to the target, not only the first.
     */
    private static <R> Observable<R> filterEvent(Observable<R> lifecycle, final R event) {
        return lifecycle.filter(new Predicate<R>() {
            @Override
            public boolean test(R lifecycleEvent) throws Exception {
                return lifecycleEvent.equals(event);
            }
        });
    }
}
