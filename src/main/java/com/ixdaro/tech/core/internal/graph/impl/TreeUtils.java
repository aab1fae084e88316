package com.ixdaro.tech.core.internal.graph.impl;

import com.ixdaro.tech.core.internal.graph.ITree;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Utils for tree operations.
 */
public final class TreeUtils {

	private TreeUtils() {

	}

	/**
	 * Breadth-first walk.
	 *
	 * @param tree    tree
	 * @param visitor visitor
	 * @param <K>     type of node keys
	 * @param <V>     type of node contents
	 * @param <E>     type of edges
	 * @param <C>     type of context
	 */
	public static <K, V, E, C> void walkBfs(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
		new BfsTreeWalker<K, V, E, C>().walk(tree, visitor);
	}

	/**
	 * Reverse breadth-first walk.
	 *
	 * @param tree    tree
	 * @param visitor visitor
	 * @param <K>     type of node keys
	 * @param <V>     type of node contents
	 * @param <E>     type of edges
	 * @param <C>     type of context
	 */
	public static <K, V, E, C> void walkReverseBfs(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
		new ReverseBfsTreeWalker<K, V, E, C>().walk(tree, visitor);
	}

	/**
	 * NLR: Parent, left, right.
	 *
	 * @param tree    tree
	 * @param visitor visitor
	 * @param <K>     type of node keys
	 * @param <V>     type of node contents
	 * @param <E>     type of edges
	 * @param <C>     type of context
	 */
	public static <K, V, E, C> void walkDfs(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
		new DfsTreeWalker<K, V, E, C>().walk(tree, visitor);
	}

	/**
	 * LRN: Left, right, parent.
	 *
	 * @param tree    tree
	 * @param visitor visitor
	 * @param <K>     type of node keys
	 * @param <V>     type of node contents
	 * @param <E>     type of edges
	 * @param <C>     type of context
	 */
	public static <K, V, E, C> void walkPostorderDfs(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {
		new PostorderDfsTreeWalker<K, V, E, C>().walk(tree, visitor);
	}

	/**
	 * Visits a tree starting from the leaves.
	 * <p>
	 * This works like a simultaneous BFS (breadth-first search, parents first) from all leaves, and only marks a parent as visited when all its children have already been.
	 * That is, a BFS from all the leaves reversed, taking into account unbalance in depth (branches can have different depths).
	 *
	 * @param tree    tree to visit
	 * @param visitor visitor callback
	 * @param <K>     type of node keys
	 * @param <V>     type of node contents
	 * @param <E>     type of edges
	 * @param <C>     type of context
	 */
	public static <K, V, E, C> void walkFromLeaves(ITree<K, V, E> tree, ITreeVisitor<K, C> visitor) {

		final C context = visitor.createContext(tree);

		// Starts from every leaf at once; leaves are found by a full depth-first walk first.
		final Deque<K> toVisit = new ArrayDeque<>(getLeaves(tree));
		final Set<K> alreadyVisited = new HashSet<>();

		final Map<K, AtomicInteger> countVisitByChildren = new HashMap<>();
		while (true) {
			final K n = toVisit.poll();
			if (n == null) {
				break;
			}

			// A false return from the visitor stops the whole walk.
			if (!visitor.visit(n, context)) {
				break;
			}

			final K parent = tree.getParent(n);
			// The root's parent is null and is counted too but never queued because of the null
			// check.
			final int count =
					countVisitByChildren
							.computeIfAbsent(parent, k -> new AtomicInteger(0))
							.incrementAndGet();
			// A parent is queued only once all its children were visited, so deeper branches hold
			// their parent back.
			if (parent != null && count == tree.getChildren(parent).size()) {
				// we have covered all the children of parent
				if (alreadyVisited.add(parent)) {
					// and parent is not already added
					toVisit.offer(parent);
				}
			}

		}

	}

	private static <K, V, E> List<K> getLeaves(ITree<K, V, E> tree) {
		final List<K> leaves = new ArrayList<>();
		TreeUtils.walkDfs(tree, new ITreeVisitor<K, Void>() {
			@Override
			public boolean visit(K node, Void context) {
				final Collection<K> children = tree.getChildren(node);
				// A null or empty child collection both mark a leaf.
				if (children == null || children.isEmpty()) {
					leaves.add(node);
				}
				return true;
			}

			@Override
			public Void createContext(Object... args) {
				return null;
			}
		});
		return leaves;
	}

}
