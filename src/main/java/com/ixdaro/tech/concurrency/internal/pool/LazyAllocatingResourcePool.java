package com.ixdaro.tech.concurrency.internal.pool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Supplier;

/**
 * This class provides a container for objects that can be reused in order to limit the amount of
 * allocation.
 *
 * <p>Objects are borrowed by calling {@link #borrowObject()} and returned by calling {@link
 * #returnObject(Object)}. If all objects are already borrowed when {@link #borrowObject()} is
 * called, the maximum number of objects that were specified in the constructor is already reached,
 * {@link #borrowObject()} will wait until one is returned to the pool.
 *
 * <p>It is important that no concurrency control is needed to reuse the returned objects. For
 * example, these objects should not keep a reference to unique resources.
 *
 * <p>Objects are allocated on the first call to {@link #borrowObject()} that is issued after all
 * objects in the pool have already been borrowed.
 *
 * @param <E>
 *            the type of objects managed by this pool
 */
public class LazyAllocatingResourcePool<E> {
    private final BlockingQueue<E> underlyingQueue;
    private final Supplier<E> allocator;
    private volatile int alreadyAllocated = 0;
    private final int capacity;

    /**
     * Constructs a pool that will hold maximum a {@code capacity} number of objects in order to limit
     * allocations. Once {@code capacity} "live" objects have been allocated, no additional object will
     * be allocated. Calling {@link #borrowObject()} will then simply return a pre-allocated object or
     * wait until one becomes available.
     */
    public LazyAllocatingResourcePool(
            int capacity,
            Supplier<E> allocator) {
        // The queue bound equals the allocation limit. A capacity of zero or less makes
        // LinkedBlockingQueue throw IllegalArgumentException.
        this.underlyingQueue = new LinkedBlockingQueue<>(capacity);
        this.allocator = allocator;
        this.capacity = capacity;
    }

    /**
     * Returns an object of type <code>E</code> from the pool.
     *
     * <p>If an instance is available in the pool, it is returned. Otherwise, if the capacity is not
     * reached yet, a new instance is created by the allocator provided at construction time.
     *
     * <p><b>Notice:</b> Once the limit of overall objects "alive" has been reached, this call will
     * block until an element is made available by another caller.
     *
     * @return
     *   an instance of <code>E</code> that is usable outside of the pool.
     * @throws InterruptedException
     *             if the calling thread got interrupted while waiting for an element to become
     *             available
     */
    public E borrowObject() throws InterruptedException {
        // Reuses a returned object first. Allocation is only tried when none is queued.
        E resource = this.underlyingQueue.poll();
        // Allocate lazily as long as the capacity is not reached
        if (resource == null) {
            // The check and increment run under the monitor, so at most capacity objects are ever
            // allocated. For example, with capacity 2 and both objects borrowed, a third caller
            // falls through to take().
            synchronized (this) {
                if (this.alreadyAllocated < capacity) {
                    resource = this.allocator.get();
                    this.alreadyAllocated++;
                }
            }
        }
        if (resource == null) {
            // Blocks until another thread returns an object.
            resource = this.underlyingQueue.take();
        }
        return resource;
    }

    /**
     * Returns an object to the pool. A {@code null} object is ignored.
     *
     * <p>If the pool already holds as many objects as were allocated, an
     * {@link IllegalStateException} will be thrown.
     *
     * @param toReturn
     *   the resource to return back to the pool.
     * @throws InterruptedException
     *             if the calling thread got interrupted while waiting for a some room to become
     *             available.
     */
    public void returnObject(final E toReturn) throws InterruptedException {
        if (toReturn != null) {
            synchronized (this) {
                // A queue already holding every allocated object means this is an extra return.
                // For example, with 2 allocated and 2 queued, this throws.
                if (this.underlyingQueue.size() >= alreadyAllocated) {
                    throw new IllegalStateException("The buffer pool is full");
                }
                // It does not block in practice: the queue size is below alreadyAllocated, which
                // is at most capacity, the queue bound.
                this.underlyingQueue.put(toReturn);
            }
        }
    }
}
