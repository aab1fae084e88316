package com.ixdaro.tech.concurrency.internal.cancellable.impl;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.util.UnsafeUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link CancellableCountedCompleter} with children.
 *
 * <p>This class keeps track of its direct children, that must be rooted from it. It allows to dump
 * completers that are in (internal) completion after performing the task.
 *
 * <p>This class is designed to easily add a completer based on its pending counters.
 *
 * <p>Note that this class does not have synchronization on the children collection, this might be
 * an issue when performing a dump at the same time than adding / removing children from different
 * threads.
 *
 */
public abstract class CancellableCountedCompleterWithChildren<T> extends CancellableCountedCompleter<T> {

  private static final long serialVersionUID = 60106L;

  private static final Logger LOGGER = LoggerSwitcher.select(
      LoggerFactory.getLogger(TechLoggerConstants.CONCURRENCY_LOGGER.getName()),
      LoggerFactory.getLogger(CancellableCountedCompleterWithChildren.class));

  /** Standard new line separator. */
  public static final String NEWLINE = System.lineSeparator();

  /**
   * Children added as attributes, e.g. to print their state if a process is stuck. This list might
   * be synchronized depending on the lifecycle of the component.
   */
  protected transient volatile List<CancellableCountedCompleter<?>> children = null;

  /**
   * Builds a new cancellable activity.
   *
   * @param completer activity's parent
   */
  protected CancellableCountedCompleterWithChildren(final CountedCompleter<?> completer) {
    super(completer);
  }

  /**
   * Builds a cancellable activity.
   *
   * @param completer activity's parent
   * @param interruptor activity's interruption detector
   */
  protected CancellableCountedCompleterWithChildren(
      final CountedCompleter<?> completer, final IInterruptor interruptor) {
    super(completer, interruptor);
  }

  /**
   * Builds a new cancellable activity.
   *
   * @param interruptor activity's interruption detector
   */
  protected CancellableCountedCompleterWithChildren(final IInterruptor interruptor) {
    super(interruptor);
  }

  /**
   * Return the children of this completer. If a call-back is applied after a call to this method,
   * the child must have already been added beforehand.
   *
   * @return the children of this completer.
   */
  public List<CancellableCountedCompleter<?>> getOrCreateChildrenList() {
    List<CancellableCountedCompleter<?>> tempChildren;
    // Lazy, lock-free creation: losers of the CAS discard their list and reread the winner's.
    while ((tempChildren = this.children) == null
        && !casChildren(this, null, (tempChildren = doCreateChildrenList()))) {}
    return tempChildren;
  }

  /**
   * Creates a new children list.
   *
   * @return the new children list.
   */
  protected List<CancellableCountedCompleter<?>> doCreateChildrenList() {
    return Collections.synchronizedList(new ArrayList<>());
  }

  /**
   * Adds the given child to this Completer.
   *
   * @param child activity to add.
   */
  public void addChild(final CancellableCountedCompleter<?> child) {
    // guards
    if (child == null) {
      throw new NullPointerException("child");
    }
    if (child == this) {
      throw new IllegalStateException("Cannot add self as child: " + this);
    }
    // Relies on getOrCreateChildrenList returning the list already in the field; the assignment
    // only repeats it.
    if (this.children == null) {
      // ensures that the children is not null
      this.children = getOrCreateChildrenList();
    }
    this.children.add(child);
    // List added before the count so a dump never sees a pending count without its child.
    this.incrementCountAfterAddingChild(child);
  }

  /**
   * Adds the child as a "children" of the parent: if the parent handles children, the fact that it
   * is a child will be recorded; else, we will simply increment the pendingCounter.
   *
   * @param parent parent of this given child ; can be here
   * @param child child to add as a children to the given parent
   */
  public static void addChild(CountedCompleter<?> parent, CountedCompleter<?> child) {
    if (parent instanceof CancellableCountedCompleterWithChildren
        && child instanceof CancellableCountedCompleter) {
      ((CancellableCountedCompleterWithChildren<?>) parent)
          .addChild((CancellableCountedCompleter<?>) child);
    } else {
      // Plain completers only get their count raised; they keep no list, so removal must use the
      // matching static removeChild.
      parent.addToPendingCount(1);
    }
  }

  /**
   * Removes the given child from this Completer.
   *
   * @param child activity to remove from {@code this}. Must not be null and must have been added to
   *          {@code this}.
   * @throws IllegalStateException When the given child had never been added.
   */
  public void removeChild(final CancellableCountedCompleter<?> child)
      throws IllegalStateException {
    // Unknown children throw before touching the count, so the pending count is never lowered for
    // a child never added.
    if (this.children == null || !this.children.remove(child)) {
      throw new IllegalStateException(
          "The given child had never been added: " + child);
    }
    decrementCountAfterRemovingChild(child);
  }

  /**
   * Removes the child from the "children / pending" counter of {@code this}.
   *
   * @param parent parent of this given child
   * @param child child to remove from {@code this}'s "pending count"
   * @throws IxdaRoRuntimeException When the pending counter of the parent is already zero.
   */
  public static void removeChild(CountedCompleter<?> parent, CountedCompleter<?> child) {
    if (parent instanceof CancellableCountedCompleterWithChildren
        && child instanceof CancellableCountedCompleter) {
      ((CancellableCountedCompleterWithChildren<?>) parent)
          .removeChild((CancellableCountedCompleter<?>) child);
    } else {
      // Throws instead of going below zero, which would let the parent complete early or never.
      safeDecrementPendingCountUnlessZero(parent);
    }
  }

  /**
   * Increments the pending counter registered in {@code this}. Should be called in the
   * {@link #addChild(CancellableCountedCompleter)} method.
   * <p>
   * By default, the counter is incremented by 1.
   *
   * @param child the child that has been added as a "children" of {@code this} activity
   * @see CountedCompleter#addToPendingCount(int)
   */
  protected void incrementCountAfterAddingChild(final CancellableCountedCompleter<?> child) {
    // add the child to the "pending counter"
    addToPendingCount(1);
  }

  /**
   * Decrements the pending counter registered in {@code this}. Should be called in the
   * {@link #removeChild(CancellableCountedCompleter)} method.
   * <p>
   * By default, the counter is decremented by 1.
   *
   * @param child the child that has been removed from the "children" of {@code this} activity
   * @see #onCompletion(CountedCompleter)
   * @see CountedCompleter#addToPendingCount(int)
   */
  protected void decrementCountAfterRemovingChild(final CancellableCountedCompleter<?> child) {
    safeDecrementPendingCountUnlessZero(this);
  }

  /**
   * Adds {@code this} as a child of the completer.
   * <p>
   * This method is particularly useful when having a hierarchy between activities that is rooted
   * from the child to the parent, i.e. when we fork an activity inside another "external" activity.
   *
   * @param parent the completer to which {@code this} is added as a child
   * @see #addChild(CancellableCountedCompleter)
   */
  protected void addAsParentChild(CountedCompleter<?> parent) {
    addChild(parent, this);
  }

  /**
   * Returns the children of the task.
   *
   * @return the children.
   */
  public List<CancellableCountedCompleter<?>> getChildren() {
    return this.children != null ? this.children : Collections.emptyList();
  }

  /**
   * Field offset used for the CAS on the volatile children field in casChildren.
   */
  private static final long CHILDREN_OFFSET =
      UnsafeUtil.getFieldOffset(CancellableCountedCompleterWithChildren.class, "children");

  /**
   * CAS children list from the given activity.
   *
   * @param multiCompleter the activity in which the children list will be casted.
   * @param expected expected children.
   * @param updated new children.
   * @return {@code true} if succeeded, {@code false} otherwise.
   */
  protected static boolean casChildren(
      final CancellableCountedCompleterWithChildren<?> multiCompleter,
      final List<CancellableCountedCompleter<?>> expected,
      final List<CancellableCountedCompleter<?>> updated) {
    return UnsafeUtil.compareAndSwapObject(
        multiCompleter, CHILDREN_OFFSET, expected, updated);
  }

  // DEBUG methods

  /**
   * Prints the stack of activities that are blocked by this completer.
   *
   * @return comprehensive output representation.
   */
  public String printPendingCompleters() {
    PrinterVisitor consumer = new PrinterVisitor();
    visitCompletersRecursively(consumer);
    consumer.completeVisit();
    return consumer.getOuput();
  }

  /**
   * Recursively visits the completers that do not seem to be complete yet (i.e. independently of
   * the phase). This code does not have a concurrent execution.
   *
   * @param visitor an instance of {@link CompleterVisitor} that will indicate for each "tree node"
   *          the action to perform.
   */
  public void visitCompletersRecursively(CompleterVisitor visitor) {
    Deque<Object> deque = new ArrayDeque<>();
    deque.add(this);
    Map<CountedCompleter<?>, Integer> visited = new HashMap<>();
    Object depthMarker = new Object();
    int depth = 0;
    Object node;
    // Depth-first walk: children are pushed on the front behind a marker that lowers depth after
    // the subtree. Nodes are cast directly, so the visitor must return only completers with
    // children.
    while ((node = deque.poll()) != null) {
      // depth similation to know when to decrease the depth
      if (node == depthMarker) {
        depth--;
        continue;
      }

      // cast to completer with children
      CancellableCountedCompleterWithChildren<?> completer =
          ((CancellableCountedCompleterWithChildren<?>) node);

      Collection<CancellableCountedCompleterWithChildren<?>> childrenList;

      // a newly visited completer gets the current number of visited completers as its id
      int visitedSize = visited.size();
      // computeIfAbsent gives a new node the map size before insertion, so ids run 0, 1, 2; an id
      // below the prior size means it was seen already, which stops revisiting shared or cyclic
      // nodes.
      int completerId = visitCompleter(visited, completer);
      if (completerId == visitedSize) {
        childrenList = visitor.visitNewChild(completer, completerId, depth);
      }
      // completer already visited, notify the given consumer
      else {
        childrenList = visitor.visitSeenChild(completer, completerId, depth);
      }

      // add the given children to the deque
      if (childrenList != null && !childrenList.isEmpty()) {
        // Marker pushed first so it is polled after all these children and their subtrees.
        deque.addFirst(depthMarker);
        ++depth;
        childrenList.forEach(deque::addFirst);
      }
    }
  }

  /**
   * Visits the given completer.
   *
   * @param visited map holding the already visited references
   * @param completer completer to visit
   * @return the stored completer number value.
   */
  private int visitCompleter(
      Map<CountedCompleter<?>, Integer> visited, CancellableCountedCompleterWithChildren<?> completer) {
    return visited.computeIfAbsent(completer, (o) -> visited.size());
  }

  /**
   * Indents the given {@link StringBuilder} with many tabulations according to the given level of
   * depth. Will ensure that the size is valid, and will set 0 tabulations if the depth is below
   * zero.
   *
   * @param sb {@link StringBuilder} to indent.
   * @param indentation quantity of tabulations to perform.
   * @return the given {@link StringBuilder}, possibly indented.
   */
  public static StringBuilder indent(final StringBuilder sb, final int indentation) {
    sb.append("\t".repeat(Math.max(0, indentation)));
    return sb;
  }

  /**
   * Safely decrements the pending counter unless the given completer is zero.
   * <p>
   * This method call {@link CountedCompleter#decrementPendingCountUnlessZero()} and will throw an
   * underflow exception if this returned value is 0.
   *
   * @param completer completer in which the pending counter will be decremented.
   * @throws IxdaRoRuntimeException when the underflow has been overreached.
   */
  public static void safeDecrementPendingCountUnlessZero(final CountedCompleter<?> completer)
      throws IxdaRoRuntimeException {
    // Returns the count before decrementing; 0 means nothing was decremented.
    if (completer.decrementPendingCountUnlessZero() == 0) {
      throw new IxdaRoRuntimeException(
          "Could not decrement the pending count of "
              + completer
              + " since it is already zero.");
    }
  }

  /**
   * Describes the {@link CancellableCountedCompleterWithChildren} at its dedicated level.
   * <p>
   * Only provides basic-methods but should be overriden in order to add essential attributes that
   * contribute to understand the currently ongoing stuck process.
   *
   * @param sb description.
   * @param indent depth of the current activity processed in the stack.
   */
  protected void describe(StringBuilder sb, int indent) {
    indent(sb, indent + 1)
        .append("Pending count=")
        .append(this.getPendingCount())
        .append(NEWLINE);
    final ExceptionInterruptor interruptor = this.interruptor;
    // Null check kept since describe may run on a partly built task during a dump.
    if (interruptor != null && interruptor.isInterrupted()) {
      indent(sb, indent + 1)
          .append("Exception=")
          .append(interruptor.getException().getMessage())
          .append(NEWLINE);
    }
  }

  /**
   * Returns children that are still being executed.
   *
   * @return the list of the active children.
   */
  public Collection<CancellableCountedCompleterWithChildren<?>> getActiveChildren() {
    Collection<CancellableCountedCompleterWithChildren<?>> activeChildren = new ArrayList<>();
    if (this.children != null) {
      // browse children added as attributes (usually synchronizedList - see getOrCreateChildrenList)
      // and add them to the list, with a warning log if one of them is not a
      // CancellableCountedCompleterWithChildren, indicating a potential bug
      CancellableCountedCompleterWithChildren<?> childCompleter;
      // Iterating a synchronized list without holding its lock; concurrent add or remove can throw
      // ConcurrentModificationException.
      for (CancellableCountedCompleter<?> child : this.children) {
        if (child instanceof CancellableCountedCompleterWithChildren) {
          childCompleter = (CancellableCountedCompleterWithChildren<?>) child;
          if (!childCompleter.hasCompletedWork()) {
            activeChildren.add(childCompleter);
          }
        } else {
          // cancellable completers added must be CancellableCountedCompleterWithChildren,
          // such a behavior in not supported
          LOGGER.atWarn().log(() -> this + " has a non-CancellableCountedCompleterWithChildren subtask : " + child);
        }
      }
    } else {
      // Immutable empty result; callers must not add to it.
      activeChildren = Collections.emptyList();
    }
    return activeChildren;
  }
}
