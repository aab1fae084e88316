package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.api.query.IQueryCache;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.internal.query.IInternalPreparedGetByKeyQuery;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Store look-up post-processor that takes dictionary keys as arguments to look-up a table instead of referential id.
 */
public class DictionarizedStoreLookupPostProcessor extends
    AStoreLookupPostProcessor {

  /** The plugin key of this plugin */
  public static final String PLUGIN_KEY = "Copper.DictionarizedStoreLookUp";

  /** When the key field is mapped to a level, store it here for performance improvement at evaluation time */
  protected int[] levelConditions;

  /** For each constant in order, store key points for performance improvement at evaluation time */
  protected int[] constantKeyPoints;

  /**
   * Constructor.
   *
   * @param name
   *            the plugin value this post-processor is intended to provide
   * @param creationContext
   *            contextual data provided for configuring this post processor at
   *            creation time
   */
  public DictionarizedStoreLookupPostProcessor(
      String name,
      IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    super.init(properties);
    // initialize constant key points of key fields (receives Integer[]), -2 marks a non-constant key field
    this.constantKeyPoints = Arrays.stream(super.constantKeyValues)
        .mapToInt(o -> o == null ? -2 : (Integer) o)
        .toArray();
  }

  /**
   * Override of {@link AStoreLookupPostProcessor#extractConstantFromProperties(Properties, List)}
   * that stores keys dictionarized
   */
  @Override
  protected Object[] extractConstantFromProperties(Properties properties, List<String> keyFields) {
    // Constants are turned into dictionary positions once at initialization, so evaluation never
    // has to dictionarize raw values again.
    return dictionarizeConstantConditions(super.extractConstantFromProperties(properties, keyFields));
  }

  /**
   * Dictionarize the provided constant conditions.
   * <p> The key field dictionaries are extracted from the query.
   * @param constantConditions the set of constants that are part of the key condition. Must contains the right number of constants(one per field).
   * @return An array containing the dictionary key points of the constants appearing in the key condition
   */
  private Object[] dictionarizeConstantConditions(Object[] constantConditions) {
    // Null entries stay null so that later steps can tell non-constant key fields apart from
    // constant ones.
    Integer[] dictionarizedPositions = new Integer[constantConditions.length];
    for (int i = 0; i < constantConditions.length; i++) {
      if (constantConditions[i] != null) {
        // Key field i is matched with dictionary i of the prepared query, so the constants array
        // must follow the query's key-field order.
        @SuppressWarnings("unchecked")
        int position = ((IDictionary<Object>) ((IInternalPreparedGetByKeyQuery) this.query)
            .getKeyFieldsDictionaries().getDictionary(i)).getPosition(constantConditions[i]); // dictionary of the i-th key field
        dictionarizedPositions[i] = position;
      }
    }

    return dictionarizedPositions;
  }

  /**
   * Override of {@link AStoreLookupPostProcessor#setLevelConditionsAndLevelInfos(Properties, String, IHierarchyInfo[])}
   * that stores hierarchical coordinates for performance improvement at evaluation time
   */
  @Override
  protected void setLevelConditionsAndLevelInfos(Properties properties,
      String storeName,
      IHierarchyInfo[] hierarchyConditions) {
    IHierarchicalMapping hierarchicalMapping = getActivePivot()
        .getHierarchicalMapping();
    final List<String> keyFields = this.getKeyFields();
    // Entries for key fields that have no mapped level stay 0; they are either filled from a
    // hierarchy condition in createProcedure or ignored because a constant covers them.
    this.levelConditions = new int[keyFields.size()];
    this.levelInfos = new HashSet<>();
    final Map<String, LevelIdentifier> mappingKeyFieldToLevel = extractLevelMapping(
        properties);

    for (int i = 0; i < keyFields.size(); i++) {
      final String keyField = keyFields.get(i);
      final LevelIdentifier associatedLevel = mappingKeyFieldToLevel
          .get(keyField);

      // Every key field must come from a mapped level, a hierarchy condition or a constant;
      // otherwise the lookup key would be incomplete.
      if (associatedLevel == null) {
        if (hierarchyConditions[i] == null
            && this.constantKeyValues[i] == null) {
          throw new IllegalArgumentException(
              "Trying to create a Database LookUp in store " + storeName
                  + " without using a key field in the user-defined mapping. keyFieldMissing: "
                  + keyField);
        } // otherwise the key is given by a hierarchy or constant condition
      } else {
        // Level mapped to the key field
        final ILevelInfo level = HierarchiesUtil
            .getLevel(getActivePivot(), associatedLevel);

        this.levelInfos.add(level);
        // This stores the flat coordinate of the level inside the point location, so the procedure
        // can read the member with one index and no hierarchy lookup.
        this.levelConditions[i] = hierarchicalMapping
            .getCoordinate(level.getHierarchyInfo().getOrdinal(),
                level.getOrdinal());
      }
    }
  }

  /**
   * The procedure used to compute the output.
   */
  @Override
  protected ITransformProcedure createProcedure(
      IIterableAggregatesRetrievalResult result,
      int[] measureIds) {
    // computes the mapping between the point location and the location of the
    // chunk (containing the data to aggregate)
    final int[] mapping = Arrays.copyOf(this.levelConditions,
        this.levelConditions.length);

    // The hierarchy-condition coordinates depend on the depth of each query's location, so they
    // are resolved here for each retrieval rather than at init. The copy above keeps
    // levelConditions itself unchanged.
    final IHierarchicalMapping hMapping = getActivePivot().getHierarchicalMapping();
    final ILocation location = result.getLocation();
    for (int i = 0; i < this.hierarchyConditions.length; i++) {
      final IHierarchyInfo hInfo = this.hierarchyConditions[i];
      // Analysis hierarchies are allowed to be in the condition
      // If it is the case, it corresponds to the level of the aggregate
      if (hInfo != null) {
        // The depth is one-based, so depth 3 becomes level ordinal 2, the deepest level expressed
        // in the location for that hierarchy.
        final int levelOrdinal = LocationUtil.getDepth(location, hInfo) - 1;
        mapping[i] = hMapping.getCoordinate(hInfo.getOrdinal(), levelOrdinal);
      }
    }

    return this.cacheEnabled
        ? new TransformationProcedureWithCache(
            mapping,
            this.getDatabaseVersion())
        : new TransformationProcedure(
            mapping,
            this.getDatabaseVersion());
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  /** A {@link ITransformProcedure} performing the dictionarized look-up */
  protected class TransformationProcedure
      implements
      ITransformProcedure {
    /** The aggregates retrieval result locations mapping */
    protected final int[] pointToLocationMapping;
    /** The reusable point of level conditions */
    protected final int[] point;
    /** The db version the result is computed from */
    protected final IDatabaseVersion database;

    /**
     * Constructor.
     * @param mapping Mapping between the point location and the location of the chunk
     * @param database DB version
     */
    public TransformationProcedure(
        final int[] mapping,
        final IDatabaseVersion database) {
      this.pointToLocationMapping = mapping;
      // Each procedure starts from its own copy of the constant positions, so constant slots never
      // have to be rewritten and other procedures are not touched.
      this.point = Arrays.copyOf(
          DictionarizedStoreLookupPostProcessor.this.constantKeyPoints,
          DictionarizedStoreLookupPostProcessor.this.constantKeyPoints.length);
      this.database = database;
    }

    @Override
    public int getTransformedType() {
      return DictionarizedStoreLookupPostProcessor.this.getOutputType();
    }

    /**
     * Create an array of key positions to perform the query.
     * <p> The measuring point is used to change the level conditions.
     * The constant conditions are kept since they do not change.
     * @param location the point from which to evaluate the post-processor
     * @return An array of positions containing the point in the location at the levels specified as {@link #levelConditions} but would be replaced with a value in {@link #constantKeyValues} if the latter is not null.
     */
    protected int[] createdDictionarizedKeyConditions(IPointLocationReader location) {
      // The same buffer is reused and returned for every row; callers must use the key before the
      // next call and must not keep it, and the procedure must not be shared across threads.
      int[] localPoint = this.point;
      for (int i = 0; i < this.pointToLocationMapping.length; i++) {
        // Only non-constant slots change for each point; constant slots keep the positions copied
        // in the constructor.
        if (DictionarizedStoreLookupPostProcessor.this.constantKeyValues[i] == null) {
          localPoint[i] = location.getDictionarizedCoordinate(this.pointToLocationMapping[i]);
        }
      }
      return localPoint;
    }

    /**
     * Runs the query as specified with the point to query with. Can be overriden by subclasses to run the query using the cache.
     * @param keyPositions point positions where values are extracted from
     * @return  the result of the query at the point considered, {@code null} if nothing was found.
     */
    protected IRecordReader runQuery(int[] keyPositions) {
      return database.getQueryRunner()
          .getByKeyQuery(DictionarizedStoreLookupPostProcessor.this.query)
          .withDictionarizedKey(keyPositions)
          .run();
    }

    @Override
    public void doTransform(
        IPointLocationReader location,
        int rowId,
        IRecordReader underlyingValues,
        IWritableCell resultCell) {

      // Create the measuring point
      final int[] dictionarizedKey = this.createdDictionarizedKeyConditions(location);
      // Call query runner on the right conditions
      final IRecordReader recordReader = this.runQuery(dictionarizedKey);

      // Compute the value to store in the result
      if (null != recordReader) {
        DictionarizedStoreLookupPostProcessor.this.copperFunction
            .evaluate(location, recordReader,
                DictionarizedStoreLookupPostProcessor.this.getActivePivot()
                    .getContext(),
                resultCell);
      } else {
        // Need to put a null value if the record reader is not found
        resultCell.writeNull();
      }
    }

  }

  /** Specialized transformation procedure with cache support */
  protected class TransformationProcedureWithCache
      extends
      TransformationProcedure {

    /** Prefix for all cache entries */
    protected final String cachePrefix;

    /** Keyword used to differentiate the cache keys between the dictionarized and non dictionarized versions */
    protected static final String DICTIONARIZED_KEYWORD = "dic";

    /**
     * Constructor.
     * @param mapping Mapping between the point location and the location of the chunk
     * @param database DB version
     */
    public TransformationProcedureWithCache(
        final int[] mapping,
        final IDatabaseVersion database) {
      super(mapping, database);
      // The "dic" marker keeps these keys apart from non-dictionarized lookups that share the name
      // prefix, because both encode their keys as text.
      this.cachePrefix = DictionarizedStoreLookupPostProcessor.this.getName() + "," + DICTIONARIZED_KEYWORD + ",";
    }

    @Override
    protected IRecordReader runQuery(int[] keyPositions) {
      final IQueryCache cache = getQueryCache();
      final String cacheEntry = this.constructCacheEntry(keyPositions);

      // A stored null would look like a miss, which is why only non-null results are put in the
      // cache below; lookups that find nothing run the query again every time.
      final Object cacheHit = cache.get(cacheEntry);
      if (cacheHit != null) {
        return (IRecordReader) cacheHit;
      }
      final IRecordReader result = super.runQuery(keyPositions);
      if(result != null) {
        cache.put(cacheEntry, result);
      }
      return result;
    }

    /**
     * Make a DB query cache entry for this post processor.
     * @param pointLocation the points to query the database with
     * @return a key for this query in the database query cache
     */
    private String constructCacheEntry(int[] pointLocation) {
      // Arrays.toString gives a copy of the reused key buffer, for example "name,dic,[3, 7]", so
      // the cache key is not changed by later rows.
      return this.cachePrefix + Arrays.toString(pointLocation);
    }
  }
}
