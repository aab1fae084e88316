package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;
import java.util.function.Function;

/**
 * Builder API: Action adds a step, Run either starts another step or builds the whole chain.
 */
public interface ICompleterChain {
    interface Action {

        /**
         * Adds a step that runs a loop whose iterations return sub-tasks to fork.
         *
         * @param loop the loop supplier
         * @return it self.
         */
        Run runWhile(ICompleterActionLoop loop);

        /**
         * Adds a step that runs a loop whose iterations are executed in the current block until one returns
         * <code>false</code>.
         *
         * @param loop the loop supplier
         * @return it self.
         */
        Run doWhile(ICompleterWhileLoop loop);

        /**
         * Adds a step that executes a single action.
         *
         * @param taskFunction the action to perform.
         * @return it self.
         */
        Run execute(ICompleterAction taskFunction);
    }

    interface Run {

        /**
         * Returns this chain builder to add a following step.
         *
         * @return the chain builder.
         */
        Action andThen();

        /**
         * @return the task object to call to start the chain execution.
         */
        CancellableCountedCompleterWithChildren<?> buildChain();
    }

    /**
     * Loop whose iterations return sub-tasks to fork. The loop stops when an iteration returns no task.
     */
    @FunctionalInterface
    interface ICompleterActionLoop {
        /**
         * Main loop logic, run once per iteration.
         *
         * @param blockCompleter the current loop completer
         * @return any subtasks to run.
         */
        Collection<CountedCompleter<?>> runIteration(CancellableCountedCompleterWithChildren<?> blockCompleter);
    }

    /**
     * Loop implemented inside the same block. Actions will be performed in loops for a given set of conditions.
     */
    @FunctionalInterface
    interface ICompleterWhileLoop {
        /**
         * Runs one iteration of the loop.
         *
         * @param blockCompleter the current while loop completer
         * @return <code>true</code> to continue the loop, <code>false</code> otherwise
         */
        boolean runIteration(CancellableCountedCompleterWithChildren<?> blockCompleter);
    }

    /**
     * Simple action that can be performed in a {@link CountedCompleter}.
     */
    @FunctionalInterface
    interface ICompleterAction
        extends Function<CancellableCountedCompleterWithChildren<?>, Collection<CountedCompleter<?>>> {

    }
}
