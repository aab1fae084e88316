package com.ixdaro.tech.concurrency.internal.impl;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import lombok.Generated;

/**
 * A lightweight thread-safe stack implementation using Treiber's algorithm.
 * <p>
 * Each node keeps track of its count (O(1) {@link #size()}).
 *
 * @see <a href="https://en.wikipedia.org/wiki/Treiber_stack">Treiber Stack</a>
 */
public final class ConcurrentStack<T extends ConcurrentStack.ANode<T>> {

    @SuppressWarnings("unchecked")
    private volatile T head;
    private static final VarHandle HEAD_HANDLE;

    /**
     * {@code VarHandle} used to compare-and-set the head of the stack.
     */
    static {
        try {
            MethodHandles.Lookup l = MethodHandles.lookup();
            HEAD_HANDLE = l.findVarHandle(ConcurrentStack.class, "head", ConcurrentStack.ANode.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Base class of the stack nodes.
     *
     * @param <T> type of the nodes element.
     */
    public static class ANode<T> {
        private int count;
        private T next;

        void init(T next, int count) {
            this.count = count;
            this.next = next;
        }

        @Generated int getCount() {
            return count;
        }

        @Generated T getNext() {
            return next;
        }
    }

    public ConcurrentStack() { }

    /**
     * Returns the first  item in the stack without removing it.
     *
     * @return the top item in the stack, or {@code null} if the stack is empty
     */
    public T peek() {
        return head;
    }

    /**
     * Pushes an item onto the stack.
     *
     * @param elem the item to be pushed
     * @return the insertion position in the stack (an index, not memory) . Starts at 1 for the first returned element.
     */
    public int push(T elem) {
        T h;
        do {
            h = head;
            elem.init(h, h != null ? h.getCount() + 1 : 1); // 1-based index
        } while (!casHead(this, h, elem));
        return elem.getCount();
    }

    /**
     * Pops an item off the stack.
     *
     * @return the most recently pushed item, or {@code null} if the stack is empty
     */
    public T pop() {
        T h;
        while ((h = head) != null) { // skip if already null
            if (casHead(this, h, h.getNext())) {
                break; // exit loop if had been replaced.
            } // retry
        }
        if (h != null) {
            h.init(null, 0); // detach the popped node
            return h;
        } else {
            return null;
        }
    }

    /**
     * Tells if the stack is empty.
     *
     * @return {@code true} if the stack is empty, {@code false} otherwise
     */
    public boolean isEmpty() {
        return head == null;
    }

    /**
     * Gives the size of the stack.
     * <p>
     * Even more useful as this is an {@code O(1)} operation
     *
     * @return the current size of the stack, as a non-negative integer.
     */
    public int size() {
        T h = head;
        return h == null ? 0 : h.getCount();
    }

    private static <T extends ANode<T>> boolean casHead(
            ConcurrentStack<T> stack, T expected, T updated) {
        return HEAD_HANDLE.compareAndSet(stack, expected, updated);
    }
}
