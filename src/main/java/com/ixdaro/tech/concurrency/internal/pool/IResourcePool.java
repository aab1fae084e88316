package com.ixdaro.tech.concurrency.internal.pool;

/**
 * API for a pool of resources.
 *
 * @param <R> the type of the resources to pool
 */
public interface IResourcePool<R> {

  /**
   * @return a resource from the pool, or a newly created one.
   */
  R acquire();

  /**
   * Add the given resource back to the pool.
   *
   * @param resource resource to add to the pool.
   */
  void release(R resource);
}
