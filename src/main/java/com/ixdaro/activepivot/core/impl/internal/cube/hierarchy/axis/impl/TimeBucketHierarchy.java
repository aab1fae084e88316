/*
 * Defines an analysis hierarchy whose bucket level groups time values, along with the factory and
 * aggregation procedure that do the bucketing at query time. The factory must be given a bucketer
 * through setBucketer before create is called. create then hands that bucketer to a
 * TimeBucketProcedure bound to the single hierarchy. During a query the procedure widens the
 * request scope to the underlying level and builds a context from a cached bucket map and two
 * conditions: the cube filters and the target scope's bucket. For each retrieved point it maps the
 * time coordinate to the bucket with the smallest upper bound at or above it, and dispatches only
 * if both conditions accept that bucket.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.ToPivotConditionFilterCompiler;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.IBucketer;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IAnalysisHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesLocationResult;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.DatabasePrefetchRequest;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAggregationHierarchyCreationContext;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.InCondition;
import com.ixdaro.tech.core.api.filtering.impl.TrueCondition;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.api.time.ITime;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Analysis hierarchy to aggregate a measure over a time bucket defined from time
 */
public class TimeBucketHierarchy extends ABucketHierarchy<Long> {

    /** Serial version UID. */
    private static final long serialVersionUID = -5924465780485348999L;

    /** Type of this analysis hierarchy */
    public static final String PLUGIN_TYPE = "TIME_BUCKET";

    public TimeBucketHierarchy(
            IAnalysisHierarchyInfo hierarchyInfo,
            List<ILevelInfo> levels,
            IDictionary<Object>[] dictionaries) {
        super(hierarchyInfo, levels, dictionaries);
    }

    @Override
    public String getType() {
        return PLUGIN_TYPE;
    }

    /**
     * Factory of the {@link TimeBucketProcedure} procedure.
     *
     */
    public static class TimeBucketFactory extends PluginValue
            implements IAnalysisAggregationProcedure.IFactory<IPair<NavigableMap<Long, Object>, Collection<ICondition>>> {

        /** The bucketer used to determine the buckets */
        protected IBucketer<Long> bucketer;

        @Override
        public String description() {
            return null;
        }

        @Override
        public String key() {
            // Returns the same key as the hierarchy type, which is also the key of
            // TimeBucketHierarchyDescriptionProvider, so the factory and the description are found
            // under one string.
            return PLUGIN_TYPE;
        }

        /**
         * Sets the bucketer used to create the intervals for the buckets.
         *
         * @param bucketer Bucketer to wrap with this factory
         */
        public void setBucketer(IBucketer<Long> bucketer) {
            // Must be called before create; the reference is stored as given and passed to every
            // procedure created afterwards, so they all share the same bucketer.
            this.bucketer = bucketer;
        }

        @Override
        public IAnalysisAggregationProcedure<IPair<NavigableMap<Long, Object>, Collection<ICondition>>> create(IAnalysisAggregationProcedureDescription description, Collection<? extends IHierarchy> hierarchies, IAggregationHierarchyCreationContext creationContext) {
            // The procedure handles exactly one hierarchy; only the first element of the
            // collection is used, and this check only runs when assertions are enabled.
            assert hierarchies.size() == 1;
            // A missing bucketer fails here with a NullPointerException carrying the setup hint,
            // instead of failing later during a query.
            return new TimeBucketProcedure(
                    description,
                    hierarchies.iterator().next(),
                    Objects.requireNonNull(
                            this.bucketer,
                            () -> "Bucketer not set. Initialize " + this.getClass().getSimpleName()
                                    + " bucketer by calling #setBucketer before creating an instance"),
                    creationContext);
        }
    }

    /**
     * Aggregation procedure which aggregates the measure
     * bucketed with the time value of the bucketed level.
     *
     */
    public static class TimeBucketProcedure
            extends ABasicAggregationProcedure<IPair<NavigableMap<Long, Object>, Collection<ICondition>>> {

        /** Class Logger */
        private static final Logger logger = Logger.getLogger(TimeBucketProcedure.class.getName());

        /** Ordinal of the bucket level of this hierarchy. */
        public final static int BUCKET_LEVEL_ORDINAL = 1;

        /**
         * Turns the visible bucket members into the upper-bound map that getBucket searches.
         */
        protected final IBucketer<Long> bucketer;

        /**
         * The single underlying level whose raw time coordinate is read from each retrieved point.
         */
        protected final ILevelInfo bucketedLevel;

        /**
         * Compiles the context's active filters into a condition that mapToFullLocation evaluates
         * on a bucket value; it is built once per procedure and applied on each createContext
         * call.
         */
        protected final Function<AllFilters, ICondition> filterCreator;

        public TimeBucketProcedure(
                IAnalysisAggregationProcedureDescription description,
                IHierarchy hierarchy,
                IBucketer<Long> bucketer,
                IAggregationHierarchyCreationContext context) {
            super(description, hierarchy, context);
            this.bucketer = bucketer;
            // The aggregation operates on raw/underlying coordinates of one lowest level.
            if (this.underlyingLevels.size() != 1) {
                throw new IxdaRoRuntimeException(
                        "Aggregation procedure " + this
                                + " requires to have exactly one underlying level set. Got: "
                                + this.underlyingLevels);
            }
            this.bucketedLevel = this.underlyingLevels.get(0);

            final IActivePivotVersion activePivot = context.getActivePivot();
            final IHierarchyInfo hierarchyInfo = getHierarchy().getHierarchyInfo();
            final IInternalHierarchicalMapping restrictedMapping =
                    ((IInternalHierarchicalMapping) activePivot.getHierarchicalMapping())
                            // Create the view of the mapping containing only the relevant hierarchy
                            .restrictMapping(
                                    ArrayUtil.mutableMap(
                                            hierarchyInfo.getDimensionInfo().getName(),
                                            ArrayUtil.mutableMap(hierarchyInfo.getName(), null)));

            // The filters are visited against the cube's hierarchy at index 0 and this hierarchy,
            // using the mapping restricted to this hierarchy's dimension.
            filterCreator = f -> FilterVisitHelper.visit(
                    f,
                    java.util.Arrays.<IHierarchy>asList((IHierarchy) activePivot.getHierarchies().get(0), getHierarchy()),
                    restrictedMapping,
                    ToPivotConditionFilterCompiler.WITH_ANALYSIS_LEVEL);

        }

        /**
         * Get the bucket level of this hierarchy.
         */
        protected ILevelInfo getBucketLevel() {
            // Level 1 of this hierarchy; the same ordinal is used to read, write and filter bucket
            // coordinates in every location handled here.
            return getHierarchy().getLevels().get(BUCKET_LEVEL_ORDINAL);
        }

        @Override
        public boolean buildRequestScope(
            ILocationBuilder location,
            ICubeFilter securityAndFilters,
            IJoinMeasure joinMeasure,
            IActivePivotVersion pivot,
            Collection<IMeasureMember> underlyingMeasures
        ) {
            ensureNoOrOnHandledHierarchies(pivot.getContext());

            // When the location already reaches below level 1 on this hierarchy, only the
            // underlying level is added for retrieval.
            if (location.getLevelDepth(this.hierarchyIndex) > 1) {
                expandOnUnderlyingLevels(location);
                return true;
            } else if (this.expressHandledHierarchies(securityAndFilters)) {
                this.expandOnUnderlyingLevels(location);
                location.expandToLevel(this.getBucketLevel());
                return true;
            }
            return false;
        }

        @Override
        public IPair<NavigableMap<Long,Object>, Collection<ICondition>> createContext(
            final IActivePivotVersion pivot,
            final IScopeLocation primitiveRetrievalScope,
            final IScopeLocation targetScope,
            final IScopeLocation prefetchLocation,
            final IDatabaseRetrievalResult databaseResult
        ) {
            final IQueryCache queryCache = pivot.getContext().get(IQueryCache.class);
            // The filter condition is rebuilt on each call from the context's current filters,
            // while the bucket map below comes from the query cache.
            final ICondition filterCondition = filterCreator.apply(CubeFilterUtil.getAll(pivot.getContext()));
            final ICondition scopeCondition = createScopeCondition(targetScope);

            // The order of the two conditions does not matter, because mapToFullLocation requires
            // every condition in the list to match.
            return new Pair<>(createBucketMap(queryCache), Arrays.asList(filterCondition, scopeCondition));
        }

        /**
         * Creates the condition to manage the scope fitlering.
         * <p>
         * The scopeCondition shouldn't be mutualized with {@link #filterCreator} as the ambient scope is not the same.
         *
         * @param targetScope The scope of the aggregate
         * @return the created condition
         */
        protected ICondition createScopeCondition(IScopeLocation targetScope) {
            // The coordinate is null when the target scope fixes no bucket, so TRUE accepts every
            // bucket; otherwise only that exact bucket value passes.
            final Object scopeCoordinate = targetScope.getCleansedLocation()
                    .getCoordinate(this.hierarchyIndex, BUCKET_LEVEL_ORDINAL);
            return scopeCoordinate == null
                    ? TrueCondition.TRUE
                    : new InCondition(scopeCoordinate);
        }

        @Override
        public void mapToFullLocation(
            final IPair<NavigableMap<Long,Object>, Collection<ICondition>> context,
            final IPointLocationReader primitiveRetrievalLocation,
            final IAggregatesLocationResult aggregates,
            final IPointLocationBuilder targetLocationBuilder,
            final IAnalysisAggregationProcedure.ResultConsumer consumer
        ) {
            // The hierarchy ordinal minus one serves as the hierarchy index in the point location,
            // and the level ordinal selects the raw time coordinate to bucket.
            final Object bucketedMember = primitiveRetrievalLocation.getCoordinate(
                    this.bucketedLevel.getHierarchyInfo().getOrdinal() - 1,
                    this.bucketedLevel.getOrdinal());

            final NavigableMap<Long,Object> bucketMap = context.getLeft();
            final Object bucket = getBucket(bucketMap, bucketedMember);

            // A null bucket means the time lies beyond the largest upper bound. A non-null bucket
            // must be accepted by both the filter condition and the scope condition.
            if(bucket == null || !context.getRight().stream().allMatch(c -> c.evaluate(bucket))) {
                // Either there is no matching bucket, or the matching bucket is excluded by the filter or the
                // location: don't dispatch
                return;
            }

            // Keep if the bucket is equal to the bucket already present in the location
            // or if the bucket is not already set
            final Object bucketMember = targetLocationBuilder.readCoordinate(this.hierarchyIndex, BUCKET_LEVEL_ORDINAL);
            // If the target already carries a different bucket, the point is dropped without
            // dispatch, so it never reaches a bucket other than its own.
            if(bucketMember != null) {
                if(bucketMember.equals(bucket)) {
                    consumer.accept(targetLocationBuilder, -1);
                }
            } else {
                // The bucket coordinate is written before accept, so the consumer sees the
                // location with the bucket filled in.
                targetLocationBuilder.setCoordinate(this.hierarchyIndex, BUCKET_LEVEL_ORDINAL, bucket);
                consumer.accept(targetLocationBuilder, -1);
            }
        }

        /**
         * @param entry Date or Time to bucket
         * @return the bucket of an entry
         */
        public Object getBucket(NavigableMap<Long,Object> bucketMap, Object entry) throws IllegalArgumentException {
            final long entryTime;
            // Every supported type is reduced to epoch milliseconds so that it can be compared
            // with the map keys.
            if (entry instanceof ITime) {
                entryTime = ((ITime) entry).getTime();
            } else if (entry instanceof Date) {
                entryTime = ((Date) entry).getTime();
            } else if (entry instanceof LocalDate) {
                final LocalDate date = (LocalDate) entry;
                // A LocalDate is taken at the start of its epoch day; for example, epoch day 1
                // becomes 86,400,000 ms.
                entryTime = TimeUnit.DAYS.toMillis(date.toEpochDay());
            } else {
                // Any other coordinate type, including null, fails the whole dispatch with this
                // exception.
                throw new IllegalArgumentException("Unsupported entry for bucketing (only time entries are supported): " + entry);
            }
            // ceilingEntry picks the smallest upper bound at or above the entry. With keys 1000
            // and 5000, an entry at 1000 lands in the first bucket, one at 1001 in the second, and
            // one at 6000 in none.
            final Map.Entry<Long, Object> ceilingEntry = bucketMap.ceilingEntry(entryTime);
            if (ceilingEntry == null) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "There are no buckets large enough to hold: " + entry);
                }
                return null;
            }
            return ceilingEntry.getValue();
        }

        /**
         * Create a map with the bucket specified in the underlying cube. This map is stored in the query cache in order
         * not to be recreated at each query.
         *
         * @param queryCache The query cache
         * @return A map, with the upper bound in ms as key and the corresponding bucket as value.
         */
        @SuppressWarnings("unchecked")
        protected NavigableMap<Long,Object> createBucketMap(
                IQueryCache queryCache) {
            // The map is keyed by this procedure instance, so each procedure keeps its own map
            // within a given query cache.
            NavigableMap<Long,Object> map = (NavigableMap<Long, Object>) queryCache.get(this);
            if (map == null) {
                // Locking on the procedure makes threads that share it build the map one at a
                // time.
                synchronized (this) {
                    // Check again under the lock to avoid creating the map several times.
                    map = (NavigableMap<Long, Object>) queryCache.get(this);
                    if (map == null) {
                        final IAxisHierarchy bucketHierarchy = (IAxisHierarchy) getHierarchy();
                        final List<? extends IAxisMember> visibleMembers =
                                bucketHierarchy.retrieveMembers(BUCKET_LEVEL_ORDINAL);
                        if (logger.isLoggable(Level.FINE)) {
                            logger.log(Level.FINE, "visible bucket members: " + visibleMembers);
                        }
                        // The current time is the bucketer's reference, so bounds are computed
                        // relative to when the map is first built and stay fixed for as long as
                        // the cache entry lives.
                        final long timeReference = System.currentTimeMillis();
                        final List<Object> visibleBuckets = new ArrayList<>();
                        // Collect the bucket discriminators in reverse member order
                        for (int m = visibleMembers.size() - 1; m >= 0 ; m--) {
                            final IAxisMember member = visibleMembers.get(m);
                            final Object discriminator = member.getDiscriminator();
                            visibleBuckets.add(discriminator);
                        }
                        // The bucketer receives the discriminators in reversed member order and
                        // returns the upper-bound-to-bucket map that getBucket searches.
                        map = this.bucketer.createBucketMap(timeReference, visibleBuckets);
                        queryCache.put(this, map);
                    }
                }
            }
            return map;
        }

        @Override
        public DatabasePrefetchRequest getDatabasePrefetch(final ILocation prefetchLocation, final ICubeFilter filter) {
            // This procedure produces no prefetch request.
            return null;
        }
    }
}
