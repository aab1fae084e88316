package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.jspecify.annotations.Nullable;

/**
 * "Per-query context"
 * providing an abstraction of the SQL context.
 */
@FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
@Accessors(fluent = false)
@Getter
public final class QueryContext {

    /**
     * Keyed by pivot name; looked up when visibilities are computed.
     */
    Map<String, IContextSnapshot> contextSnapshots;
    boolean selectStar;

    /**
     * Pinned pivot version for current query,
     * or {@code null} if there is none.
     */
    @Nullable
    IActivePivotVersion pinnedPivotVersion;

    /** Lifecycle: scoped to the {@link QueryContext} itself. */
    Map<String, Map<HierarchyIdentifier, Boolean>> visibilitiesCache = new HashMap<>();

    /**
     * Constructor from a given snapshot map with a {@code selectStar} flag.
     *
     * @param contextSnapshots
     *            Map of context snapshots keyed by pivot name.
     */
    public QueryContext(Map<String, IContextSnapshot> contextSnapshots, boolean selectStar) {
        // Leaves the pinned pivot version null, meaning no version is pinned.
        this(contextSnapshots, selectStar, null);
    }

    /**
     * Constructor from a given snapshot map with a {@code selectStar} flag and a {@code pinnedPivotVersion}.
     *
     * @param contextSnapshots
     *            Map of context snapshots keyed by pivot name.
     * @param selectStar
     *            Whether the query is a {@code SELECT *} statement.
     * @param pinnedPivotVersion
     *            Nullable pinned pivot version for the query.
     */
    public QueryContext(
            Map<String, IContextSnapshot> contextSnapshots,
            boolean selectStar,
            @Nullable IActivePivotVersion pinnedPivotVersion) {
        this.contextSnapshots = contextSnapshots;
        this.selectStar = selectStar;
        this.pinnedPivotVersion = pinnedPivotVersion;
    }

    /**
     * Pull visibility metadata for a specific pivot.
     *
     * @param pivotId
     *            pivot identifier
     * @return visibility metadata or empty map if none was found
     */
    public Map<HierarchyIdentifier, Boolean> getVisibilities(String pivotId) {
        // The first call for a pivot stores the result, so later changes to its snapshot are not
        // seen by this context.
        return visibilitiesCache.computeIfAbsent(pivotId, this::computeVisibilities);
    }

    private Map<HierarchyIdentifier, Boolean> computeVisibilities(String pivotId) {
        // An unknown pivot, a missing MDX context, or null visibilities all give an empty map, so
        // callers never receive null.
        final IContextSnapshot snapshot = contextSnapshots.get(pivotId);
        if (snapshot != null) {
            final IMdxContext mdxContext = snapshot.get(IMdxContext.class);
            if (mdxContext != null) {
                Map<HierarchyIdentifier, Boolean> visibilities = mdxContext.getHierarchyVisibilities();
                return visibilities != null ? visibilities : Map.of();
            }
        }
        return Map.of();
    }
}
