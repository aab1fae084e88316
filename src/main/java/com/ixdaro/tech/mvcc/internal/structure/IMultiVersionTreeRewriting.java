package com.ixdaro.tech.mvcc.internal.structure;

import java.util.function.BiConsumer;

/**
 * Extends {@link IMultiVersionTree} with {@link #spawnMultiVersionTree(BiConsumer)}.
 *
 * @param <T> Type of the {@link IVersionTreeRewriting version trees} referenced by this tree, <i>i.e.</i>, that are elements
 *            of the returned table of the underlying base main version (see {@link IMultiVersionTree#getBase()}).
 *            Note that <T> is not constrained to extend {@link IVersionTreeRewriting} for the rewriting algorithm to work.
 * @see IMultiVersionTree
 */
public interface IMultiVersionTreeRewriting<T> {

	/**
	 * Spawns a new {@link IMultiVersionTree}, with identical branches as this one.
	 * Each returned elements <T> must be known by the given {@link IVersionRewriteContext} for the rewriting algorithm to work.
	 * Implementations must take care of recording them in this context.
	 *
	 * @param versionInitializer a method that, given the rewritten table base for the given epoch (<i>true</i> parameter)
	 *                           and its element <T> (<i>false</i> parameter), returns a new version rewritable by
	 *                           the context (see {@link IVersionTreeRewriting#rewrite(IEpoch, IVersionRewriteContext)},
	 *                           {@link IVersionTreeRewriting.IVersionRewriteContext}).
	 *                           Implementations must ensure that this method
	 *                           is called on all the elements <T> for any given epoch <i>e</i> before
	 *                           registering non-null result with the {@link IVersionRewriteContext}.
	 *                           Calling this method only on some of the elements <T> at a given epoch <i>e</i>
	 *                           produces no well-defined result.
	 * @return The new multi-version tree instance.
	 */
	T spawnMultiVersionTree(BiConsumer<Object, Object> versionInitializer);
}
