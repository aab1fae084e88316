package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.tech.chunks.api.table.IColumnarTable;

/**
 * Interface for classes holding a fact contribution.
 *
 * @see com.ixdaro.tech.chunks.api.table.IColumnarTable
 */
public interface IFactContributionHolder extends IContributionHolder<IColumnarTable> {

}
