package com.ixdaro.tech.concurrency.internal.impl;

import com.ixdaro.tech.concurrency.api.ICompletionSync;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.concurrency.internal.cancellable.ICancellableTask;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleter;
import com.ixdaro.tech.concurrency.internal.cancellable.impl.InternalCancellationUtils;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.Serial;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A completion probe, as a {@link CancellableCountedCompleter} with no computation of its own, used to wait for the
 * completion of the tasks attached to it.
 */
public class CompletionSync
        extends CancellableCountedCompleter<Void>
        implements ICompletionSync {

    @Serial
    private static final long serialVersionUID = 60106L;

    /**
     * Constructor.
     */
    public CompletionSync() {
        // The cast picks the parent-completer constructor over the interruptor one, which a bare
        // null would make ambiguous.
        super((CancellableCountedCompleter<?>) null);
    }

    /**
     * Constructor.
     */
    public CompletionSync(final IInterruptor interruptor) {
        super(interruptor);
    }

    /**
     * Constructor with a parent completer.
     */
    protected CompletionSync(final CountedCompleter<?> parent) {
        super(parent);
    }

    /**
     * Acts as the release of one attached task: the last call, when the pending count is already
     * zero, forks this probe to complete it.
     */
    public void asyncCompute() {
        if (decrementPendingCountUnlessZero() == 0) {
            fork();
        }
    }

    /**
     * Empty and final: the probe only waits for its pending count to reach zero.
     */
    @Override
    protected final void computeSafely() {}

    @Override
    public void awaitCompletion() {
        join();
    }

    @Override
    @SuppressWarnings("squid:S1141")
    public void awaitCompletion(long timeout, TimeUnit unit) throws TimeoutException {
        try {
            get(timeout, unit);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers up the stack still see it.
            Thread.currentThread().interrupt();
            throw new IxdaRoRuntimeException(e);
        } catch (ExecutionException e) {
            throw new IxdaRoRuntimeException(e);
        } catch (TimeoutException e) {
            // helpful diagnostics
            AwaitTimeoutDiagnostics.onAwaitTimeout(timeout, unit);
            // cancel the task once the timeout is reached
            this.cancel(true);
            throw e;
        }
    }

    /**
     * Factory method that extracts the current task and uses its interruptor.
     *
     * @return A completion sync sharing the interruptor of the current task, if the method is used in a cancellable
     * task.
     */
    public static CompletionSync createWithCurrentInterruptor() {
        final ICancellableTask currentTask = InternalCancellationUtils.getCurrentTask();
        // Outside a cancellable task the sync gets no interruptor of its own.
        return currentTask != null ? new CompletionSync(currentTask.getInterruptor()) : new CompletionSync();
    }

}
