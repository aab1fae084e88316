package com.ixdaro.tech.concurrency.internal.impl;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import lombok.NonNull;

/**
 * Implementation of a {@link Future} whose value or exception is set only once.
 * <p>
 * Waiting threads are blocked on the monitor of this object and notified when the value is set.
 *
 * @param <T> The type of Future result.
 */
public class FutureValue<T> implements Future<T> {

    /**
     * Marker objects compared by identity, so a result equal to them by value cannot be confused
     * with them.
     */
    private static final Object NOT_DELIVERED = new Object() {
        @Override
        public String toString() {
            return "pending";
        }
    };

    private static final Object SIGNAL = new Object() {
        @Override
        public String toString() {
            return "pending & waiting";
        }
    };

    /**
     * The result, which can be:<ul>
     * <li>on successful execution: the actual result</li>
     * <li>on unsuccessful execution: the Throwable instance</li>
     * <li>not delivered yet, with threads waiting for it: {@link FutureValue#SIGNAL}</li>
     * <li>not delivered yet: {@link FutureValue#NOT_DELIVERED}</li>
     * </ul>
     */
    private volatile Object value;
    private static final VarHandle VALUE_HANDLE;

    static {
        try {
            final MethodHandles.Lookup l = MethodHandles.lookup();
            VALUE_HANDLE = l.findVarHandle(
                    FutureValue.class, "value", Object.class);
        } catch (final ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Constructor.
     */
    public FutureValue() {
        this.value = NOT_DELIVERED;
    }

    /**
     * Constructor.
     *
     * @param value The task result.
     */
    public FutureValue(T value) {
        this.value = value;
    }

    /**
     * Constructor.
     *
     * @param throwable The {@link Throwable} that occurred during the task.
     */
    public FutureValue(Throwable throwable) {
        // A Throwable passed here is stored as an exceptional result, not as a value.
        this.value = throwable;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancellation is just an exceptional result; a running task is never interrupted and
        // mayInterruptIfRunning is ignored.
        return setException(new CancellationException());
    }

    @Override
    public boolean isCancelled() {
        final Object c = this.value;
        return c != NOT_DELIVERED && c != SIGNAL && c instanceof CancellationException;
    }

    @Override
    public boolean isDone() {
        final Object c = this.value;
        return c != NOT_DELIVERED && c != SIGNAL;
    }

    public boolean hasException() {
        final Object c = this.value;
        return c != SIGNAL && c != NOT_DELIVERED && c instanceof Throwable;
    }

    /**
     * Internal method that gets the value that as been set, translating it to either a return type or a thrown
     * exception, if any.
     *
     * @param result The result value hold by the {@link FutureValue}
     * @return The typed result
     * @throws ExecutionException If the value is a checked {@link Throwable}.
     * @see #get()
     * @see #get(long, TimeUnit)
     */
    @SuppressWarnings({"ThrowableResultOfMethodCallIgnored", "unchecked"})
    private T getValue(Object result) throws ExecutionException {
        if (result == NOT_DELIVERED || result == SIGNAL) {
            throw new IllegalStateException("Cannot call getValue() before setValue().");
        } else if (result == null) {
            // A null result is a valid delivered value, distinct from the pending markers.
            return null;
        } else if (result instanceof Throwable) {
            if (result instanceof RuntimeException) {
                // Unchecked exceptions are rethrown as-is, so get can throw them, including
                // CancellationException after cancel.
                throw (RuntimeException) result;
            } else {
                throw new ExecutionException((Throwable) result);
            }
        } else {
            return (T) result;
        }
    }

    @Override
    public T get() throws InterruptedException, ExecutionException {
        Object current = this.value;
        if (current == NOT_DELIVERED) {
            // Announcing a waiter before blocking makes the setter take the notifying path; a
            // failed CAS means the value, or SIGNAL, was set meanwhile.
            if (casValue(this, NOT_DELIVERED, SIGNAL)) {
                current = SIGNAL;
            } else { // read the current state of the future
                current = this.value;
            }
        }
        if (current == SIGNAL) {
            // The loop re-reads under the monitor to handle spurious wakeups and a notify that
            // came before wait.
            synchronized (this) {
                while ((current = this.value) == SIGNAL) {
                    this.wait();
                }
            }
        }
        return getValue(current);
    }

    /**
     * Same as {@link FutureValue#get()}, except that interruptions are ignored while waiting and the interrupt status
     * is restored before returning.
     *
     * @return The task result.
     * @throws ExecutionException if the value is a checked {@link Throwable}.
     * @see FutureValue#get()
     */
    public T getUninterruptibly() throws ExecutionException {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    // Retries after each interrupt so the wait continues; the flag is restored
                    // once a result is available.
                    return get();
                } catch (final InterruptedException e) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    @SuppressWarnings("lgtm[java/missing-disabled-timeout]")
    public T get(long timeout, @NonNull TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        Object current = this.value;
        if (current == NOT_DELIVERED) {
            if (casValue(this, NOT_DELIVERED, SIGNAL)) {
                current = SIGNAL;
            } else { // read the current state of the future
                current = this.value;
            }
        }
        if (current == SIGNAL) {
            final long start = System.nanoTime();
            final long timeoutInNanos = unit.toNanos(timeout);
            synchronized (this) {
                while ((current = this.value) == SIGNAL) {
                    // Elapsed time is measured against one start, so repeated wakeups do not
                    // extend the total wait.
                    long remaining = timeoutInNanos - (System.nanoTime() - start);
                    if (remaining <= 0) {
                        throw new TimeoutException();
                    }
                    // Rounds the remaining nanoseconds up to whole milliseconds and at least 1,
                    // since wait(0) would block forever; e.g. 1500000 ns gives 2 ms.
                    this.wait(TimeUnit.MILLISECONDS.convert(remaining - 1L, TimeUnit.NANOSECONDS) + 1L);
                }
            }
        }
        return getValue(current);
    }

    /**
     * Internal generic method that updates the value of this future.
     *
     * @param val the value to set
     */
    @SuppressWarnings("squid:S1142") // MULTIPLE RETURN STATEMENTS
    private boolean trySetValueRef(Object val) {
        Object c = this.value;
        if (c != NOT_DELIVERED && c != SIGNAL) {
            return false;
        } else if (!casValue(this, c, val)) {
            return false;
        } else {
            // Notifying under the monitor after the CAS cannot be missed, because waiters re-check
            // the value inside the same monitor.
            if (c == SIGNAL) { // someone is waiting
                synchronized (this) {
                    this.notifyAll();
                }
            }
        }
        return true;
    }

    /**
     * Sets the value of this future and wakes up the waiting threads.
     *
     * @param val The new value to set.
     * @throws IllegalStateException if a value or an exception has already been set.
     */
    public void setValue(T val) {
        // Retries when a CAS loses to a thread turning NOT_DELIVERED into SIGNAL; a real second
        // set throws.
        do {
            Object c = this.value;
            if (c != NOT_DELIVERED && c != SIGNAL) {
                throw new IllegalStateException("The future value can only bet set once.");
            }
        } while (!trySetValueRef(val));
    }

    /**
     * Sets the <code>throwable</code> as result only if no value or exception has been set before.
     *
     * @param throwable the throwable that was thrown during task result processing.
     * @return <code>true</code> if the exception was correctly set.
     */
    public boolean setException(Throwable throwable) {
        // Same retry as setValue, but a value already set makes this return false instead of
        // throwing.
        do {
            Object c = this.value;
            if (c != NOT_DELIVERED && c != SIGNAL) {
                return false;
            }
        } while (!trySetValueRef(throwable));
        return true;
    }

    private static boolean casValue(FutureValue<?> futureValue, Object expected, Object updated) {
        return VALUE_HANDLE.compareAndSet(futureValue, expected, updated);
    }
}
