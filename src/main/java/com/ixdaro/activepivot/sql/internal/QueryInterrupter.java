/*
 * Cancellation flag for one query. interrupt raises the flag, checkInterruption throws
 * CancellationException while it is raised, and reset lowers it so the object can be reused.
 * Registering a callback does nothing and returns the no-op registration.
 */
package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;

import java.util.concurrent.CancellationException;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.FieldDefaults;

/** Basic interruptor implementation. */
@FieldDefaults(level = AccessLevel.PRIVATE)
@Getter
public class QueryInterrupter implements IInterruptor {

    /**
     * Volatile field, so a flag set by another thread is seen by the checking thread.
     */
    volatile boolean interrupted = false;

    @Override
    public void checkInterruption() throws CancellationException {
        if (interrupted) {
            throw new CancellationException("Canceling statement due to user request.");
        }
    }

    /**
     * Synchronized so that when two threads interrupt at once, only one sees the flag unset and
     * gets true. Later calls return false until reset.
     */
    @Override
    public synchronized boolean interrupt() {
        if (this.interrupted) {
            return false;
        } else {
            this.interrupted = true;
            return true;
        }
    }

    @Override
    public Registration registerCallbackOnInterruption(Runnable runnable) {
        return Registration.NO_OP;
    }

    public void reset() {
        this.interrupted = false;
    }
}
