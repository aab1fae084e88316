package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.ITree;

/**
 * Strategy interface for walking a {@link ITree}.
 *
 * @see ITree
 * @see com.ixdaro.tech.core.internal.graph.IDirectedGraph
 */
public interface ITreeWalker<K, V, E, C> {

    /**
     * The walking order is chosen by each implementation.
     */
    void walk(final ITree<K, V, E> tree, final ITreeVisitor<K, C> visitor);

}
