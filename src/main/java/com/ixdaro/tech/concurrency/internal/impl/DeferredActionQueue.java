package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.internal.IAction;

import java.io.Serial;
import java.util.concurrent.RecursiveAction;

/**
 * A single consumer queue of actions whose execution is deferred until one of the execution methods is called.
 */
public class DeferredActionQueue extends SingleConsumerQueue<IAction> {
    @Serial
    private static final long serialVersionUID = 60106L;

    /**
     * Add a new action to defer and execute later.
     * @param action the action to execute.
     */
    public void submitAction(IAction action) {
        // Producers may call this from any thread; only the consumer runs the actions.
        offer(action);
    }

    /**
     * Execute all the queued actions.
     * @return the result of the queue consumption.
     */
    public int executeAll() {
        // -1 means no limit on the number of actions run.
        return tryConsume(new ConsumerProcedure(-1));
    }

    /**
     * Execute up to a given number of actions.
     * @param maxActions the maximum number of actions to execute.
     * @return the result of the queue consumption.
     */
    public int executeAll(int maxActions) {
        return tryConsume(new ConsumerProcedure(maxActions));
    }

    /**
     * Execute all actions using a batch execution procedure.
     * @param procedure the procedure, containing logic to do batch execution.
     * @return the result of the queue consumption.
     */
    public int batchAll(IBatchExecutionProcedure procedure) {
        return tryConsume(new BatchConsumerAction(procedure));
    }

    public interface IBatchExecutionProcedure {

        int getBatchSize();

        void execute(IAction[] actions, int actionsToExecute);
    }

    /**
     * Returning false stops consumption once maxActions actions have run, leaving the rest queued.
     */
    protected static class ConsumerProcedure implements IConsumerProcedure<IAction> {
        protected final int maxActions;

        protected int consumed = 0;

        public ConsumerProcedure(int maxActions) {
            this.maxActions = maxActions;
        }

        @Override
        public boolean consume(IAction item) {
            // A maxActions of 0 runs nothing; any negative other than -1 also runs nothing since
            // consumed starts at 0.
            if(maxActions != -1 && consumed >= maxActions) {
                return false;
            }
            item.execute();
            consumed++;
            return true;
        }

        @Override
        public void complete() {

        }
    }

    protected static class BatchConsumerAction implements IConsumerProcedure<IAction> {
        protected final IBatchExecutionProcedure procedure;
        /**
         * Sized once from getBatchSize; the procedure must keep returning the same size, otherwise
         * indexing overflows the array.
         */
        protected final IAction[] actions;
        protected int pending = 0;

        public BatchConsumerAction(IBatchExecutionProcedure procedure) {
            this.procedure = procedure;
            this.actions = new IAction[procedure.getBatchSize()];
        }

        @Override
        public boolean consume(IAction item) {
            actions[pending++] = item;

            if (pending >= procedure.getBatchSize()) {
                // The same array is reused for each batch, so execute must not keep a reference to
                // it after returning.
                procedure.execute(actions, pending);
                pending = 0; // reset
            }
            return true;
        }

        @Override
        public void complete() {
            // Flushes the final partial batch, e.g. 7 actions with batch size 3 give batches of 3,
            // 3 and 1.
            int currentPending = pending;
            if (currentPending > 0) {
                procedure.execute(actions, currentPending);
                pending = 0; // reset
            }
        }
    }

    /**
     * Extracts the logic to perform deferred execution as a basic fork join task.
     */
    public static class DeferredExecutionAction extends RecursiveAction {
        @Serial
        private static final long serialVersionUID = 60106L;

        protected final DeferredActionQueue queue;

        public DeferredExecutionAction(DeferredActionQueue queue) {
            this.queue = queue;
        }

        @Override
        protected void compute() {
            queue.executeAll();
        }
    }
}
