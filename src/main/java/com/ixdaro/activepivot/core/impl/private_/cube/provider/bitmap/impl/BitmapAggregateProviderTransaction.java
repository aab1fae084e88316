/*
 * Commits and rolls back bitmap aggregate provider transactions, then appends the points created
 * since the transaction began to the base's bitmap index. The range starts at the point index size
 * recorded when the transaction opened and ends at the size after the parent commit or rollback.
 * It also supplies bitmap-specific procedures for expanding locations.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.BitmapAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.internal.cube.provider.bitmap.impl.BitmapExpandLocationProcedure;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.StandardScopeLocation;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.bitmap.IWritableBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.List;

public class BitmapAggregateProviderTransaction extends AIndexedAggregateProviderTransaction<IWritableBitmapIndex> {

  public BitmapAggregateProviderTransaction(BitmapAggregateProviderBase base) {
    super(base);
  }

  @Override
  public void commit(IEpoch epoch) {
    // The parent commit runs first so the point index has its final size before the new points are
    // indexed.
    super.commit(epoch);

    // appending the points added during this transaction to the bitmap index
    ((BitmapAggregateProviderBase) base).appendPointsToBitmapIndex(initialPointIndexSize, base.pointIndex.size());
  }

  @Override
  public void rollback() {
    // After a rollback, the points that remain in the point index between the initial size and the
    // current size are appended exactly as on commit.
    super.rollback();

    ((BitmapAggregateProviderBase) base).appendPointsToBitmapIndex(initialPointIndexSize, base.pointIndex.size());
  }

  @Override
  protected AIndexedExpandLocationProcedure<IWritableBitmapIndex> createProcedure(StandardScopeLocation scopeLoc, List<ILevelInfo> levelsToExpand, List<? extends IHierarchy> hierarchies, IInternalHierarchicalMapping mapping, int maxSize) {
    return new BitmapExpandLocationProcedure(scopeLoc, levelsToExpand, hierarchies, mapping, maxSize);
  }
}
