package com.ixdaro.tech.concurrency.internal.impl;

import java.io.Serial;
import java.util.concurrent.ForkJoinTask;

/**
 * Same as {@link java.util.concurrent.RecursiveAction} but provides {@link #execJoin()} for even more light join logic.
 *
 * @see java.util.concurrent.RecursiveAction
 */
public abstract class ExecJoinAction extends ForkJoinTask<Void> {
    @Serial
    private static final long serialVersionUID = 60106L;

    @Override
    public Void getRawResult() {
        return null;
    }

    @Override
    protected void setRawResult(final Void mustBeNull) {}

    /**
     * Tries to reserve this task, so that it is executed only once.
     *
     * @return <code>true</code> if this action has been reserved by this call, <code>false</code> otherwise.
     */
    protected boolean tryReserve() {
        // The task tag is the reservation flag: only the thread switching it from 0 to 1 runs
        // compute.
        return compareAndSetForkJoinTaskTag((short) 0, (short) 1);
    }

    /**
     * @return <code>true</code> if this action has been mark as reserved.
     */
    public boolean isReserved() {
        return getForkJoinTaskTag() == 1;
    }

    /**
     * Tries to invoke the execution of this task.
     *
     * @return <code>true</code> if this task has been executed by this method, <code>false</code> otherwise.
     */
    public boolean tryInvoke() {
        if (tryReserve()) {
            doExec();
            return true;
        }
        return false;
    }

    @Override
    protected boolean exec() {
        if (tryReserve()) {
            // Removes the task from the local queue when it was forked, so a worker does not pick
            // it up again.
            tryUnfork(); // result ignored
            compute();
            return true;
        }
        // Another thread reserved it first, so this execution leaves completion to that thread.
        return false;
    }

    private void doExec() {
        tryUnfork(); // result ignored
        compute();
        // Needed here because doExec runs outside the pool's exec path, which would otherwise mark
        // completion.
        complete(null);
    }

    /**
     * Tries to execute then joins the task. This is intended as a "light alternative" to {@link ForkJoinTask#fork()}
     * followed by {@link ForkJoinTask#join()}.
     * <p>
     * The advantage of this method is that it tries to execute this task before jumping on any other tasks from the
     * {@link ForkJoinTask forkjoin pool}.
     */
    public void execJoin() {
        // Joins only when another thread reserved the task first.
        if (!tryInvoke()) {
            join();
        }
    }

    protected abstract void compute();
}
