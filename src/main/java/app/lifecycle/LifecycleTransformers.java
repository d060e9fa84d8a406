package app.lifecycle;

import reactive.EventStream;

import functions.BiMapper;
import functions.Mapper;
import functions.Condition;

import app.util3.Preconditions;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nonnull;

public class LifecycleTransformers {
    @CheckReturnValue
    @Nonnull
    public static <T, R> LifecycleTransformer<T> bindLifecycle(@Nonnull EventStream<R> lifecycle) {
        return new LifecycleTransformer<>(lifecycle);
    }

    /**
     * share() lets the take(1) and skip(1) branches below read one common lifecycle subscription.
     */
    @CheckReturnValue
    @Nonnull
    public static <T, R> LifecycleTransformer<T> bindUntilCorrespondingEvent(@Nonnull EventStream<R> lifecycle,
                                                                                    @Nonnull Mapper<R, R> correspondingEvents) {
        Preconditions.checkNotNull(lifecycle, "lifecycle == null");
        Preconditions.checkNotNull(correspondingEvents, "correspondingEvents == null");
        return bindLifecycle(correspondingEventsObservable(lifecycle.share(), correspondingEvents));
    }

    @CheckReturnValue
    @Nonnull
    public static <T, R> LifecycleTransformer<T> bindUntilEvent(@Nonnull EventStream<R> lifecycle, @Nonnull R event) {
        Preconditions.checkNotNull(lifecycle, "lifecycle == null");
        Preconditions.checkNotNull(event, "event == null");
        return bindLifecycle(filterEvent(lifecycle, event));
    }

    /**
     * The first event is mapped to its closing counterpart, and each later event is compared with
     * it. E.g. if CREATE maps to DESTROY, a later DESTROY emits true. Errors pass through
     * outsideLifecycleHandler, and only true values survive the filter.
     */
    private static <R> EventStream<Boolean> correspondingEventsObservable(EventStream<R> lifecycle,
                                                                         Mapper<R, R> correspondingEvents) {
        return EventStream.combineLatest(lifecycle.take(1L).map(correspondingEvents),
                        lifecycle.skip(1L), new BiMapper<R, R, Boolean>() {
                    @Override
                    public Boolean apply(R o1, R o2) throws Exception {
                        return o2.equals(o1);
                    }
                })
                .onErrorReturn(LifecycleFunctions.outsideLifecycleHandler)
                .filter(LifecycleFunctions.identityPredicate);
    }

    private static <R> EventStream<R> filterEvent(EventStream<R> lifecycle, final R event) {
        return lifecycle.filter(new Condition<R>() {
            @Override
            public boolean test(R lifecycleEvent) throws Exception {
                // Matching relies on equals of the emitted event.
                return lifecycleEvent.equals(event);
            }
        });
    }
}
