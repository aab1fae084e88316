package com.ixdaro.tech.core.internal.graph.impl;

/**
 * Implementations return false from visit to stop descending below that node.
 */
public interface ITreeVisitor<K,C> {

    /**
     * Visits a node (and all its leaves) to do operations (call a method, add a property, etc.).
     *
     * @param node node to visit
     * @param context context of the visit
     * @return true if we want to continue the visit recursively, false otherwise
     */
    boolean visit(K node, C context);

    /**
     * Replaces the call to the Context's constructor.
     *
     * @param args arguments to create the context
     * @return the context
     */
     C createContext(Object... args);
}
