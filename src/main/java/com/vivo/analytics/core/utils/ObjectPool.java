package com.vivo.analytics.core.utils;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Pool for {@link Object}s.
 * <p>
 * This class keeps pooled objects in lock-free stripes chosen by thread id, each stripe holding up to a specified
 * max size. Pooled objects must extend {@link ObjectPool.PooledObject}, which is reset when put into the pool.
 */
@SuppressWarnings("all")
public final class ObjectPool<T extends ObjectPool.PooledObject<T>> {
    private static final String TAG = "Pool";
    private static final boolean DEBUG = false;
    private static final boolean ENABLED = true;

    public static final int SHARED_MODE = 0;
    public static final int PER_THREAD_MODE = 1;

    /**
     * Stripe count is a power of two capped at 4, so masking the thread id picks a stripe. 4 CPUs
     * give highestOneBit(7) = 4, and 1 CPU gives 1.
     */
    private final int stripeCount = Math.min(Integer.highestOneBit((Runtime.getRuntime().availableProcessors() * 2) - 1), 4);

    @SuppressWarnings("unchecked")
    private final AtomicReference<T>[] stripes = new AtomicReference[stripeCount];


    private final int mode;
    private final int maxSize;
    private final String poolName;
    private final ObjectPool.Factory<T> factory;
    /**
     * A private marker instance placed in a stripe head while a thread holds it. It comes from the
     * factory, so it must never be handed out. It is null when the factory is null.
     */
    private final T sentinel;


    /**
     * Create a SHARED pool.
     *
     * @param maxSize is the max size of each stripe
     */
    public ObjectPool(int maxSize, String poolName, ObjectPool.Factory<T> factory) {
        this(SHARED_MODE, maxSize, poolName, factory);
    }

    /**
     * Create a pool.
     *
     * @param mode SHARED_MODE, or PER_THREAD_MODE to return objects to the stripe of the thread that acquired them
     * @param maxSize is the max size of each stripe
     */
    public ObjectPool(int mode, int maxSize, String poolName, ObjectPool.Factory<T> factory) {
        this.mode = mode;
        this.maxSize = maxSize;
        this.poolName = poolName;
        this.factory = factory;
        this.sentinel = factory != null ? factory.create() : null;
        // Init the stripes
        for (int i = 0; i < this.stripeCount; i++) {
            this.stripes[i] = new AtomicReference<>(null);
        }
    }


    /**
     * Return an object to the pool
     */
    public final void release(T item) {
        if (item != null && !item.pooled) {
            // In shared mode both release and acquire use the calling thread's stripe. In
            // per-thread mode the item returns to the stripe of the thread that acquired it.
            long threadId = mode == PER_THREAD_MODE ? item.ownerThreadId : 0;
            AtomicReference<T> head = getStripe(threadId);
            T last = head.get();

            // The stripe is held by another thread (sentinel is set), then don't use it
            if (last == sentinel) {
                return;
            }

            int lastPoolSize = last != null ? last.poolSize : 0;
            // Each stripe stores its length in its head node, so the limit check costs O(1).
            if (lastPoolSize >= maxSize) {
                return;
            }

            // Reset happens before the CAS. If the CAS loses, the item is dropped but stays marked
            // pooled, so releasing it again is ignored.
            item.reset();

            // Clear the owner thread while pooled
            item.ownerThreadId = 0;

            // Put into the head of this stripe
            item.nextPooled = last;
            item.poolSize = lastPoolSize + 1;
            item.pooled = true;
            if (!head.compareAndSet(last, item)) {
                // Failed to put into the pool
                item.nextPooled = null;
            }
        }
    }

    /**
     * Returns the size of the calling thread's stripe
     */
    public final int size() {
        // Uses the calling thread's stripe only, not the total across stripes.
        T item = getStripe(0).get();
        return item != null ? item.poolSize : 0;
    }

    /**
     * Get an item from the pool, or create a new one if empty, if this is the per-thread pool, the container will be tagged with the
     * current thread id, which selects the stripe when it is released.
     */
    public final T acquire() {
        long threadId = 0;
        AtomicReference<T> head = getStripe(threadId);
        // Claims the stripe by swapping in the sentinel. Releases into this stripe are skipped
        // until the head is restored.
        T first = head.getAndSet(sentinel);
        // A contended stripe falls back to allocating rather than waiting.
        if (first == sentinel) {
            // The stripe is held by another thread
            return factory != null ? factory.create() : null;
        }
        if (first == null) {
            // Empty
            head.set(null);
            return factory != null ? factory.create() : null;
        } else {
            // Tag with the current thread id in per-thread mode
            threadId = mode == PER_THREAD_MODE ? Thread.currentThread().getId() : 0;

            // Remove from the stripe and replace with next
            head.set(first.nextPooled);

            // Clear the next pointer
            first.nextPooled = null;
            // Clears the pool bookkeeping so that a later release can link the object again.
            first.poolSize = 0;
            first.ownerThreadId = threadId;
            first.pooled = false;
            return first;
        }
    }

    /**
     * Trim all the containers in the stripes down to the given size (<= 0 to clear)
     */
    @SuppressWarnings("unchecked")
    private void trimStripes(int size) {
        for (int i = 0; i < stripeCount; i++) {
            // Takes each stripe with the sentinel so a concurrent acquire can't take from it
            // during the trim. Stripes already held by others are skipped.
            T first = stripes[i].getAndSet(sentinel);
            if ((first != null) && (first != sentinel)) {
                int poolSize = first.poolSize;
                T next = first.nextPooled;
                // Pops nodes from the head until the remaining length is at most size. Each node
                // carries the count of the chain below it.
                while (poolSize > size) {
                    next = first.nextPooled;
                    first.nextPooled = null;
                    first.poolSize = 0;

                    first.ownerThreadId = 0;
                    first.pooled = false;
                    poolSize = next != null ? next.poolSize : 0;
                    first = next;
                }
                stripes[i].set(next);
            } else if (first == null) {
                stripes[i].set(null);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private AtomicReference<T> getStripe(long threadId) {
        if (threadId <= 0) {
            // Use the calling thread to find the stripe
            threadId = Thread.currentThread().getId();
        }

        int index = (int) (threadId & (stripeCount - 1));
        return (stripes[index]);
    }

    /**
     * Clear the pool of accumulated objects
     */
    public void clear() {
        trimStripes(0);
    }


    /**
     * Handles trimming the container when memory usage of the given level is reached.
     */
    public void trim(int level) {
        // Levels 60 and up empty the pool. Levels 40 to 59 halve each stripe. Lower levels do
        // nothing.
        if (level >= TRIM_MEMORY_MODERATE) {
            clear();
        } else if (level >= TRIM_MEMORY_BACKGROUND) {
            trimStripes(maxSize / 2);
        }
    }


    // Memory trim levels
    private static final int TRIM_MEMORY_MODERATE = 60;
    private static final int TRIM_MEMORY_BACKGROUND = 40;


    /**
     * Factory method for creating new items for the container
     */
    public interface Factory<T> {
        T create();
    }

    /**
     * Base class of {@link Object}s that can be pooled
     */
    public static abstract class PooledObject<T> {
        T nextPooled = null;
        int poolSize = 0;

        /**
         * Records the thread that created the object, which in per-thread mode chooses its stripe
         * on release before it is first acquired.
         */
        long ownerThreadId = Thread.currentThread().getId();
        boolean pooled = false;

        /**
         * Reset this object, because it is being stored in the pool so that it can be retrieved later instead of allocating over
         * and over...
         */
        protected abstract void reset();
    }

}
