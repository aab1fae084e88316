package com.ixdaro.activepivot.core.intf.internal.security;

/**
 * Propagates the security from one thread to another (typically, between user threads and task
 * threads).
 *
 */
public interface IContextValuePropagator {

  /**
   * Set the current user context for the current thread.
   *
   * @see #clearUserContext()
   */
  void setUserContext();

  /**
   * Clears the current user context from the calling thread.
   *
   * @see #setUserContext()
   * @see #forbidAccessToAllCubes()
   */
  void clearUserContext();

  /**
   * Forbids access to all cubes for the current thread.
   *
   * @see #clearUserContext()
   */
  void forbidAccessToAllCubes();
}
