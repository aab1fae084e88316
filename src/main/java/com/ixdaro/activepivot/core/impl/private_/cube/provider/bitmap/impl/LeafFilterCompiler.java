package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.private_.bitmap.impl.LeafBitmapMatcher;
import com.ixdaro.tech.bitmap.internal.IBitmap;
import com.ixdaro.tech.bitmap.internal.impl.ChunkedBitmap;

/**
 * Compiler whose purpose is to compile a dictionarized filter on {@link LeafBitmapMatcher}
 * into an actual bitmap.
 *
 * @see ICachingBitmapSupplier
 */
public class LeafFilterCompiler extends AIndexedFilterCompiler<LeafBitmapMatcher> {

	/**
	 * False bitmap for the provider
	 */
	public static final IBitmap FALSE_BITMAP = new ChunkedBitmap(1);

	/**
	 * True bitmap for the provider
	 */
	public static final IBitmap TRUE_BITMAP = null;

	/**
	 * Supplier always producing true bitmap
	 */
	public static final ICachingBitmapSupplier<LeafBitmapMatcher> ALWAYS_TRUE = bitmapMatcher -> TRUE_BITMAP;
	/**
	 * Supplier always producing false bitmap
	 */
	public static final ICachingBitmapSupplier<LeafBitmapMatcher> ALWAYS_FALSE = bitmapMatcher -> FALSE_BITMAP;

	/**
	 * Returns the shared constant, so every false result of a leaf filter is the same bitmap
	 * instance.
	 */
	@Override
	protected IBitmap falseBitmap() {
		return LeafFilterCompiler.FALSE_BITMAP;
	}

	@Override
	protected IBitmap trueBitmap() {
		// Returns null, which stands for the true bitmap of this provider, so that no bitmap has
		// to be built for an unrestricted filter.
		return LeafFilterCompiler.TRUE_BITMAP;
	}

	@Override
	public ICachingBitmapSupplier<LeafBitmapMatcher> alwaysFalse() {
		return LeafFilterCompiler.ALWAYS_FALSE;
	}

	@Override
	public ICachingBitmapSupplier<LeafBitmapMatcher> alwaysTrue() {
		// Returns the shared supplier, which ignores the matcher and always gives the null true
		// bitmap.
		return LeafFilterCompiler.ALWAYS_TRUE;
	}
}
