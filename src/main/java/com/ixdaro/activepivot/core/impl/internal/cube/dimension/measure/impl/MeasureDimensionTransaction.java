/*
 * Transaction of a measure dimension that holds no changes of its own and forwards everything to
 * the hierarchy of its base. Emptiness, commit and rollback are all answered by that hierarchy.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.dimension.measure.impl;

import com.ixdaro.tech.mvcc.api.IEpoch;
import com.ixdaro.tech.mvcc.internal.ITransaction;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Transaction of a measure dimension.
 *
 */
@RequiredArgsConstructor(access = lombok.AccessLevel.PACKAGE)
@Getter(lombok.AccessLevel.PACKAGE)
public final class MeasureDimensionTransaction implements ITransaction {

    private final MeasureDimensionBase base;

    @Override
    public boolean isEmpty() {
        // Empty exactly when the hierarchy's current transaction is empty by the
        // ITransaction.isEmpty check.
        return ITransaction.isEmpty(this.base.getHierarchy().getTransaction());
    }

    @Override
    public void prepareCommit(final IEpoch epoch) {
        // The hierarchy is committed during the prepare phase, so by the time commit runs its work
        // is already done.
        base.getHierarchy().commit(epoch);
    }

    @Override
    public void commit(final IEpoch epoch) {
        // Nothing to do
    }

    @Override
    public void rollback() {
        // Discards the hierarchy's pending changes; the dimension has none of its own.
        base.getHierarchy().rollback();
    }

}
