package com.ixdaro.activepivot.sql.internal;

import java.util.Set;

import lombok.Getter;
import lombok.experimental.Accessors;

/**
 * Power BI-specific {@link BasicPreparedSql} that carries the set of DISTINCTCOUNT
 * measure indices that must be scaled by 10^decimalPrecision at execution time.
 */
@Accessors(fluent = true)
@Getter
final class PowerBiPreparedSql extends BasicPreparedSql {
    /**
     * These are the result column indices whose values are multiplied by the scale factor; the set
     * is empty when scaling is off.
     */
    private final Set<Integer> scaledIndices;

    PowerBiPreparedSql(final BasicPreparedSql base, final Set<Integer> scaledIndices) {
        // All state is copied from the base, so this instance behaves like it apart from the added
        // indices.
        super(
            base.physicalPlan(),
            base.schema(),
            base.parsedQuery(),
            base.contextSnapshots(),
            base.fieldDescriptions(),
            base.metadataProviderSnapshot(),
            base.pinnedPivotVersion());
        this.scaledIndices = scaledIndices;
    }
}
