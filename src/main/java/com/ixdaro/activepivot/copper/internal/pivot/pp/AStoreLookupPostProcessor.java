package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ABasicPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.MinimumLevelsPostProcessor;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.impl.ActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Basic post-processor which retrieves data from the Database and returns it.
 *
 * <p>It should be subclassed to implement {@link #setLevelConditionsAndLevelInfos(Properties,
 * String, IHierarchyInfo[])}.
 */
public abstract class AStoreLookupPostProcessor extends ABasicPostProcessor
    implements IDistributedPostProcessor {

  /** Key in {@link Properties} to set the name of the store to query. */
  public static final String STORE_NAME_PROPERTY = "storeName";

  /**
   * Key in {@link Properties} to get the computation function of the {@link ICopperFunction}.
   */
  public static final String OPERATOR_PROPERTY = "operator";

  /** Key in {@link Properties} to get the Fields to return. */
  public static final String FIELDS_PROPERTY = "fields";

  /**
   * Key in {@link Properties} to get the mapping between key fields of the {@link #storeName} and
   * the {@link LevelIdentifier}. This indicates as well what data the plugin will look for.
   */
  public static final String LEVEL_MAPPING_PROPERTY = "levelCopperMapping";

  /**
   * Key in {@link Properties} to get the mapping between key fields of the {@link #storeName} and
   * the {@link HierarchyIdentifier}.
   */
  public static final String HIERARCHY_MAPPING_PROPERTY = "hierarchyCopperMapping";

  /** Key in {@link Properties} to enable the cache of query results. */
  public static final String CACHE_ENABLED_PROPERTY = "cacheEnabled";

  /** Key in {@link Properties} to get the mapping of key fields to constant values. */
  public static final String CONSTANT_VALUES_PROPERTY = "constantsCopperMapping";

  /** Name of the Database table to query. */
  protected String storeName;
  /** Database fields that will be returned. */
  protected List<FieldPath> selectedFields;
  /** Function to apply to the queried data. */
  protected ICopperFunction copperFunction;
  /**
   * Query to get data out of the database. The query is created during initialization. It should
   * only be executed within a {@link IDatabaseVersion}.
   */
  protected IPreparedGetByKeyQuery query;
  /** Levels that we query on. */
  protected Set<ILevelInfo> levelInfos;
  /**
   * List of levels requested by the prefetcher: per hierarchy, the deepest of the {@link
   * #levelInfos}, or the first level below <code>ALL</code> for a hierarchy of {@link
   * #hierarchyConditions}.
   */
  protected List<ILevelInfo> minimumLevels;
  /** See {@link #CACHE_ENABLED_PROPERTY}. */
  protected boolean cacheEnabled;
  /**
   * Hierarchy associated with each key field, or <code>null</code> if the key field is not mapped to
   * a hierarchy. Index of this array is the same as the index of the key fields.
   */
  protected IHierarchyInfo[] hierarchyConditions;

  /**
   * Array which contains values that we may have to use as a constant of the query. As indexes of
   * the constant array matches the keys fields of the {@link #storeName} in the order they were
   * declared, if a keyField is supposed to take a constant, the constant is effectively stored into
   * this array.
   */
  protected Object[] constantKeyValues;

  /**
   * Constructor.
   *
   * @param name name of the post processor
   * @param creationContext the post processor creation context
   */
  protected AStoreLookupPostProcessor(
      final String name, final IPostProcessorCreationContext creationContext) {
    super(name, creationContext);
  }

  @Override
  public void init(Properties properties) throws IxdaRoException {
    this.storeName = extractStoreName(properties);
    this.selectedFields = extractFields(properties);
    this.copperFunction = extractCopperFunction(properties);
    // The query must be built before the key fields are read, because getKeyFields reads its
    // parameter names.
    this.query =
        createGetByKeyQuery(getDatabaseVersionOutsideQuery(), this.storeName, this.selectedFields);
    // The constants and the hierarchy conditions are arrays indexed like the query's key fields.
    this.constantKeyValues = extractConstantFromProperties(properties, getKeyFields());
    this.hierarchyConditions = computeHierarchyConditions(properties);
    // Subclasses fill levelInfos here and may use hierarchyConditions, so it must already be
    // computed.
    setLevelConditionsAndLevelInfos(properties, this.storeName, this.hierarchyConditions);
    // This needs levelInfos from the previous step; a null set throws here.
    this.minimumLevels = setMinimumLevels(this.levelInfos, this.hierarchyConditions);
    this.cacheEnabled = isCacheEnabled(properties);

    // The parent init runs last because initializePrefetchers reads minimumLevels.
    super.init(properties);
  }

  private IDatabaseVersion getDatabaseVersionOutsideQuery() {
    // This cast assumes the pivot is an ActivePivotVersion.
    return ((ActivePivotVersion) getActivePivot()).retrieveMatchingDatabase();
  }

  /**
   * <code>Abstract</code> function to initialise {@link #levelInfos}.
   *
   * @param properties {@link Properties} used for configuration of the plugin
   */
  protected abstract void setLevelConditionsAndLevelInfos(
      Properties properties, String storeName, IHierarchyInfo[] hierarchyConditions)
      throws IxdaRoException;

  /**
   * Computes the hierarchy associated with each key field, see {@link #hierarchyConditions}. If a
   * key field is not mapped to a hierarchy, its index in the returned array is <code>null</code>.
   *
   * @param properties {@link Properties} used for configuration of the plugin
   * @return an array which contains the hierarchy of each key field
   */
  protected IHierarchyInfo[] computeHierarchyConditions(Properties properties) {
    final List<String> keyFields = getKeyFields();
    Map<String, HierarchyIdentifier> mappingKeyFieldToHierachy = extractHierarchyMapping(properties);
    IHierarchyInfo[] result = new IHierarchyInfo[keyFields.size()];
    for (int i = 0; i < keyFields.size(); i++) {
      String keyField = keyFields.get(i);
      // A key field with no hierarchy mapping keeps a null slot.
      HierarchyIdentifier associatedHierarchy = mappingKeyFieldToHierachy.get(keyField);
      if (associatedHierarchy != null) {
        IHierarchy hierarchy = HierarchiesUtil.getHierarchy(getActivePivot(), associatedHierarchy);
        result[i] = hierarchy.getHierarchyInfo();
      }
    }
    return result;
  }
  /**
   * Define the {@link #minimumLevels} that will be used for the query. For each hierarchy of the
   * {@link #hierarchyConditions} with an <code>ALL</code> level, its first level below
   * <code>ALL</code> is taken; for each hierarchy of the {@link #levelInfos}, the deepest level
   * among these is kept.
   *
   * @param levelInfos Set of levels where values that will be queried are at.
   * @param hierarchyConditions array of the hierarchies associated with the key fields.
   * @return the minimum levels, ordered by hierarchy ordinal.
   */
  protected List<ILevelInfo> setMinimumLevels(
      Set<ILevelInfo> levelInfos, IHierarchyInfo[] hierarchyConditions) {

    // Contains a depth per hierarchy indexed by the hierarchy order.
    Map<Integer, ILevelInfo> minimumDepths = new TreeMap<>();
    IActivePivot pivot = getActivePivot();
    for (IHierarchyInfo hier : hierarchyConditions) {
      if (hier != null) {
        IHierarchy hierarchy = pivot.getHierarchies().get(hier.getOrdinal());
        // The first level is checked for the ALL classification; when it is ALL, the first real
        // level is at index 1.
        boolean hasAll = hierarchy.getLevels()
				.get(0)
				.getClassificationType() == ILevelInfo.ClassificationType.ALL;
        if (hasAll) {
          // A hierarchy without ALL contributes nothing here and is requested only if a level in
          // levelInfos belongs to it.
          minimumDepths.put(hier.getOrdinal(), hierarchy.getLevels().get(1));
        }
      }
    }
    levelInfos.forEach(
        levelInfo -> {
          int hierarchyOrdinal = levelInfo.getHierarchyInfo().getOrdinal();
          // When two levels share a hierarchy, the one with the higher ordinal (the deeper one)
          // wins; on a tie the existing entry is kept. For example, ordinal 1 from ALL merged with
          // a level of ordinal 3 keeps the latter.
          minimumDepths.merge(
              hierarchyOrdinal,
              levelInfo,
              (l1, l2) -> l1.getOrdinal() >= l2.getOrdinal() ? l1 : l2);
        });
    // The TreeMap keys give the result in hierarchy ordinal order.
    return minimumDepths.values().stream().toList();
  }

  /**
   * Extracts the mapping that allows the plugin to look for the data in the {@link
   * ActivePivotVersion}.
   *
   * @param properties {@link Properties} used for configuration of the plugin
   * @return mapping between the keyFields of the query done to the {@link #storeName} and {@link
   *     LevelIdentifier}
   */
  @SuppressWarnings("unchecked")
  protected Map<String, LevelIdentifier> extractLevelMapping(Properties properties) {
    final Map<String, LevelIdentifier> mapping =
        (Map<String, LevelIdentifier>) properties.get(LEVEL_MAPPING_PROPERTY);

    if (null == mapping) {
      throw new IllegalArgumentException(
          "Defining a Lookup PostProcessor requires that the property "
              + LEVEL_MAPPING_PROPERTY
              + " is defined and provided in the Properties of the "
              + "measure description. It should contain the key fields that are associated with a"
              + " level, and said levels.");
    }
    return mapping;
  }

  /**
   * Extracts the mapping that allows the plugin to find the hierarchy associated to a field.
   *
   * @param properties {@link Properties} used for configuration of the plugin
   * @return mapping between the keyFields of the query done to the {@link #storeName} and {@link
   *     HierarchyIdentifier}
   */
  @SuppressWarnings("unchecked")
  protected Map<String, HierarchyIdentifier> extractHierarchyMapping(Properties properties) {
    final Map<String, HierarchyIdentifier> mapping =
        (Map<String, HierarchyIdentifier>) properties.get(HIERARCHY_MAPPING_PROPERTY);

    if (null == mapping) {
      throw new IllegalArgumentException(
          "Defining a Lookup PostProcessor requires that the property "
              + HIERARCHY_MAPPING_PROPERTY
              + " is defined and provided in the Properties of the "
              + "measure description. It should contain the key fields that are associated with a"
              + " hierarchy.");
    }
    return mapping;
  }

  /**
   * Extracts the mapping that allows the plugin to find a constants associate to a field.
   *
   * @param properties {@link Properties} used for configuration of the plugin
   * @param keyFields list of the fields that are the keys of the {@link #storeName}
   * @return an array in which non <code>null</code> values are constant conditions to use in the
   *     query. The index in the array matches the index of the corresponding keyField
   */
  @SuppressWarnings("unchecked")
  protected Object[] extractConstantFromProperties(Properties properties, List<String> keyFields) {
    // The array is sized from the query's key fields, so it lines up with the loop over keyFields
    // only when the caller passes getKeyFields().
    Object[] constantConditions = new Object[getKeyFields().size()];
    final Map<String, Object> constantsMapping =
        (Map<String, Object>) properties.get(CONSTANT_VALUES_PROPERTY);
    for (int i = 0; i < keyFields.size(); i++) {
      // A missing constants mapping throws a NullPointerException here; key fields with no
      // constant stay null.
      if (null != constantsMapping.get(keyFields.get(i))) {
        constantConditions[i] = constantsMapping.get(keyFields.get(i));
      }
    }
    return constantConditions;
  }

  /**
   * Instantiates the query on the {@link #storeName}.
   *
   * @param databaseVersion the database version on which the query will be executed
   * @param storeName name of the store to query
   * @param selectedFields name of the fields to queried
   * @return the prepared query to execute to get data
   */
  IPreparedGetByKeyQuery createGetByKeyQuery(
      final IDatabaseVersion databaseVersion,
      final String storeName,
      final List<FieldPath> selectedFields) {
    return databaseVersion
                .getQueryManager()
                .getByKeyQuery()
                .forTable(storeName)
                .withFieldsWithoutAlias(selectedFields)
        .compile();
  }

  @Override
  protected List<IPrefetcher<?>> initializePrefetchers(Properties properties) {
    // With no minimum levels, the default prefetchers are kept.
    return this.minimumLevels.isEmpty()
        ? super.initializePrefetchers(properties)
        : ArrayUtil.mutableList(
            new IPrefetcher<?>[] {
              new MinimumLevelsPostProcessor.MinimumLevelsPrefetcher(
                  "Basic Post Processor Prefetcher",
                  getMeasuresProvider(),
                  this.minimumLevels,
                  this.underlyingMeasures)
            });
  }

  @Override
  public void compute(ILocation location, IAdvancedAggregatesRetriever retriever)
      throws IxdaRoException {
    // Only compute when the location is at or below every level we query on
    for (ILevelInfo level : this.levelInfos) {
      // One level that the location is above is enough to leave the cell unwritten.
      if (!LocationUtil.isAtOrBelowLevel(location, level)) {
        return;
      }
    }
    super.compute(location, retriever);
  }

  /**
   * Extracts the name of the store in which we will be querying data.
   *
   * @param properties properties of the Postprocessor
   * @return the name of the store
   */
  protected String extractStoreName(final Properties properties) {
    final String storeNameFromProp = properties.getProperty(STORE_NAME_PROPERTY);
    if (storeNameFromProp == null) {
      throw new IllegalArgumentException(
          "Trying to create a Database Lookup without specifying a store");
    }
    return storeNameFromProp;
  }

  /**
   * Extract from the Properties if the cache is enabled.
   *
   * @param properties properties of the Postprocessor
   * @return <code>true</code> if the cache of result should be enabled
   */
  protected boolean isCacheEnabled(Properties properties) {
    // Unboxing throws when the cache property is absent or not a Boolean.
    return ((boolean) properties.get(CACHE_ENABLED_PROPERTY));
  }

  /**
   * Extracts the {@link ICopperFunction} associated with the retrieved value.
   *
   * @param properties properties of the Postprocessor
   * @return the function to apply to the retrieved data
   */
  protected ICopperFunction extractCopperFunction(final Properties properties) {
    final var mapper = properties.get(OPERATOR_PROPERTY);
    if (mapper == null) {
      throw new IllegalArgumentException(
          "Trying to create a Database Lookup without without specifying a mapping function");
    }
    // A non-null value of another type throws ClassCastException here.
    return (ICopperFunction) mapper;
  }

  /**
   * Extracts the list of the fields that will be queried on.
   *
   * @param properties properties of the Postprocessor
   * @return the list of fields to query
   */
  @SuppressWarnings("unchecked")
  protected List<FieldPath> extractFields(final Properties properties) {
    final Object fields = properties.get(FIELDS_PROPERTY);
    if (null == fields) {
      throw new IllegalArgumentException(
          "Defining a Copper LookUp PostProcessor requires that the property "
              + FIELDS_PROPERTY
              + " is defined and passed to the"
              + " postprocessor init method. It should contain the fields to return.");
    }
    // The list's elements are not checked here; a wrong element type fails only when the fields
    // are used.
    return (List<FieldPath>) fields;
  }

  /**
   * Returns the list of the key fields of {@link #query}.
   *
   * @see IPreparedGetByKeyQuery#getParameterNames()
   * @return key fields of the query
   */
  protected List<String> getKeyFields() {
    // This is valid only after the query has been built in init.
    return this.query.getParameterNames();
  }

  @Override
  public void evaluate(ILocation location, IRecordReader aggregatedMeasures, IWritableCell resultCell) {
    // Every location is handled in compute, so this per-cell hook is never expected to run.
    throw new IllegalStateException("This method should not be called");
  }

  @Override
  public boolean canBeDistributed(
      final ILocation location, final Collection<ILevelInfo> distributingLevels) {
    // The lookup is allowed to be distributed at any location and on any distributing levels.
    return true;
  }
}
