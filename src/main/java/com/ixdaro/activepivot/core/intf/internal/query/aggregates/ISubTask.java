package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import java.util.List;

/**
 * A task belonging to an aggregate provider.
 *
 * @param <ResultT> The type of the result of the task
 */
public interface ISubTask<ResultT> {

  /** Executes the droplet, which will compute its value. */
  void complete() throws Throwable;

  /**
   * Method allowing the droplet to do some finalization work when an exception occurs during its
   * {@link #complete} method.
   *
   * @param ex the exception that occurred
   */
  default void onExceptionalCompletion(final Throwable ex) {
    // do nothing by default
  }

  /**
   * Adds a child for this droplet.
   *
   * @param child the child to add
   */
  void addChild(ISubTask<?> child);

  /**
   * Removes a child of this droplet.
   *
   * @param child the child to remove
   */
  void removeChild(ISubTask<?> child);

  /**
   * Returns the children of this droplet.
   *
   * @return the children
   */
  List<ISubTask<?>> getChildren();

  /**
   * Adds a parent for this droplet.
   *
   * @param parent the parent to add
   */
  void addParent(ISubTask<?> parent);

  /**
   * Removes a parent of this droplet.
   *
   * @param parent the parent to remove
   */
  void removeParent(ISubTask<?> parent);

  /**
   * Returns the parents of this droplet.
   *
   * @return the parent droplets
   */
  List<ISubTask<?>> getParents();

  /**
   * Returns the result obtained when the droplet has been executed.
   *
   * @return the result obtained when the droplet has been executed
   * @see #complete
   */
  ResultT getRawResult();

  /**
   * Sets the result returned by {@link #getRawResult()}.
   *
   * @param rawResult result returned by {@link #getRawResult()}
   */
  void setRawResult(ResultT rawResult);

  /**
   * Returns the root task of this task tree.
   *
   * @return the root task
   */
  IRootSubTask getRootParent();

  /**
   * Returns the preferred pool into which the completion of this task is expected to be performed.
   *
   * @return the preferred completion pool id
   * @see #setPreferredCompletionPoolId(int)
   */
  int getPreferredCompletionPoolId();

  /**
   * Sets the preferred pool into which the completion of this task is expected to be performed.
   *
   * @param newPreferredCompletionPool the value to set
   * @see #getPreferredCompletionPoolId()
   */
  void setPreferredCompletionPoolId(int newPreferredCompletionPool);

  /**
   * Indicates whether this sub-task should wake some parked threads.
   *
   * @return whether the subTask should wake some parked threads
   */
  default boolean shouldWakeParkedThreads() {
    // Returning false keeps completing this task from waking parked threads; an override that
    // returns true opts in to waking them.
    return false;
  }
}
