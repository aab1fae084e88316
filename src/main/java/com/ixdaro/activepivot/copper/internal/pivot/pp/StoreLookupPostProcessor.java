package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Post-processor that performs a by-key lookup in a store.
 * <p>
 * The value of each key field can come from a level, a hierarchy, an underlying measure or a
 * constant. Level and measure mappings are handled here, the rest in the base
 * {@link AStoreLookupPostProcessor}.
 * </p>
 */
public class StoreLookupPostProcessor extends AStoreLookupPostProcessor {

    /** Key used to reference this Post-Processor in various location (plugin value, reference map etc). */
    public static final String PLUGIN_KEY = "Copper.StoreLookUp";

    /**
     * Property key pointing to a {@link Map}&lt;{@link String}, {@link String}&gt; representing the mapping
     * between key fields of the store and the measures used to lookup their value.
     */
    public static final String MEASURE_MAPPING_PROPERTY = "measureCopperMapping";

    /**
     * Instantiate a Store Lookup Post Processor.
     *
     * @param name     The name of the post-processor
     * @param creationContext The Post Processor creation context
     */
    public StoreLookupPostProcessor(String name, IPostProcessorCreationContext creationContext) {
        super(name, creationContext);
    }

    /**
     * For each key field, the index of the hierarchy followed by the ordinal of the level it is read
     * from (-1 when not mapped). Empty if no level or hierarchy mapping is defined.
     */
    protected int[] levelConditions;

    /**
     * For each key field, the index in underlying measures of the measure used to read its value
     * (-1 when not mapped).
     */
    protected int[] measureConditions;

    @Override
    public void init(Properties properties) throws IxdaRoException {
        super.init(properties);
        // Measure conditions and validation run only when the base class built a lookup query;
        // without one the measure mapping property is not even read.
        if (query != null) {
            this.measureConditions = computeMeasureConditions(extractCopperMeasureMapping(properties));
            validatePostProcessor();
        }
    }

    protected void validatePostProcessor() {
        final List<String> keyFields = getKeyFields();
        for (int i = 0; i < keyFields.size(); i++) {
            // A key field passes if at least one source feeds it: a measure, a level, a hierarchy
            // or a constant. Empty level or hierarchy arrays mean no such mapping exists for any
            // field.
            if (measureConditions[i] == -1
                    && (levelConditions.length == 0 || levelConditions[2 * i] == -1)
                    && (hierarchyConditions.length == 0 || hierarchyConditions[i] == null)
                    && constantKeyValues[i] == null) {
                // Failing here at init keeps procedures from running a by-key query with a key
                // slot that no source ever fills.
                throw new IllegalArgumentException("Trying to create a Database Lookup in store "
                        + storeName
                        + " without using a key field in the user-defined mapping. key field missing: "
                        + keyFields.get(i));
            }
        }
    }

    @Override
    protected void setLevelConditionsAndLevelInfos(
            final Properties properties,
            final String store,
            final IHierarchyInfo[] hierarchyConditions) {
        final Map<String, LevelIdentifier> mappingKeyFieldToLevel = extractLevelMapping(properties);
        this.levelInfos = new HashSet<>();
        // With no level or hierarchy mapping the array stays empty rather than full of -1, so
        // readers must check its length before indexing.
        if (mappingKeyFieldToLevel.isEmpty() && Arrays.stream(hierarchyConditions).allMatch(h -> h == null)) {
            // in case only a mapping measure is provided,
            // no need to analyze the levels
            this.levelConditions = new int[0];
            return;
        }
        final List<String> keyFields = getKeyFields();
        // Two slots per key field: hierarchy index then level ordinal, so three key fields need
        // six ints.
        final int[] mapping = new int[2 * keyFields.size()];
        for (int i = 0; i < keyFields.size(); i++) {
            /* for each key field retrieve it's associated level and the ordinals of the
             * associated hierarchy and level.
             */
            final String keyField = keyFields.get(i);
            final LevelIdentifier levelId = mappingKeyFieldToLevel.get(keyField);
            if (null != levelId) {
                final ILevelInfo level = HierarchiesUtil.getLevel(getActivePivot(), levelId);
                // Hierarchy ordinals are shifted down by one to give the index used for location
                // coordinates; a hierarchy of ordinal 3 is stored as 2.
                mapping[2 * i] = level.getHierarchyInfo().getOrdinal() - 1;
                mapping[2 * i + 1] = level.getOrdinal();
                this.levelInfos.add(level);
            } else if (hierarchyConditions[i] != null) {
                mapping[2 * i] = hierarchyConditions[i].getOrdinal() - 1;
                mapping[2 * i + 1] = -1;
            } else {
                // Both slots at -1 tell createKeyConditions to leave this key slot to a measure or
                // a constant.
                mapping[2 * i] = -1;
                mapping[2 * i + 1] = -1;
            }
        }
        this.levelConditions = mapping;
    }


    protected int[] computeMeasureConditions(final Map<String, String> mapping) {
        final List<String> keyFields = getKeyFields();
        final int[] measureConditionsArray = new int[keyFields.size()];
        for (int i = 0; i < keyFields.size(); i++) {
            final String measure = mapping.get(keyFields.get(i));
            // get the associated measure
            if (null != measure) {
                // A measure name missing from the underlying measures also yields -1 from indexOf,
                // so the field counts as not mapped by a measure.
                measureConditionsArray[i] = this.underlyingMeasures.indexOf(measure);
            } else {
                measureConditionsArray[i] = -1;
            }
        }
        return measureConditionsArray;
    }


    protected Map<String, String> extractCopperMeasureMapping(final Properties properties) {
        //noinspection unchecked
        final Map<String, String> mapping = (Map<String, String>) properties.get(StoreLookupPostProcessor.MEASURE_MAPPING_PROPERTY);
        // The measure mapping is mandatory even when empty, unlike the level mapping.
        if (null == mapping) {
            throw new IllegalArgumentException(
                    "Defining a Lookup PostProcessor requires that the property "
                            + StoreLookupPostProcessor.MEASURE_MAPPING_PROPERTY
                            + " is defined and provided in the Properties of the measure description. It should "
                            + "contain the key fields that are associated with a measure, and said measures.");
        }
        return mapping;
    }

    @Override
    protected ITransformProcedure createProcedure(final IIterableAggregatesRetrievalResult result, final int[] measureIds) {
        final ILocation location = result.getLocation();
        // The mapping is copied because hierarchy levels depend on each query's location; writing
        // into the shared field would leak one query's depth into another.
        final int[] pointToHierAndLevelOrdinals = Arrays.copyOf(this.levelConditions, this.levelConditions.length);
        // This loop indexes levelConditions by 2 * i, so it assumes the level mapping array was
        // built whenever hierarchy conditions exist.
        for (int i = 0; i < this.hierarchyConditions.length; i++) {
            // if a Hierarchy is present, the results' location should be altered so that the level depth
            // actually points to the user-defined level
            final IHierarchyInfo hInfo = this.hierarchyConditions[i];
            if (hInfo != null) {
                // Depth counts levels down from the top, so depth 2 becomes level ordinal 1 at
                // this location.
                pointToHierAndLevelOrdinals[2 * i + 1] = LocationUtil.getDepth(location, hInfo) - 1;
            }
        }
        return this.cacheEnabled
                ? new TransformationProcedureWithCache(pointToHierAndLevelOrdinals, this.measureConditions, this.constantKeyValues, this.getDatabaseVersion())
                : new TransformationProcedure(pointToHierAndLevelOrdinals, this.measureConditions, this.constantKeyValues, this.getDatabaseVersion());
    }

    @Override
    public String getType() {
        return PLUGIN_KEY;
    }

    /**
     * Base procedure for the transformation.
     */
    protected class TransformationProcedure implements ITransformProcedure {

        /**
         * Array containing (h1,l1,h2,l2...) coordinates, where hi is the index of the ith hierarchy
         * and li the index of the level used for the ith key field.
         */
        protected final int[] pointToHierAndLevelOrdinals;

        /**
         * For each key field, the index of the underlying measure used to read its value
         * (-1 when not read from a measure).
         */
        protected final int[] measureOrdinals;

        /* Note that in some cases, the key fields are fixed by the user and should be
         * considered as constant. This array can be used for that.
         * When querying the databases, it will be first initialized with the copy of the constant
         * key fields.
         */
        protected final Object[] point;

        /** The database to be used to run the queries. */
        protected final IDatabaseVersion database;

        /**
         * Constructor.
         *
         * @param measureOrdinals         The list of ordinals for all the measures used to extract key fields
         * @param levelAndHierarchyMapping For each key field, the index of the
         *                                 hierarchy followed by the index of the level it should be extracted from
         * @param keyConstants             An array containing constant values for some or all the keys
         * @param database                 The database on which the build stores are running
         */
        public TransformationProcedure(final int[] levelAndHierarchyMapping,
                                       final int[] measureOrdinals,
                                       final Object[] keyConstants,
                                       final IDatabaseVersion database) {
            this.pointToHierAndLevelOrdinals = levelAndHierarchyMapping;
            this.measureOrdinals = measureOrdinals;
            // Copying the constants gives each procedure its own key buffer; slots without a
            // constant are then overwritten per row from the location or a measure.
            this.point = Arrays.copyOf(keyConstants, keyConstants.length);
            this.database = database;
        }

        @Override
        public int getTransformedType() {
            return getOutputType();
        }

        protected Object[] createKeyConditions(IPointLocationReader location, IRecordReader underlyingValues) {
            // The same array is reused and returned for every row, so callers must not keep it
            // after the next row is processed.
            final Object[] localPoint = this.point;
            for (int i = 0, n = this.pointToHierAndLevelOrdinals.length / 2; i < n; i++) {
                final int hierarchyIndex = this.pointToHierAndLevelOrdinals[2 * i];
                final int levelOrdinal = this.pointToHierAndLevelOrdinals[2 * i + 1];
                // hierarchyIndex < 0 means we use a constant as input
                if (hierarchyIndex >= 0) {
                    localPoint[i] = location.getCoordinate(hierarchyIndex, levelOrdinal);
                }
            }
            // Measures are applied after levels, so a key field mapped to both takes the measure
            // value.
            for (int i = 0; i < this.measureOrdinals.length; i++) {
                if (this.measureOrdinals[i] > -1) {
                    localPoint[i] = underlyingValues.read(this.measureOrdinals[i]);
                }
            }
            return localPoint;
        }

        protected IRecordReader runQuery(final Object[] keyValues) {
            return this.database.getQueryRunner()
                    .getByKeyQuery(query)
                    .withKey(keyValues)
                    .run();
        }

        @Override
        public void doTransform(
                final IPointLocationReader location,
                final int rowId,
                final IRecordReader underlyingValues,
                final IWritableCell resultCell) {
            final Object[] keyConditions = createKeyConditions(location, underlyingValues);
            final IRecordReader recordReader = runQuery(keyConditions);
            // A key with no matching record produces a null cell instead of calling the copper
            // function.
            if (null != recordReader) {
                StoreLookupPostProcessor.this.copperFunction.evaluate(
                        location, recordReader, getActivePivot().getContext(), resultCell);
            } else {
                resultCell.writeNull();
            }
        }
    }

    /**
     * Procedure for the transformation that enables the use the query cache to store results.
     */
    protected class TransformationProcedureWithCache extends TransformationProcedure {

        /**
         * Since the query cache is shared between all post-processors and queries, this prefix
         * should always be added to the cache entries.
         */
        protected final String cachePrefix;

        /**
         * Constructor.
         *
         * @param measureOrdinals         The list of ordinals for all the measures used to extract key fields
         * @param levelAndHierarchyMapping For each key field, the associated hierarchy index followed
         *                                 by the level index.
         * @param keyConstants             An array containing constant values for some or all the keys
         * @param database                 The database on which the build stores are running
         */
        public TransformationProcedureWithCache(final int[] levelAndHierarchyMapping,
                                                final int[] measureOrdinals,
                                                final Object[] keyConstants,
                                                final IDatabaseVersion database) {
            super(levelAndHierarchyMapping, measureOrdinals, keyConstants, database);
            // The post-processor name with a separating comma keeps this lookup's entries apart
            // from other users of the shared cache.
            this.cachePrefix = StoreLookupPostProcessor.this.getName() + ",";
        }


        /**
         * Try to get the result from the cache; if absent, compute it and put it in the cache.
         */
        @Override
        protected IRecordReader runQuery(final Object[] keyValues) {
            final IQueryCache cache = StoreLookupPostProcessor.this.getQueryCache();
            final String cacheEntry = this.constructCacheEntry(keyValues);
            final Object cacheHit = cache.get(cacheEntry);
            // Only non-null results are cached, so keys with no record are queried again on each
            // call.
            if (cacheHit != null) {
                return (IRecordReader) cacheHit;
            }
            final IRecordReader result = super.runQuery(keyValues);
            if (result != null) {
                cache.put(cacheEntry, result);
            }
            return result;
        }

        /**
         * Creates a String representation of a given point location, to be used as a
         * key in the cache map.
         */
        private String constructCacheEntry(final Object[] pointLocation) {
            // The key is built from Arrays.toString of the key values, so distinct values with
            // identical string forms share one cache entry.
            return this.cachePrefix + Arrays.toString(pointLocation);
        }

    }
}
