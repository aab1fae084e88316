package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.BitmapAggregateProviderBase;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IWritableBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotMultiVersionRewriteContext;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bitmap-specific version of {@link AMultiVersionIndexedAggregateProvider}.
 *
 */
public class MultiVersionBitmapAggregateProvider extends AMultiVersionIndexedAggregateProvider<IWritableBitmapIndex> {

	/**
	 * Creates a {@link MultiVersionBitmapAggregateProvider} based on the given
	 * base.
	 */
	public MultiVersionBitmapAggregateProvider(final BitmapAggregateProviderBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	@Override
	protected BitmapAggregateProviderTransaction createNewTransaction() {
		// The cast requires that this provider was built on a BitmapAggregateProviderBase.
		return new BitmapAggregateProviderTransaction((BitmapAggregateProviderBase) this.base);
	}

	/**
	 * @return the list of properties exposed by this provider
	 */
	@Override
	public List<IProperty> getAvailableAttributes() {
		// The list from the parent class is copied before it is extended, so it is never changed
		// in place.
		final List<IProperty> props = new ArrayList<>(super.getAvailableAttributes());
		props.addAll(Arrays.asList(
				new Property("Size of Bitmap Index (MB)", "bitmapIndexSize"),
				new Property("Size of Bitmap Index (data only, MB)", "bitmapIndexDataSize")
		));
		return props;
	}

	/**
	 * Access to the bitmap index to extract the size.
	 *
	 * @return the bitmap index of the current base
	 */
	public IWritableBitmapIndex getBitmapIndex() {
		// The cast requires that the bitmap provider's matcher is a writable bitmap index.
		return (IWritableBitmapIndex) ((AIndexedAggregateProviderBase<?>) this.base).bitmapMatcher;
	}

	/**
	 * @return the size of the {@link IWritableBitmapIndex} in megabytes
	 */
	public long getBitmapIndexSize() {
		// Integer division by 1048576 (one MiB) rounds down, so an index smaller than one megabyte
		// reports 0.
		return getBitmapIndex().sizeInBytes() / MB;
	}

	/**
	 * @return the size of the data of the {@link IWritableBitmapIndex} in megabytes
	 */
	public long getBitmapIndexDataSize() {
		return getBitmapIndex().dataSizeInBytes() / MB;
	}

	@Override
	public void rewriteMultiVersion(IPivotMultiVersionRewriteContext context) {
		// The base is rewritten before the latest version, so the version rewrite can resolve its
		// base to the rewritten one.
		this.base = context.rewriteBase((AIndexedAggregateProviderBase) this.base);
		this.latest = context.getRewrittenVersion((IndexedAggregateProviderVersion) this.latest);
	}
	
}
