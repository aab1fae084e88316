/*
 * Writes contribution updates into the aggregate store. mapContributions maps each contributed
 * point to its point index position and packs that position with the contribution's index.
 * unsafeAssignTargetRowsAndCount then picks a store row for each point, copying rows from before
 * the transaction before changing them, and updates the count. contributeToColumn applies the same
 * three cases to each measure column. removeWhere and truncate are rejected with an exception.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.provider.bitmap.impl;

import com.ixdaro.activepivot.core.intf.internal.bitmap.IBitmapIndex;
import com.ixdaro.activepivot.core.intf.internal.contribution.AggregateRemoveWhereHolder;
import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.index.Bits;
import com.ixdaro.tech.dictionaries.internal.IPointList;
import com.ixdaro.tech.dictionaries.internal.impl.ColumnarIntegerArrayDictionary;
import com.ixdaro.tech.mvcc.internal.array.IIntegerArrayTransaction;

/**
 * Aggregate store collector for contribution updates on
 * {@link BitmapAggregateProvider} or {@link BitmapSelectionAggregateProvider}.
 *
 * @param <IndexT> the actual type of index
 */
public class BitmapContributionAggregateCollector<IndexT extends IBitmapIndex> extends ABitmapAggregateCollector<IndexT> {

  /**
   * @param transaction the associated transaction
   */
  public BitmapContributionAggregateCollector(AIndexedAggregateProviderTransaction<IndexT> transaction) {
    super(transaction);
  }

  @Override
  protected long[] mapContributions(IPointList contributedPoints, int numContributions) {
    // Point index lookups are serialised on the transaction; the coordinate buffer is sized to the
    // point length and reused for every contribution.
    synchronized (transaction) {
      final ColumnarIntegerArrayDictionary parentPointIndex = transaction.getBase().pointIndex;

      final long[] mapping = new long[numContributions];

      // Iteration + map
      final int[] buffer = new int[parentPointIndex.getPointLength()];
      for (int c = 0; c < numContributions; ++c) {
        contributedPoints.transferCoordinates(c, buffer);
        // The point position and contribution index share one long, which
        // unsafeAssignTargetRowsAndCount splits apart again.
        mapping[c] = Bits.pack(parentPointIndex.map(buffer), c);
      }

      return mapping;
    }
  }

  @Override
  protected long[] unsafeAssignTargetRowsAndCount(long[] pointToContributionMapping, IAggregationBinding countBinding, IAggregationBinding selfCountBinding) {
    final AIndexedAggregateProviderTransaction<IndexT> transaction = this.transaction;
    final IIntegerArrayTransaction pointToAggregateMapping = transaction.pointToAggregateMappingTransaction;
    final AIndexedAggregateProviderBase<IndexT> base = transaction.getBase();

    final int numContributions = pointToContributionMapping.length;
    final long[] mappings = new long[numContributions];

    // Rows below initialStoreSize existed before this transaction; rows from storeSize upward are
    // handed out here in order.
    final int aggBaseSize = transaction.initialStoreSize;
    int nextNewRow = transaction.storeSize;
    for (int c = 0; c < numContributions; ++c) {
      final long m = pointToContributionMapping[c];
      final int pointPos = Bits.unpack1(m);
      final int contribPos = Bits.unpack2(m);

      // Points are marked as impacted, unless this update is the result of a removeAll operation.
      if (!transaction.isRemoveAll()) {
        // Skipped during a removeAll, so those updates do not mark points as impacted.
        addImpactedPoint(pointPos);
      }

      // Existing row ?
      final int previousRow = pointToAggregateMapping.getValue(pointPos);

      // Assigning a row in the aggregate store for the contribution
      final int row;
      // Integer.MAX_VALUE means the point has no row yet, so it gets a fresh row and the
      // contribution's count is copied in.
      if (previousRow == Integer.MAX_VALUE) {
        row = nextNewRow++;
        pointToAggregateMapping.set(pointPos, row);
        base.ensureCapacity(row + 1);

        // Impacted point was not previously in aggregate.
        countBinding.copy(contribPos, row);
      } else if (previousRow < aggBaseSize) {
        // A row older than the transaction is never written: a new row gets a copy of its count
        // before the contribution is added. With aggBaseSize 10, previousRow 4 moves to a new row,
        // whereas previousRow 11 is reused as is.
        row = nextNewRow++;
        pointToAggregateMapping.set(pointPos, row);
        base.ensureCapacity(row + 1);

        // Impacted point was previously in aggregate but was not modified in this transaction yet.
        selfCountBinding.copy(previousRow, row);
        countBinding.aggregate(contribPos, row);
      } else {
        row = previousRow;
        countBinding.aggregate(contribPos, row);
      }
      // The previous and chosen rows are packed together so column updates can repeat the same
      // case for each point.
      mappings[c] = Bits.pack(previousRow, row);
    }

    // Records how far new rows reached, so later batches in the transaction continue from there.
    transaction.updateStoreSize(nextNewRow);

    return mappings;
  }

  @Override
  protected void contributeToColumn(final int baseSize,
                                    final int rowInAggregateProviderPointIndex,
                                    final int rowInContributedValues,
                                    final int previousRowInAggregateProvider,
                                    final int newRowInAggregateProvider,
                                    final IAggregationBinding columnBinding,
                                    final IAggregationBinding selfColumnBinding) {
    // Column writes are done while the fence is held, and the finally block releases it even if a
    // binding throws.
    final Object fence = acquireFence();
    try {
      // The same three cases as in row assignment: no previous row means copy, a row from before
      // the transaction means copy then aggregate, and a row made in this transaction means
      // aggregate only.
      if (previousRowInAggregateProvider == Integer.MAX_VALUE) {
        columnBinding.copy(rowInContributedValues, newRowInAggregateProvider);
      } else if (previousRowInAggregateProvider < baseSize) {
        selfColumnBinding.copy(previousRowInAggregateProvider, newRowInAggregateProvider);
        columnBinding.aggregate(rowInContributedValues, newRowInAggregateProvider);
      } else {
        columnBinding.aggregate(rowInContributedValues, newRowInAggregateProvider);
      }
    } finally {
      releaseFence(fence);
    }
  }

  @Override
  public void removeWhere(final AggregateRemoveWhereHolder holder) {
    throw new IxdaRoRuntimeException("Remove where is not supported by contribution aggregate collector");
  }

  @Override
  public void truncate() {
    throw new IxdaRoRuntimeException("Truncate is not supported by contribution aggregate collector");
  }
}
