/*
 * Immutable holder for a query that is planned once and executed later. The constructor stores the
 * physical plan, the schema, the parsed statement, per-cube context snapshots, output field
 * descriptions, a metadata provider and an optional pinned pivot version, and each accessor
 * returns its value unchanged. The class is non-sealed, so the Power BI variant can copy these
 * values from a base instance and add its own state.
 */
package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeSchema;

import java.util.List;
import java.util.Map;

import org.apache.calcite.adapter.enumerable.EnumerableRel;
import org.apache.calcite.rel.metadata.RelMetadataProvider;
import org.apache.calcite.sql.SqlNode;
import org.jspecify.annotations.Nullable;

/**
 * Prepared SQL query holding its physical plan and the state captured at preparation time.
 */
public non-sealed class BasicPreparedSql implements IPreparedSql {
    // Calcite enumerable plan produced at preparation time and kept for later executions.
    private final EnumerableRel physicalPlan;
    private final SqlBridgeSchema schema;
    private final SqlNode parsedQuery;
    // Snapshots keyed by cube name. The map is stored as passed, without a copy.
    private final Map<String, IContextSnapshot> contextSnapshots;
    private final List<FieldDescription> fieldDescriptions;
    // Metadata provider captured at preparation time, together with the plan it was used for.
    private final RelMetadataProvider metadataProviderSnapshot;
    // Null when no pivot version was pinned for the query.
    private final @Nullable IActivePivotVersion pinnedPivotVersion;

    public BasicPreparedSql(
            EnumerableRel physicalPlan,
            SqlBridgeSchema schema,
            SqlNode parsedQuery,
            Map<String, IContextSnapshot> contextSnapshots,
            List<FieldDescription> fieldDescriptions,
            RelMetadataProvider metadataProviderSnapshot,
            @Nullable IActivePivotVersion pinnedPivotVersion) {
        this.physicalPlan = physicalPlan;
        this.schema = schema;
        this.parsedQuery = parsedQuery;
        this.contextSnapshots = contextSnapshots;
        this.fieldDescriptions = fieldDescriptions;
        this.metadataProviderSnapshot = metadataProviderSnapshot;
        this.pinnedPivotVersion = pinnedPivotVersion;
    }

    public EnumerableRel physicalPlan() {
        return physicalPlan;
    }

    public SqlBridgeSchema schema() {
        return schema;
    }

    public SqlNode parsedQuery() {
        return parsedQuery;
    }

    public Map<String, IContextSnapshot> contextSnapshots() {
        return contextSnapshots;
    }

    public List<FieldDescription> fieldDescriptions() {
        return fieldDescriptions;
    }

    public RelMetadataProvider metadataProviderSnapshot() {
        return metadataProviderSnapshot;
    }

    public @Nullable IActivePivotVersion pinnedPivotVersion() {
        return pinnedPivotVersion;
    }
}
