package com.ixdaro.tech.concurrency.api.interrupt;

import java.util.concurrent.CancellationException;

/**
 * An interruption source for any task.
 * It allows to abort cleanly the cancellable tasks.
 */
public interface IInterruptor {

    /**
     * Interrupt the source (mark as cancelled).
     * @return True if the source was correctly interrupted.
     */
    boolean interrupt();

    /**
     * @return True if the source has been interrupted.
     */
    boolean isInterrupted();

    /**
     * Check if the source has been interrupted. If yes, a {@link CancellationException} is thrown.
     */
    void checkInterruption() throws CancellationException;

    /**
     * Register a callback to run when the interrupt method is called.
     */
    void registerCallbackOnInterruption(final Runnable callback);
}
