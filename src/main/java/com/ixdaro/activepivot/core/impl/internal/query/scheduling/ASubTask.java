package com.ixdaro.activepivot.core.impl.internal.query.scheduling;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.INoOpSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRootSubTask;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** Abstract implementation of {@link ISubTask}. */
public abstract class ASubTask<ResultT> implements ISubTask<ResultT> {

  /**
   * Id of the pool that should be used for the completion of this subtask. If <b>-1</b>, then the
   * completion pool is chosen by the scheduler.
   */
  @Getter @Setter private volatile int preferredCompletionPoolId = -1;

  /**
   * Thread-safe list of parent subtasks.
   */
  @Getter private final List<ISubTask<?>> parents = Collections.synchronizedList(new ArrayList<>());

  /**
   * Thread-safe list of child subtasks.
   */
  @Getter private final List<ISubTask<?>> children = Collections.synchronizedList(new ArrayList<>());

  /**
   * Optional raw result of the subtask.
   */
  @Getter @Setter private volatile ResultT rawResult;

  /**
   * Root parent of the subtask.
   */
  @Getter protected final IRootSubTask rootParent;

  /**
   * Leaves the root null, so the subtask never registers with any root.
   */
  protected ASubTask() {
    this.rootParent = null;
  }

  /**
   * Registers itself as a child of the root so the scheduler finds it through root.getChildren();
   * no-op subtasks are left out of that list and get no completer of their own.
   */
  protected ASubTask(final IRootSubTask rootParent) {
    this.rootParent = rootParent;
    if (this.rootParent != null && !(this instanceof INoOpSubTask)) {
      this.rootParent.addChild(this);
    }
  }

  @Override
  public void addParent(final ISubTask<?> parent) {
    this.parents.add(parent);
  }

  @Override
  public void removeParent(final ISubTask<?> parent) {
    this.parents.remove(parent);
  }

  @Override
  public void addChild(final ISubTask<?> child) {
    this.children.add(child);
  }

  @Override
  public void removeChild(final ISubTask<?> child) {
    this.children.remove(child);
  }
}
