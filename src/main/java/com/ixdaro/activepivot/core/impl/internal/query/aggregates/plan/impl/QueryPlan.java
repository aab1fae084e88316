/*
 * Builds a text summary of one aggregates query run against a cube version. The constructor fixes
 * the pivot, epoch, branch, retriever settings, context values and cache state at the moment of
 * creation. updateSummary is then called once per executed retrieval to grow the counters, measure
 * set and partitioning maps. The retrieval lists and dependency maps are filled through the live
 * collections the getters return. toString renders everything, walking the aggregate dependency
 * graph depth-first from the roots stored under key -1, so those structures must be complete
 * before it is called.
 */
package com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl;

import static com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren.NEWLINE;
import static com.ixdaro.tech.concurrency.internal.cancellable.impl.CancellableCountedCompleterWithChildren.indent;

import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesCache;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IDatabaseRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPartialProviderRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IQueryPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IRetrieval;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IQueryPlan}.
 *
 * Given a plan execution and all the relevant global information, it creates the summary.
 */
public class QueryPlan implements IQueryPlan {
    /* ******************************************************************************************
     * CLASS FIELDS
     ******************************************************************************************/
    /** Default serialization ID */
    private static final long                            serialVersionUID          = 51100L;
    protected final      String                          pivotType;
    protected final      String                          pivotId;
    protected final      String                          epoch;
    protected final      String                          branch;
    /**
     * Not final and null until setMdxPass is called, unlike the identity fields above it.
     */
    protected            String                          mdxPass;
    protected final      String                          retrieverType;
    /**
     * Null until setClusterMemberId is called; the rendered text includes the member line only
     * when this is non-null.
     */
    protected            String                          clusterMemberId;

    /**
     * Keys are context value class simple names and values their String.valueOf text; the cube
     * filter entry is left out because it goes to queryFilters.
     */
    protected final Map<String, String>           contextValues;
    protected final boolean                       isContinuous;
    protected final int                           rangeSharing;
    protected final String                        missedPrefetchBehavior;
    protected final String                        aggregatesCache;
    protected final Map<GlobalTimings, Long>      globalTimings;

    /**
     * These collections are created empty and filled after construction: counters and measures by
     * updateSummary, and the retrieval lists and dependency maps by callers through the getters,
     * which return the live objects.
     */
    protected final Set<String>             measures                  = new HashSet<>();
    protected       int                           totalRetrievals;
    protected final Map<String, Integer>          retrievalsCountByType     = new HashMap<>();
    protected final Map<String, Integer>          retrievalsCountByPartitioning = new HashMap<>();
    protected final Map<String, Integer>          resultSizeByPartitioning  = new HashMap<>();
    protected final Set<String>                   partialProviders          = new HashSet<>();
    protected final List<ICubeFilter>             queryFilters              = new ArrayList<>();
    protected final List<IAggregateRetrievalInfo> retrievals                = new ArrayList<>();
    /**
     * Maps a retrieval index to the indices it depends on; key -1 holds the root retrievals that
     * the rendering walk starts from. Its LinkedHashMap keeps keys in insertion order.
     */
    protected final Map<Integer, Set<Integer>>    dependencies              = new LinkedHashMap<>();
    protected final List<IDatabaseRetrievalInfo>  databaseRetrievals        = new ArrayList<>();
    /**
     * Maps an aggregate retrieval index to indices in databaseRetrievals; these are printed only
     * while walking the owning aggregate retrieval.
     */
    protected final Map<Integer, Set<Integer>>    databaseDependencies      = new HashMap<>();
    protected       int                           totalDatabaseResultSize;

    public QueryPlan(ActivePivotAggregatesRetriever retriever,
                     Map<GlobalTimings, Long> globalTimings, IInternalActivePivotVersion pivot) {
        this.pivotType    = pivot.getClass().getSimpleName();
        this.pivotId      = pivot.getId();
        // Uses the epoch object's string form, while branch is read from the same epoch object.
        this.epoch        = String.valueOf(pivot.getEpoch());
        this.retrieverType = retriever.getClass().getSimpleName();
        this.branch        = pivot.getEpoch().getBranch();

        final IContextSnapshot contextSnapshot = retriever.getContextValues();
        if (!contextSnapshot.isEmpty()) {
            // The cube filter is pulled out of the snapshot by its class key, so it appears in
            // queryFilters and not as a plain string.
            final ICubeFilter filter = (ICubeFilter) contextSnapshot.getContextValues().get(ICubeFilter.class);
            if (filter != null) {
                queryFilters.add(filter);
            }
            // Collectors.toMap throws IllegalStateException if two context value classes share a
            // simple name, so such a snapshot makes the constructor fail.
            this.contextValues = contextSnapshot.getContextValues().entrySet().stream()
                    .filter(e -> e.getKey() != ICubeFilter.class)
                    .collect(Collectors.toMap(e -> e.getKey().getSimpleName(), e -> String.valueOf((Object) e.getValue())));
        } else {
            // An empty snapshot gives an empty map, never null.
            this.contextValues = Collections.emptyMap();
        }

        this.isContinuous           = retriever.isContinuous();
        this.rangeSharing           = retriever.getRangeSharingLimit();
        this.missedPrefetchBehavior = String.valueOf(retriever.getMissedPrefetchBehavior());

        // Cache state becomes one of three texts, for example "None", "Discarded", or
        // "capacity=1000, size=42" for a live cache with those figures.
        final IAggregatesCache<?> cache = pivot.getAggregatesCache();
        if (cache == null) {
            this.aggregatesCache = "None";
        } else if (cache.isDiscarded()) {
            this.aggregatesCache = "Discarded";
        } else {
            this.aggregatesCache = "capacity=" + cache.getCapacity() + ", size=" + cache.getNbOfEntries();
        }
        // The caller's map is kept by reference and may be null; a null map makes the rendered
        // text skip the Planning section.
        this.globalTimings = globalTimings;
    }

    /**
     * Called once per executed retrieval. For example, two aggregates retrievals on the same
     * partitioning, with result sizes 10 and 5, give totalRetrievals 2, a count of 2 for that
     * partitioning and a result size of 15.
     */
    public void updateSummary(IRetrieval retrieval) {
        this.totalRetrievals++;
        // Retrievals are counted per concrete class simple name, so two classes with the same
        // simple name share one counter.
        getRetrievalsCountByType().merge(retrieval.getClass().getSimpleName(), 1, Integer::sum);
        // The aggregates branch is tested first, so a retrieval that is both an aggregates and a
        // database retrieval adds nothing to totalDatabaseResultSize.
        if (retrieval instanceof IAggregatesRetrieval) {
            final IAggregatesRetrieval aggRetrieval = (IAggregatesRetrieval) retrieval;
            final Set<String>          newMeasures  =
                    aggRetrieval.getMeasures().stream().map(IMeasureMember::toString).collect(Collectors.toSet());
            getMeasures().addAll(newMeasures);
            // The printed partitioning text is the key for both maps, so retrievals whose
            // partitionings print the same are grouped together.
            getRetrievalsCountByPartitioning()
                    .merge(aggRetrieval.getExecutionPlan().printPartitioning(), 1, Integer::sum);
            getResultSizeByPartitioning()
                    .merge(aggRetrieval.getExecutionPlan().printPartitioning(), aggRetrieval.getResultSize(),
                           Integer::sum);

            // A partial provider retrieval also adds its provider name to the set, where repeated
            // names collapse into one entry.
            if (retrieval instanceof IPartialProviderRetrieval) {
                final IPartialProviderRetrieval partialProviderRetrieval = (IPartialProviderRetrieval) retrieval;
                getPartialProviders().add(partialProviderRetrieval.getPartialProviderName());
            }
        } else if (retrieval instanceof IDatabaseRetrieval) {
            // Database retrievals add only their result size; they add no measures and no
            // partitioning entries.
            this.totalDatabaseResultSize += retrieval.getResultSize();
        }
    }

    @Override
    public String getPivotType() {
        return pivotType;
    }

    @Override
    public String getPivotId() {
        return pivotId;
    }

    @Override
    public String getEpoch() {
        return epoch;
    }

    @Override
    public String getBranch() {
        return branch;
    }

    @Override
    public String getRetrieverType() {
        return retrieverType;
    }

    @Override
    public Set<String> getPartialProviders() {
        return partialProviders;
    }

    @Override
    public String getClusterMemberId() {
        return clusterMemberId;
    }

    /**
     * Sets the member name shown in the general information section; it can be changed at any time
     * before rendering.
     */
    public void setClusterMemberId(String id) {
        clusterMemberId = id;
    }

    @Override
    public String getMdxPass() {
        return this.mdxPass;
    }

    public void setMdxPass(String mdxPass) {
        this.mdxPass = mdxPass;
    }

    @Override
    public boolean getIsContinuous() {
        return isContinuous;
    }

    @Override
    public int getRangeSharing() {
        return rangeSharing;
    }

    @Override
    public String getMissedPrefetchBehavior() {
        return missedPrefetchBehavior;
    }

    @Override
    public String getAggregatesCache() {
        return aggregatesCache;
    }

    @Override
    public Map<GlobalTimings, Long> getGlobalTimings() {
        return globalTimings;
    }

    @Override
    public Map<String, String> getContextValues() {
        return contextValues;
    }

    @Override
    public List<IAggregateRetrievalInfo> getRetrievals() {
        // Returns the live list; entry order defines the indices used by dependencies and by the
        // visited array built in retrievalsPlanAsString.
        return retrievals;
    }

    @Override
    public Map<Integer, Set<Integer>> getDependencies() {
        return dependencies;
    }

    @Override
    public List<IDatabaseRetrievalInfo> getDatabaseRetrievals() {
        return databaseRetrievals;
    }

    @Override
    public Map<Integer, Set<Integer>> getDatabaseDependencies() {
        return databaseDependencies;
    }

    @Override
    public Set<String> getMeasures() {
        return measures;
    }

    @Override
    public int getTotalRetrievals() {
        return totalRetrievals;
    }

    @Override
    public Map<String, Integer> getResultSizeByPartitioning() {
        return resultSizeByPartitioning;
    }

    @Override
    public Map<String, Integer> getRetrievalsCountByPartitioning() {
        return retrievalsCountByPartitioning;
    }

    @Override
    public int getTotalDatabaseResultSize() {
        return totalDatabaseResultSize;
    }

    @Override
    public Map<String, Integer> getRetrievalsCountByType() {
        return retrievalsCountByType;
    }

    @Override
    public List<ICubeFilter> getQueryFilters() {
        return queryFilters;
    }

    /**
     * Renders the report in a fixed section order: general information, context values,
     * properties, optional planning timings, summary counters, then the dependency tree.
     */
    protected String retrievalsPlanAsString() {
        StringBuilder sb = new StringBuilder();

        indent(sb, 2).append(NEWLINE);
        indent(sb, 2).append("GetAggregatesQuery explanation").append(NEWLINE);
        indent(sb, 2).append("==============================").append(NEWLINE);
        sb.append(NEWLINE);

        indent(sb, 2).append("General information:").append(NEWLINE);
        indent(sb, 2).append("-------------------").append(NEWLINE);
        indent(sb, 3).append("ActivePivot: ").append(pivotType).append(NEWLINE);
        indent(sb, 3).append("Retriever: ").append(retrieverType).append(NEWLINE);
        if (clusterMemberId != null) {
            indent(sb, 3).append("MemberName in Top Retriever: ").append(clusterMemberId).append(NEWLINE);
        }
        sb.append(NEWLINE);

        indent(sb, 2).append("Context values:").append(NEWLINE);
        indent(sb, 2).append("--------------").append(NEWLINE);
        // The constructor always assigns a map, so an instance built by it lists its context
        // values, or prints no lines for an empty map.
        if (contextValues == null) {
            indent(sb, 2).append("No context values defined.").append(NEWLINE);
        } else {
            contextValues.forEach((k, v) -> indent(sb, 3).append(k).append(": ").append(v).append(NEWLINE));
        }
        sb.append(NEWLINE);

        indent(sb, 2).append("Additional properties:").append(NEWLINE);
        indent(sb, 2).append("---------------------").append(NEWLINE);
        indent(sb, 3).append("Continuous: ").append(isContinuous).append(NEWLINE);
        indent(sb, 3).append("Range sharing: ").append(rangeSharing).append(NEWLINE);
        indent(sb, 3).append("Missed prefetches: ").append(missedPrefetchBehavior).append(NEWLINE);
        indent(sb, 3).append("Cache: ").append(aggregatesCache).append(NEWLINE);
        sb.append(NEWLINE);

        if (globalTimings != null) {
            indent(sb, 2).append("Planning:").append(NEWLINE);
            indent(sb, 2).append("---------").append(NEWLINE);

            globalTimings.keySet().stream().forEachOrdered(k -> {
                // Timing keys with ordinal 1 or 3 get one extra indent before the usual level, so
                // they print nested under the entry before them; entries print in the map's
                // iteration order.
                if (k.ordinal() == 1 || k.ordinal() == 3) {
                    indent(sb,1);
                }
                indent(sb, 3).append(k).append(": ").append(globalTimings.get(k)).append(NEWLINE);
            });
            sb.append(NEWLINE);
        }

        indent(sb, 2).append("Plan Summary:").append(NEWLINE);
        indent(sb, 2).append("-------------").append(NEWLINE);
        indent(sb, 3).append("measures               : ").append(measures).append(NEWLINE);
        indent(sb, 3).append("totalRetrievals        : ").append(totalRetrievals).append(NEWLINE);
        indent(sb, 3).append("retrievalsCountByType  : ").append(retrievalsCountByType).append(NEWLINE);
        indent(sb, 3)
                .append("retrievalsCountByPartitioning: ")
                .append(retrievalsCountByPartitioning)
                .append(NEWLINE);
        indent(sb, 3).append("queryFiltersById       : ").append(queryFilters).append(NEWLINE);
        indent(sb, 3).append("AggregatesRetrievalDependencies  : ").append(dependencies).append(NEWLINE);
        sb.append(NEWLINE);
        indent(sb, 3).append("DatabaseRetrievalDependencies  : ").append(databaseDependencies).append(NEWLINE);
        sb.append(NEWLINE);

        // One visited flag per aggregate and per database retrieval, shared across every root
        // walk, so a retrieval reached from two roots is printed in full only once.
        final boolean[] visited = new boolean[retrievals.size()];
        final boolean[] visitedExternals = new boolean[databaseRetrievals.size()];
        // The walk starts from the indices stored under key -1, and it needs an entry under that
        // key.
        for (int v : dependencies.get(-1)) {
            dfs(v, visited, visitedExternals, 2, sb);
        }
        return sb.toString();
    }

    /**
     * Prints retrieval v in full, then, if v has aggregate dependencies, prints them inside "which
     * depends on { ... }" one level deeper. For example, with -1 to {0}, 0 to {1,2} and 1 to {2}:
     * 0 is printed, then 1, then 2 nested under 1, and finally 2 again under 0 as a header marked
     * "see above". Database dependencies of v are printed only inside this block.
     */
    @SuppressWarnings("java:S3776") // Cognitive Complexity
    protected void dfs(int v, boolean[] visited, boolean[] visitedDatabase, int indentation, StringBuilder sb) {
        // Marked before descending so that a cycle back to v prints only a header instead of
        // recursing without end.
        visited[v] = true;
        retrievals.get(v).appendRetrievalDetail(indentation, sb);
        if (dependencies.get(v) != null) {
            indent(sb, indentation).append("which depends on {").append(NEWLINE);
            for (int next : dependencies.get(v)) {
                // A retrieval already printed is shown by header only, which keeps shared
                // dependencies from repeating their whole subtree.
                if (visited[next]) {
                    retrievals.get(next).appendRetrievalHeader(indentation + 1, sb);
                    sb.append(" (see above for dependencies)").append(NEWLINE);
                } else {
                    dfs(next, visited, visitedDatabase, indentation + 1, sb);
                }
            }

            if (databaseDependencies.get(v) != null) {
                for (final int next : databaseDependencies.get(v)) {
                    if (visitedDatabase[next]) {
                        databaseRetrievals.get(next).appendRetrievalHeader(indentation + 1, sb);
                        sb.append(" (see above for dependencies)").append(NEWLINE);
                    } else {
                        // Database retrievals are leaves here: they are marked and printed in
                        // detail without any further walk.
                        visitedDatabase[next] = true;
                        databaseRetrievals.get(next)
                                .appendRetrievalDetail(indentation + 1, sb);
                    }
                }
            }
            indent(sb,indentation).append("}").append(NEWLINE);
        }
    }

    @Override
    public String toString() {
        // Each call rebuilds the whole report from the current state, so it reflects updates made
        // since the last call.
        return retrievalsPlanAsString();
    }
}
