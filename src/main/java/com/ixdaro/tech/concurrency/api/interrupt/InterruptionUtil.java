package com.ixdaro.tech.concurrency.api.interrupt;

import com.ixdaro.tech.concurrency.internal.interrupt.InterruptedTaskException;
import com.ixdaro.tech.concurrency.internal.interrupt.InterruptionChecker;

/**
 * Utility class for the interruption of a running task.
 *
 */
public final class InterruptionUtil {

    /** Constructor. */
    private InterruptionUtil() {
        // empty
    }

    /** Tool to interrupt a running task. */
    private static IInterruptionChecker checker = new InterruptionChecker();

    /**
     * Changes the interruption checker.
     *
     * @param newChecker the new checker.
     * @return the old checker.
     */
    public static IInterruptionChecker setChecker(final IInterruptionChecker newChecker) {
        // The swap is not synchronized and the field is not volatile, so other threads may keep
        // seeing the previous checker for a while.
        final IInterruptionChecker previous = checker;
        checker = newChecker;
        return previous;
    }

    /**
     * Checks whether or not the current task should be interrupted.
     *
     * @throws InterruptedTaskException when the task must be stopped.
     */
    public static void checkInterruption() throws InterruptedTaskException {
        // Every static check goes through the checker installed last, which lets setChecker
        // replace the behaviour process-wide.
        checker.checkInterruption();
    }

    /**
     * Checks whether or not the current task should be interrupted.
     *
     * @param message message about the cause of the interruption.
     * @throws InterruptedTaskException when the task must be stopped.
     */
    public static void checkInterruption(final String message) throws InterruptedTaskException {
        checker.checkInterruption(message);
    }

}
