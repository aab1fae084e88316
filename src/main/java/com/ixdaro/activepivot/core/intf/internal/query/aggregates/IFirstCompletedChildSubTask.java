package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

/** A subtask that is completed as soon as the first of its children is. */
public interface IFirstCompletedChildSubTask<ResultT> extends ISubTask<ResultT> {

  /**
   * Sets the child that has completed first.
   *
   * @param firstCompletedChild the child that has completed first
   */
  void setFirstCompletedChild(ISubTask<?> firstCompletedChild);

  /**
   * Returns true if all the children are {@link INoOpSubTask}s.
   * NoOps subtask do not provide any value and can safely be cancelled, so it is pointless to submit them.
   *
   * @return true if all the children are {@link INoOpSubTask}s.
   */
  default boolean hasOnlyNoOpChildren() {
    // allMatch returns true when there are no children, so a subtask with no children also counts
    // as having only no-op children.
    return getChildren().stream().allMatch(c -> c instanceof INoOpSubTask);
  }
}
