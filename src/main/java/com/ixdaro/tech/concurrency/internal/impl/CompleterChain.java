/*
 * Builds a tree of CountedCompleters that runs the added steps one after another, under the given
 * root or, when headless, under no parent. buildStep maps each step to a completer. An action loop
 * or a single action forks the tasks it returns, and a while loop only reports whether to
 * continue. A loop runs as a series of block completers: a block keeps iterating in its own thread
 * while its pending count is zero. Once it completes with more to do, it creates and runs the next
 * block under the same loop completer. Several steps are joined by an outer stream loop that
 * yields one step per iteration.
 */
package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.io.Serial;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;

/**
 * Builds a chain of steps (action loops, while loops and single actions) that run one after the other as
 * {@link CountedCompleter}s under a common root completer.
 * <p>
 * When the chain holds several steps, each step is built and run as an iteration of an enclosing
 * {@link StreamLoopCompleter}.
 */
public class CompleterChain implements ICompleterChain.Action, ICompleterChain.Run {
    private final CountedCompleter<?> root;
    /**
     * Steps in the order they were added: each is an action loop, a while loop or an action, kept
     * as Object and told apart by buildStep.
     */
    private final List<Object> steps;

    protected CompleterChain(final CountedCompleter<?> root) {
        this.root = root;
        this.steps = new ArrayList<>();
    }

    public static ICompleterChain.Action from(final CountedCompleter<?> parent) {
        return new CompleterChain(Objects.requireNonNull(parent, "No parent completer provided"));
    }

    public static ICompleterChain.Action headless() {
        // The outermost completer gets a null parent, so it is a root with no completer to notify.
        return new CompleterChain(null);
    }

    @Override
    public ICompleterChain.Run runWhile(final ICompleterChain.ICompleterActionLoop loop) {
        this.steps.add(loop);
        return this;
    }

    @Override
    public ICompleterChain.Run doWhile(final ICompleterChain.ICompleterWhileLoop loop) {
        this.steps.add(loop);
        return this;
    }

    @Override
    public ICompleterChain.Run execute(final ICompleterChain.ICompleterAction taskFunction) {
        this.steps.add(taskFunction);
        return this;
    }

    @Override
    public ICompleterChain.Action andThen() {
        return this;
    }

    private static CancellableCountedCompleterWithChildren<?> buildStep(final Object step,
                                                                        final CountedCompleter<?> parent) {
        // Checked in this order, so an object implementing several step interfaces runs as an
        // action loop first, then as a while loop.
        if (step instanceof final ICompleterChain.ICompleterActionLoop actionLoop) {
            return new StreamLoopCompleter(parent, actionLoop);
        } else if (step instanceof final ICompleterChain.ICompleterWhileLoop whileLoop) {
            return new WhileLoopCompleter(parent, whileLoop);
        } else if (step instanceof final ICompleterChain.ICompleterAction action) {
            return new ActionCompleter(parent, action);
        } else {
            throw new IllegalArgumentException("Unsupported type for step: " + step);
        }
    }

    @Override
    public CancellableCountedCompleterWithChildren<?> buildChain() {
        // optimization, no need for an iterator if there is only one step
        if (this.steps.size() == 1) {
            final Object step = this.steps.getFirst();
            // With one step there is no wrapping loop: the step's completer hangs directly off
            // root.
            return buildStep(step, this.root);
        }
        // One iterator serves every iteration of the outer loop and moves one step per iteration.
        // Each iteration runs in one thread, and the next block only starts from the completion of
        // the previous one, so the iterator is used sequentially.
        final Iterator<Object> it = this.steps.iterator();
        return new StreamLoopCompleter(this.root, completer -> {
            if (it.hasNext()) {
                // Each step is built with the current block as its completer, so the step's
                // completion is reported to that block.
                return Collections.singleton(buildStep(it.next(), completer));
            }
            // An empty result makes runIteration return false and ends the chain; with zero steps
            // this happens on the first iteration.
            return Collections.emptyList();
        });
    }

    protected abstract static class ABlockCompleter<LoopT>
            extends CancellableCountedCompleterWithChildren<Void> {

        @Serial
        private static final long serialVersionUID = 60106L;

        protected final LoopT loop;
        /**
         * Cleared once runIteration reports the end; read on completion to decide whether another
         * block follows.
         */
        protected volatile boolean hasNext;
        /**
         * Tells afterCompute whether to call tryComplete; it is false when the loop exit already
         * decremented the pending count instead.
         */
        protected boolean executeTryComplete;

        protected ABlockCompleter(final CountedCompleter<?> loopCompleter, final LoopT loop) {
            super(loopCompleter);
            this.loop = loop;
            this.hasNext = true;
            this.executeTryComplete = true;
        }

        @Override
        protected void computeSafely() throws Throwable {
            // keeps iterating in this block as long as no forked sub-task is still pending
            do {
                // Reset on each pass, so a break or an interruption leaves it true and the block
                // completes itself. The loop condition uses decrementPendingCountUnlessZero: at
                // pending 0 it returns 0 and the block iterates again here. At pending 2 it leaves
                // 1 and returns 2, which ends the loop with this flag false.
                this.executeTryComplete = true;
                if (!runIteration()) {
                    this.hasNext = false;
                    break;
                }
            } while (!interruptor.isInterrupted() && (this.executeTryComplete = decrementPendingCountUnlessZero() == 0));
        }

        /**
         * Runs the iteration actual logic. Spawns new task or new set if need be.
         *
         * @return <code>true</code> in order to continue to process this block, <code>false</code> otherwise.
         */
        protected abstract boolean runIteration();

        @Override
        protected void afterCompute(final Throwable t) {
            // Skipped after that decrement, so this block's own completion is not counted twice.
            if (this.executeTryComplete) {
                tryComplete();
            }
        }

        @Override
        protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
            // The next block goes under the same loop completer; the cast needs that completer to
            // be a CancellableCountedCompleterWithChildren, as the loop completers in this file
            // are.
            if (this.hasNext) {
                final CancellableCountedCompleterWithChildren<?> parent =
                        (CancellableCountedCompleterWithChildren<?>) getCompleter();
                final ABlockCompleter<LoopT> blockCompleter =
                        createNextIterationBlockCompleter(parent, this.loop);
                // The next block is registered with the parent before this one is dropped and
                // before this completion propagates upward.
                addChild(parent, blockCompleter);
                parent.getChildren().remove(this); // drops this finished block from the parent's children
                // Runs the next block synchronously in the completing thread rather than forking
                // it.
                blockCompleter.compute();
            }
            super.onRegularCompletion(caller);
        }

        @Override
        protected void suppressExceptionAndRegisterInInterruptor(final Throwable t) {
            final CancellableCountedCompleterWithChildren<?> parent =
                    (CancellableCountedCompleterWithChildren<?>) getCompleter();
            parent.getChildren().remove(this); // drops this failed block from the parent's children
            super.suppressExceptionAndRegisterInInterruptor(t);
        }

        /**
         * Each round of iterations gets a new block instance of the same kind.
         */
        protected abstract ABlockCompleter<LoopT> createNextIterationBlockCompleter(CountedCompleter<?> loopCompleter,
                                                                                    LoopT loop);
    }

    /**
     * Loop completer for an action loop; it is the parent of every StreamBlockCompleter of that
     * loop.
     */
    protected static class StreamLoopCompleter extends CancellableCountedCompleterWithChildren<Void> {

        @Serial
        private static final long serialVersionUID = 60106L;

        protected final ICompleterChain.ICompleterActionLoop loop;

        public StreamLoopCompleter(final CountedCompleter<?> completer, final ICompleterChain.ICompleterActionLoop loop) {
            super(completer);
            this.loop = loop;
        }

        @Override
        protected void computeSafely() throws Throwable {
            // Only the first block is started here; each later one is started by the previous
            // block's onRegularCompletion.
            final StreamBlockCompleter loopCompleter = new StreamBlockCompleter(this, this.loop);
            addChild(this, loopCompleter);
            loopCompleter.compute();
        }
    }

    protected static class StreamBlockCompleter extends ABlockCompleter<ICompleterChain.ICompleterActionLoop> {

        @Serial
        private static final long serialVersionUID = 60106L;

        public StreamBlockCompleter(final CountedCompleter<?> loopCompleter,
                                    final ICompleterChain.ICompleterActionLoop loop) {
            super(loopCompleter, loop);
        }

        @Override
        protected boolean runIteration() {
            // The loop receives this block so that the tasks it returns can use it as their
            // completer, as buildChain does.
            final Collection<CountedCompleter<?>> actions = this.loop.runIteration(this);
            if (!actions.isEmpty()) {
                for (final CountedCompleter<?> action : actions) {
                    addChild(this, action);
                }
                // The tasks are registered as children before forking, so each is tracked by the
                // time it can run.
                ConcurrencyUtils.smartForkAll(actions);
                return true;
            } else {
                // An empty collection signals the end of the loop.
                return false;
            }
        }

        @Override
        protected StreamBlockCompleter createNextIterationBlockCompleter(CountedCompleter<?> loopCompleter,
                                                                         ICompleterChain.ICompleterActionLoop loop) {
            return new StreamBlockCompleter(loopCompleter, loop);
        }
    }

    /**
     * Loop completer for a while loop, set up like StreamLoopCompleter but with
     * WhileBlockCompleter blocks.
     */
    protected static class WhileLoopCompleter extends CancellableCountedCompleterWithChildren<Void> {

        @Serial
        private static final long serialVersionUID = 60106L;

        protected final ICompleterChain.ICompleterWhileLoop loop;

        public WhileLoopCompleter(final CountedCompleter<?> completer, final ICompleterChain.ICompleterWhileLoop loop) {
            super(completer);
            this.loop = loop;
        }

        @Override
        protected void computeSafely() throws Throwable {
            final WhileBlockCompleter loopCompleter = new WhileBlockCompleter(this, this.loop);
            addChild(this, loopCompleter);
            loopCompleter.compute();
        }
    }

    protected static class WhileBlockCompleter extends ABlockCompleter<ICompleterChain.ICompleterWhileLoop> {

        @Serial
        private static final long serialVersionUID = 60106L;

        public WhileBlockCompleter(final CountedCompleter<?> loopCompleter,
                                   final ICompleterChain.ICompleterWhileLoop loop) {
            super(loopCompleter, loop);
        }

        @Override
        protected boolean runIteration(
        ) {
            // Forks nothing itself: while the pending count stays zero, the iterations repeat in
            // this block and thread until one returns false.
            return this.loop.runIteration(this);
        }

        @Override
        protected WhileBlockCompleter createNextIterationBlockCompleter(CountedCompleter<?> loopCompleter,
                                                                        ICompleterChain.ICompleterWhileLoop loop) {
            return new WhileBlockCompleter(loopCompleter, loop);
        }
    }

    /**
     * Single-action step: it applies the action once with itself as argument and forks the
     * returned tasks as its children, and is never repeated.
     */
    protected static class ActionCompleter extends CancellableCountedCompleterWithChildren<Void> {

        @Serial
        private static final long serialVersionUID = 60106L;

        protected final ICompleterChain.ICompleterAction action;

        public ActionCompleter(final CountedCompleter<?> completer, final ICompleterChain.ICompleterAction action) {
            super(completer);
            this.action = action;
        }

        @Override
        protected void computeSafely() throws Throwable {
            final Collection<CountedCompleter<?>> actions = this.action.apply(this);
            // An empty result forks nothing.
            if (!actions.isEmpty()) {
                for (final CountedCompleter<?> currentAction : actions) {
                    addChild(this, currentAction);
                }
                ConcurrencyUtils.smartForkAll(actions);
            }
        }
    }
}
