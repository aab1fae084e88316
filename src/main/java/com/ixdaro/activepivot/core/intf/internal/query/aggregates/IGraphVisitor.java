package com.ixdaro.activepivot.core.intf.internal.query.aggregates;

import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collection;
import java.util.Deque;

/**
 * Depth-first visitor of a graph of {@link IVisitableNode visitable nodes}.
 * <p>
 * The nodes still to be visited are kept by an {@link IVisitorContext context}, which may also store arguments
 * attached to each pending node. Nodes added to the context are put on top of it, so the children of a node are
 * visited before the nodes that were pending before them.
 *
 * @param <N> the type of nodes in the visited graph. It must be declared with its visitor type to prevent an
 *            arbitrary node from being passed to any visitor.
 * @param <C>
 *     the context's type to use. It <b>MUST NOT</b> be shared between two
 *     {@link #visitDepthFirst(IVisitorContext, IVisitableNode) visit} calls.
 * @param <V> the visitor type.
 */
public interface IGraphVisitor<
    N extends IGraphVisitor.IVisitableNode<N, V>,
    C extends IGraphVisitor.IVisitorContext<N>,
    V extends IGraphVisitor<N, IGraphVisitor.IVisitorContext<N>, V>> {

  /**
   * Provides a context for use in a starting visit.
   *
   * @param args
   *     any arbitrary argument used during context instantiation. <b>WARNING:</b> The expected format/order of the
   *     arguments is implementation-specific.
   * @return the visitor context for use in the visit.
   */
  public abstract C createContext(final Object... args);

  /**
   * Called before a node is visited or added to the nodes to visit. By default, it checks whether the current thread
   * was interrupted and accepts the node.
   *
   * @param node the node to visit.
   * @return {@code true} if the visit of {@code node} is expected, or {@code false} otherwise.
   */
  public default boolean beforeVisitingNode(final N node) {
    // Throws if the current thread was interrupted, so a cancelled query stops before visiting or
    // queueing more nodes; overriding without calling this loses that check.
    CancellationUtils.checkCurrentInterruption();
    return true;
  }

  /**
   * Starts a depth-first visit of the graph from the given node, using the given context.
   * <p>
   * The node is first checked with {@link #beforeVisitingNode(IVisitableNode)}. Then the nodes are visited until the
   * context has no more nodes to provide. The state of the context is restored once the visit is over.
   *
   * @param context the visitor context to use for the graph visit.
   * @param node the node to start the visit from.
   */
  public default void visitDepthFirst(final C context, N node) {
    // A rejected start node ends the visit at once, before any snapshot is taken, so the context
    // is left untouched.
    if (!this.beforeVisitingNode(node)) {
      return;
    }
    // This unchecked cast relies on the implementing class being the visitor type V declared for
    // the nodes; a mismatch only fails when a node calls back a visit method.
    final V visitor = (V) this;
    // The snapshot is taken before any node is visited, so the arguments that nodes change while
    // being visited are put back once this visit returns or throws.
    final Object state = context.snapshotState();
    try {
      do {
        // Each node pushes its children through visitNext during this call, so the next poll
        // returns the first child rather than a sibling, which is what makes the walk depth-first.
        node.acceptVisitor(visitor, context);
        node = context.pollNext();
      } while (node != null);
    } finally {
      // This runs even when a visit method throws, so a failed visit never leaves altered
      // arguments in the context.
      context.restoreState(state);
    }
  }

  /**
   * A node that can be visited by a {@link IGraphVisitor}, following the double-dispatch mechanism.
   *
   * @param <N> the expected visitable node. It must be the same type used by a graph visitor.
   * @param <V> the expected visitor. It must be the same type used by the node, and be able to visit its subtypes.
   */
  public interface IVisitableNode<N extends IVisitableNode<N, V>, V extends IGraphVisitor<N, IVisitorContext<N>, V>> {

    /**
     * Callback for a visitor.
     *
     * @param visitor the visitor that visits this node.
     * @param context the context of the graph visitor.
     */
    void acceptVisitor(final V visitor, final IVisitorContext<N> context);

  }

  /**
   * Context of a visit, storing the nodes that remain to be visited.
   *
   * @param <N> the type of nodes in the visited graph.
   */
  public static interface IVisitorContext<N> {

    /**
     * Adds the given nodes to the nodes to visit next. Nodes rejected by
     * {@link IGraphVisitor#beforeVisitingNode(IVisitableNode)} are not added.
     * <p>
     * The nodes are put on top of the pending nodes, so they are polled in the reverse order of the input.
     *
     * @param nodes the nodes to visit next; can be {@code null}.
     */
    public void visitNext(Collection<? extends N> nodes);

    /**
     * Removes and returns the next node to visit, restoring the state attached to it.
     *
     * @return the next node to visit, or {@code null} if there is none.
     */
    public N pollNext();

    /**
     * Checks if there are no more nodes to visit.
     *
     * @return {@code true} if there is nothing left to visit, or {@code false} otherwise.
     */
    public boolean isEmpty();

    /**
     * Takes a snapshot of the state of this context.
     *
     * @return a representation of the state of the context, or {@code null} if not tracked.
     */
    public Object snapshotState();

    /**
     * Restores a state previously taken by {@link #snapshotState()}.
     *
     * @param snapshot the state to restore, as returned by {@link #snapshotState()}.
     */
    public void restoreState(final Object snapshot);

  }

  /**
   * Context storing, along with each node to visit, the arguments to use when visiting it.
   *
   * @param <Q> the type of node.
   */
  public abstract static class AVisitorContextWithArgs<Q extends IVisitableNode<Q, ?>>
      implements IVisitorContext<Q> {

    /** Guard stored in the deque in place of {@code null} arguments. */
    protected static final Object NULL_GUARD = new Object();

    /** The visitor of the context. */
    protected final IGraphVisitor<Q, ?, ?> visitor;

    /** The number of arguments stored with each node. */
    protected final int numArgs;

    /** The current state of the context arguments in the visit. */
    protected final Object[] args;

    /** The nodes to visit, each one followed by its arguments. */
    protected final Deque<Object> deque;

    /**
     * Creates a new visitor call context.
     *
     * @param visitor the visitor of the context.
     * @param numArgs the number of arguments stored with each node.
     * @param defaultArgs The default state of the arguments; it is copied. Can be {@code null}.
     */
    protected AVisitorContextWithArgs(
        final IGraphVisitor<Q, ?, ?> visitor,
        final int numArgs,
        final Object[] defaultArgs) {
      this.visitor = visitor;
      this.numArgs = numArgs;
      if (defaultArgs == null) {
        this.args = new Object[numArgs];
      } else {
        // The given array must hold exactly one slot per stored argument; the layout of the deque
        // depends on this length.
        assert defaultArgs.length == numArgs;
        // The array is cloned so that later changes to the current arguments never show through in
        // the caller's default array.
        this.args = defaultArgs.clone();
      }

      // ArrayDeque rejects null elements, which is why null arguments are stored as NULL_GUARD.
      this.deque = new ArrayDeque<Object>();
    }

    @Override
    public void visitNext(Collection<? extends Q> nodes) {
      if (nodes != null) {
        for (final Q node : nodes) {
          if (this.visitor.beforeVisitingNode(node)) {
            // The arguments are pushed in reverse order before the node, so that the node
            // is polled first, followed by its arguments in order.
            for (int i = this.numArgs - 1; i >= 0; --i) {
              // Each accepted node takes numArgs + 1 slots: with two arguments a and b, the deque
              // reads node, a, b from the head, and pollNext reads them back in that order.
              this.deque.addFirst(this.addNullGuard(this.args[i]));
            }
            this.deque.addFirst(node);
          }
        }
      }
    }

    @Override
    public Q pollNext() {
      // The head is always a node, because visitNext pushes each node after its arguments and
      // pollNext takes all of them together.
      final Q node = (Q) this.deque.pollFirst();
      if (node != null) {
        // Restores the arguments stored with the node.
        for (int i = 0; i < this.numArgs; ++i) {
          // Overwrites the current arguments with the ones captured when the node was queued,
          // dropping whatever the previous node set.
          this.args[i] = this.removeNullGuard(this.deque.pollFirst());
        }
      }
      return node;
    }

    @Override
    public boolean isEmpty() {
      return this.deque.isEmpty();
    }

    /**
     * Replaces a {@code null} value by the guard value.
     *
     * @param o any argument to be guarded.
     * @return the guard value if {@code o} is {@code null}, or {@code o} otherwise.
     */
    protected Object addNullGuard(final Object o) {
      return o != null ? o : NULL_GUARD;
    }

    /**
     * Removes the protection from a guarded value.
     *
     * @param o any value that might be a guard value.
     * @return {@code null} if {@code o} is the guard value, or {@code o} otherwise.
     */
    protected Object removeNullGuard(final Object o) {
      // Identity is compared, not equality, so only the guard object itself turns back into null.
      return o != NULL_GUARD ? o : null;
    }

    @Override
    public Object snapshotState() {
      // The snapshot is only taken while nothing is pending; queued nodes would otherwise carry
      // arguments from an earlier state.
      assert this.isEmpty();
      // The clone keeps the snapshot apart from later changes to the live arguments.
      return this.args != null ? this.args.clone() : null;
    }

    @Override
    public void restoreState(final Object snapshot) {
      if (this.args != null) {
        assert snapshot != null;
        assert snapshot instanceof Object[];
        assert ((Object[]) snapshot).length == this.numArgs;
        // The values are copied into the existing array rather than replacing it, because args is
        // final and may be shared with subclasses.
        System.arraycopy(snapshot, 0, this.args, 0, this.numArgs);
      } else {
        if (snapshot != null) {
          if (snapshot instanceof Object[]) {
            throw new IllegalArgumentException(
                "Expected a null state but was " + Arrays.deepToString((Object[]) snapshot));
          } else {
            throw new IllegalArgumentException(
                "Expected a null state but was " + snapshot);
          }
        }
      }
    }

  }

  /**
   * A context not storing any arguments during a visit. Its state is always {@code null}.
   *
   * @param <Q> the type of element visitable on the graph.
   */
  public static class NoArgsVisitorContext<Q extends IVisitableNode<Q, ?>>
      implements IVisitorContext<Q> {

    /** The visitor of the context. */
    protected final IGraphVisitor<Q, ?, ?> visitor;

    /** The nodes to visit. */
    protected final Deque<Q> deque;

    /**
     * Creates a new visitor call context for use on the specified visitor and used for only one visit.
     *
     * @param visitor the visitor of the context.
     */
    public NoArgsVisitorContext(
        final IGraphVisitor<Q, ?, ?> visitor) {
      this.visitor = visitor;
      this.deque = new ArrayDeque<Q>();
    }

    @Override
    public void visitNext(final Collection<? extends Q> nodes) {
      if (nodes != null) {
        for (final Q node : nodes) {
          if (this.visitor.beforeVisitingNode(node)) {
            // Each node is put at the head, so the nodes [a, b, c] are polled as c, b, a.
            this.deque.addFirst(node);
          }
        }
      }
    }

    @Override
    public Q pollNext() {
      return this.deque.pollFirst();
    }

    @Override
    public boolean isEmpty() {
      return this.deque.isEmpty();
    }

    @Override
    public Object snapshotState() {
      // No arguments are stored, so there is no state to track.
      return null;
    }

    @Override
    public void restoreState(final Object snapshot) {
      // No arguments are stored, so there is no state to track.
    }

  }

}
