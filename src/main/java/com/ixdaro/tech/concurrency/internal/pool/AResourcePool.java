package com.ixdaro.tech.concurrency.internal.pool;

import com.ixdaro.tech.core.api.registry.IFactory;

import java.util.concurrent.ConcurrentLinkedQueue;

public abstract class AResourcePool<R> implements IResourcePool<R> {

  /** Queue of usable resources. */
  protected final ConcurrentLinkedQueue<R> queue = new ConcurrentLinkedQueue<>();

  /** Resource factory. */
  protected final IFactory<R> factory;

  /** Target resource count in the queue. */
  protected final int targetSize;

  /**
   * @param targetSize target resource count in the queue.
   * @param factory tool to create new resources if required.
   */
  protected AResourcePool(final int targetSize, final IFactory<R> factory) {
    this.targetSize = targetSize;
    this.factory = factory;
  }

  @Override
  public R acquire() {
    // An empty queue makes the factory create a resource, so acquire never waits.
    R res = this.queue.poll();
    if (res == null) {
      res = this.factory.create();
    }
    return res;
  }

  @Override
  public void release(final R resource) {
    // ConcurrentLinkedQueue.size() walks the queue and is only approximate under concurrent
    // offers, so the queue may briefly exceed targetSize.
    if (this.queue.size() < this.targetSize) {
      this.queue.offer(resource);
    } else {
      discard(resource); // If the queue is full, call discard instead
    }
  }

  /**
   * Discards the given resource because the pool is full (adding it to the queue would increase the
   * queue size above the target size).
   *
   * @param resource The resource to discard.
   */
  public abstract void discard(R resource);
}
