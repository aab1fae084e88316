package com.ixdaro.activepivot.core.impl.api.query.drillthrough;

import com.ixdaro.activepivot.core.impl.api.contextvalues.drillthrough.DrillthroughProperties;
import com.ixdaro.activepivot.core.impl.api.location.DefaultLocationInterpreter;
import com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl.DrillthroughColumn;
import com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl.DrillthroughHeader;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextSnapshot;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.context.impl.MdxContextUtil;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.query.impl.QueryCache;
import com.ixdaro.activepivot.core.impl.private_.context.drillthrough.impl.DrillthroughQueryContext;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.JustInTimeAggregateProviderBase;
import com.ixdaro.activepivot.core.impl.private_.query.drillthrough.DrillthroughSession;
import com.ixdaro.activepivot.core.impl.private_.query.impl.DrillthroughPartitionAcceptor;
import com.ixdaro.activepivot.core.impl.private_.query.impl.DrillthroughUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IQueriesTimeLimit;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnSetDescription;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.IDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.ICubeFormatter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.mdx.IMdxContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationInterpreter;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughExecutor;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughQuery;
import com.ixdaro.activepivot.core.intf.api.query.drillthrough.IDrillthroughSession;
import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumn;
import com.ixdaro.activepivot.core.intf.api.query.result.ICalculatedDrillthroughColumnSet;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughColumn;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughQueryContext;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IQueryManager;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.concurrency.internal.impl.CompletionSync;
import com.ixdaro.tech.concurrency.internal.interrupt.InterruptedTaskException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.IFactory;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.core.internal.format.impl.ToStringFormatter;
import com.ixdaro.tech.core.internal.util.EnvTest;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * Base implementation of {@link IDrillthroughExecutor}. It executes {@link IDrillthroughQuery} and returns the corresponding rows.
 */
@SuppressWarnings("all")
public class DrillthroughExecutor implements IDrillthroughExecutor {

  /**
   * Plugin identifier of the {@link IDrillthroughExecutor}
   */
  private static final String PLUGIN_KEY = "BASE";

  private static final Logger LOGGER = MessagesCore.getLogger(DrillthroughExecutor.class);

  private static final Pattern pattern = Pattern.compile("\\[([^\\[]+)\\]$");

  /**
   * The separator
   */
  public static final String SEP = ".";

  /**
   * The {@link IDrillthroughSession} for which the parameter is designed to execute the query
   */
  protected final IDrillthroughSession context;
  /**
   * The cube {@link ISelection} used to construct the {@link IDrillthroughHeader}
   */
  protected final ISelection cubeSelection;
  /**
   * The condition of the cube selection
   */
  protected final ICondition cubeSelectionCondition;

  /**
   * The {@link ILocationInterpreter}
   */
  @Getter(AccessLevel.PACKAGE)
  private final ILocationInterpreter locationInterpreter;


  /**
   * @param context the {@link IDrillthroughSession} relative to this instance of {@link IDrillthroughExecutor}
   */
  public DrillthroughExecutor(IDrillthroughSession context) {
    // The session must be the concrete type, since the constructor reads its selection session
    // directly. Any other implementation fails here with a cast error.
    final DrillthroughSession typedContext = (DrillthroughSession) context;
    this.context = context;

    //get cube selection and cube selection condition
    if (typedContext.getSchemaSelectionSession() == null) {
      // Only allowed in tests, where drillthrough execution may run without a selection session.
      EnvTest.ensureCalledWithinTests();
      this.cubeSelection = null;
      this.cubeSelectionCondition = null;
    } else {
      this.cubeSelection = typedContext.getCubeSelection();
      this.cubeSelectionCondition = typedContext.getCubeSelectionCondition();
    }
    this.locationInterpreter = createLocationInterpreter(this.cubeSelection, context.getProperties());
  }

  /**
   * @param cubeSelection the cube {@link ISelection}
   * @param properties {@link Properties} of the {@link IDrillthroughExecutor}
   * @return the {@link ILocationInterpreter} used by the execution
   */
  protected ILocationInterpreter createLocationInterpreter(
          final ISelection cubeSelection,
          final Properties properties) {
    return new DefaultLocationInterpreter(cubeSelection, properties);
  }

  @Override
  public String getType() {
    return PLUGIN_KEY;
  }

  /**
   * Executes the headers of the query with the given locations.
   *
   * @param locations the locations to drill through
   * @param measures active measures
   * @param isDrillthroughContinuousQuery true if the query uses a DrillthroughContinuousQuery, false otherwise.
   * @return a pair with the headers and the fields needed to compute the computed columns in the headers
   */
  private IPair<List<IDrillthroughHeader>, List<String>> doExecuteHeaders(
          final Collection<ILocation> locations,
          final Collection<String> measures,
          final boolean isDrillthroughContinuousQuery) {

    // Hidden columns are pruned from the dependency roots only for plain queries. A continuous
    // query keeps them, because it needs every field anyway.
    final boolean filterOutUnusedHiddenColumns = !isDrillthroughContinuousQuery;

    // Compute all possible columns
    final List<String> schemaFieldNamesList = cubeSelection.getFields()
            .stream()
            .map(AliasedField::getAlias)
            .toList();
    // A set copy is used for membership tests. The list is kept for its schema order, which fixes
    // the field indexes given out later.
    final Set<String> schemaFieldNames = Set.copyOf(schemaFieldNamesList);

    final IActivePivot pivot = this.context.getActivePivotVersion();

    // Build calculated columns
    final IDrillthroughProperties drillthroughProperties = pivot.getContext().get(IDrillthroughProperties.class);
    final List<ICalculatedDrillthroughColumn> calculatedColumns = createCalculatedColumns(
            drillthroughProperties,
            createQueryContext(locations, measures)
    );

    final Set<String> hiddenColumns;
    if (drillthroughProperties != null && drillthroughProperties.getHiddenColumns() != null) {
      hiddenColumns = Set.copyOf(drillthroughProperties.getHiddenColumns());
    } else {
      hiddenColumns = Collections.emptySet();
    }

    // Compute order all columns
    final IComparator<String> comparator = drillthroughProperties != null ? drillthroughProperties.getHeadersComparator() : null;
    // A null comparator gives natural string order. Calculated and field columns share this one
    // map, so a field whose name equals a calculated column name replaces that calculated column.
    final SortedMap<String, IDrillthroughColumn> allColumnsMap = new TreeMap<>(comparator);

    // Put calculated columns.
    for (IDrillthroughColumn column : calculatedColumns) {
      allColumnsMap.put(column.getColumnName(), column);
    }

    // Add Field Columns.

    // We first select among all the fields those that are needed by the calculated columns.
    final Set<String> requiredColumns = computeRequiredColumns(
            allColumnsMap,
            schemaFieldNames,
            Stream.concat(
                            schemaFieldNames.stream(),
                            calculatedColumns.stream()
                                    .map(IDrillthroughColumn::getColumnName)
                    )
                    .filter(
                            columnName -> !filterOutUnusedHiddenColumns || !hiddenColumns.contains(columnName)
                    )
                    .toList()
    );

    final List<String> requiredFields;
    if(isDrillthroughContinuousQuery) {
      // For drillthrough continuous query, we need the values of all the fields
      requiredFields = schemaFieldNamesList;
    } else {
      // We add only the required fields.
      requiredFields = schemaFieldNamesList.stream()
              .filter(requiredColumns::contains)
              .toList();
    }

    // We add all the fields in the ordered list of fields.
    addFieldColumns(allColumnsMap, requiredFields, schemaFieldNames);

    // Initialize calculated columns with their required fields.
    final Map<String, IDrillthroughColumn> dependencyMap = requiredColumns.stream()
            .filter(allColumnsMap::containsKey)
            .collect(Collectors.toMap(Function.identity(), allColumnsMap::get));
    // Every calculated column receives the same full dependency map, not only its own fields. The
    // field-listing loop in the header-based execute relies on this.
    for (ICalculatedDrillthroughColumn calculatedColumn : calculatedColumns) {
        calculatedColumn.setComputeHelper(dependencyMap);
    }

    final List<IDrillthroughHeader> results = buildDrillthroughHeader(allColumnsMap, hiddenColumns);
    return new Pair<>(results, requiredFields);
  }


  /**
   * Adds the static fields to the allColumnsMap in the ordered position provided by requiredSchemaFields.
   * Then, adds the additional fields after all the fields in requiredSchemas fields.
   *
   * @param allColumnsMap The ordered map of all columns expected in the query.
   * @param requiredSchemaFields The list of static columns expected to be in the response.
   * @param allSchemaFields The list of all static columns present in the schema.
   */
  private static void addFieldColumns(
          Map<String, IDrillthroughColumn> allColumnsMap,
          List<String> requiredSchemaFields,
          Set<String> allSchemaFields
  ) {
    // Indexes follow the order of the required list, starting at 0. These indexes are the
    // positions used to order fields in the header-based execute.
    int index = 0;
    for (String field : requiredSchemaFields) {
      final DrillthroughColumn column = new DrillthroughColumn(field, index);
      allColumnsMap.put(field, column);
      index++;
    }

    // Schema fields that are not required still get a header, with index -1, which marks them as
    // not fetched.
    final Set<String> requiredFieldsSet = Set.copyOf(requiredSchemaFields);
    allSchemaFields.stream()
            .filter(Predicate.not(requiredFieldsSet::contains))
            .forEach(field -> {
              final DrillthroughColumn column = new DrillthroughColumn(field, -1);
              allColumnsMap.put(field, column);
            });

  }

  /**
   * Computes the static columns required by the given root columns, following the underlying fields of the
   * calculated columns.
   *
   * @param allColumnsMap The map of all columns expected in the query.
   * @param schemaFieldNames The list of all static columns present in the schema.
   * @param rootRequiredColumns The columns from which the dependencies are resolved.
   */
  private static Set<String> computeRequiredColumns(
          Map<String, IDrillthroughColumn> allColumnsMap,
          Set<String> schemaFieldNames,
          List<String> rootRequiredColumns
  ) {
    final Set<String> requiredColumnsSet = new HashSet<>();
    Queue<String> queue = new LinkedList<>(rootRequiredColumns);
    while (!queue.isEmpty()) {
      String columnName = queue.poll();
      // Schema fields are terminal nodes and are added without expanding them further. A
      // calculated column named like a schema field is therefore treated as that field.
      if (schemaFieldNames.contains(columnName)) {
        requiredColumnsSet.add(columnName);
      } else {
        final IDrillthroughColumn column = allColumnsMap.get(columnName);
        // An unknown name is only logged, so a wrong underlying field silently leaves a dependency
        // unresolved instead of failing.
        if (column == null) {
          LOGGER.warning(
                  "Cannot find field " + columnName + ". Please check the selection mapping. " +
                          "Also make sure that the header comparator for the drillthrough column " + columnName +
                          " is valid."
          );
        } else {
          Collection<String> underlyingColumns = column.getUnderlyingFields();
          if (underlyingColumns == null) {
            continue;
          }
          for (String underlyingColumn : underlyingColumns) {
            // The set doubles as the visited marker, so each underlying name is queued at most
            // once. This also ends the loop when calculated columns depend on each other in a
            // cycle.
            boolean isNew = requiredColumnsSet.add(underlyingColumn);
            if (isNew) {
              queue.add(underlyingColumn);
            }
          }
        }
      }
    }
    return requiredColumnsSet;
  }

  /**
   * Instantiates all the calculated columns to use in a Drillthrough Query. The calculated columns come from two sources:
   * <ul>
   *   <li>Explicit calculated columns that are provided in the Drillthrough Properties, as {@link ICalculatedDrillthroughColumnDescription}.</li>
   *   <li>Calculated columns created by calculated columns set, also provided in the Drillthrough Properties, as
   *   {@link ICalculatedDrillthroughColumnSetDescription}.</li>
   * </ul>
   *
   * @param drillthroughProperties The drillthrough properties
   * @param queryContext The query context (measure, access filters, etc.)
   * @return A list of instantiated calculated columns
   */
  private List<ICalculatedDrillthroughColumn> createCalculatedColumns(
          IDrillthroughProperties drillthroughProperties,
          IDrillthroughQueryContext queryContext) {

    List<ICalculatedDrillthroughColumn> calculatedColumns = new ArrayList<>();

    if (drillthroughProperties == null) {
      return calculatedColumns;
    }

    // Get explicit list of ICalculatedDrillthroughColumnDescription
    List<ICalculatedDrillthroughColumnDescription> calculatedColumnDescriptions = drillthroughProperties.getCalculatedColumns() != null
            ? new ArrayList<>(drillthroughProperties.getCalculatedColumns())
            : new ArrayList<>();

    // Add calculated columns generated by calculated columns set.
    List<ICalculatedDrillthroughColumnDescription> additionalDescriptions = generateCalculatedColumns(
            queryContext,
            drillthroughProperties.getCalculatedColumnSets()
    );
    // Set-generated descriptions are appended after the explicit ones, so explicit columns are
    // created first.
    if (!additionalDescriptions.isEmpty()) {
      calculatedColumnDescriptions.addAll(additionalDescriptions);
    }

    // Instantiate all ICalculatedDrillthroughColumn from the descriptions
    if (!calculatedColumnDescriptions.isEmpty()) {
      IExtendedPlugin<ICalculatedDrillthroughColumn> plugin =
              Registry.getExtendedPlugin(ICalculatedDrillthroughColumn.class);

      // A missing registry plugin is fatal only when there is at least one description to build.
      // With none, the registry is never consulted.
      if (plugin == null) {
        throw new IxdaRoRuntimeException(
                "Impossible to create calculated drillthrough columns because the plugin {0} is not defined.",
                ICalculatedDrillthroughColumn.class);
      }

      for (ICalculatedDrillthroughColumnDescription columnDescription : calculatedColumnDescriptions) {
        // Null descriptions are skipped, but an unknown plugin key aborts the whole header
        // computation.
        if (columnDescription != null) {
          IFactoryValue<ICalculatedDrillthroughColumn> factoryValue =
                  plugin.valueOf(columnDescription.getPluginKey());
          if (factoryValue == null) {
            throw new IxdaRoRuntimeException(
                    "Impossible to create a calculated drillthrough column because the plugin value {0} is not" +
                            " defined.",
                    columnDescription.getPluginKey());
          }
          ICalculatedDrillthroughColumn column = factoryValue.create(
                  columnDescription.getName(),
                  columnDescription.getUnderlyingFields(),
                  columnDescription.getProperties());
          calculatedColumns.add(column);
        }
      }
    }

    return calculatedColumns;
  }

  /**
   * Generate calculated drillthrough column descriptions from calculated drillthrough column set.
   *
   * @param queryContext The drillthrough query context
   * @param calculatedColumnSetDescriptions The calculated column set descriptions
   * @return A list of calculated column descriptions
   */
  private List<ICalculatedDrillthroughColumnDescription> generateCalculatedColumns(
          IDrillthroughQueryContext queryContext,
          List<ICalculatedDrillthroughColumnSetDescription> calculatedColumnSetDescriptions
  ) {
    final List<ICalculatedDrillthroughColumnDescription> calculatedColumns = new ArrayList<>();

    if (calculatedColumnSetDescriptions == null || calculatedColumnSetDescriptions.isEmpty()) {
      return calculatedColumns;
    }

    final IExtendedPlugin<ICalculatedDrillthroughColumnSet> calculatedColumnSetPlugin =
            Registry.getExtendedPlugin(ICalculatedDrillthroughColumnSet.class);

    if (calculatedColumnSetPlugin == null) {
      throw new IxdaRoRuntimeException(
              "Impossible to create calculated drillthrough column set because the plugin {0} is not defined.");
    }

    for (ICalculatedDrillthroughColumnSetDescription calculatedColumnSetDescription : calculatedColumnSetDescriptions) {
      if (calculatedColumnSetDescription != null) {
        IFactoryValue<ICalculatedDrillthroughColumnSet> factoryValue =
                calculatedColumnSetPlugin.valueOf(calculatedColumnSetDescription.getPluginKey());
        if (factoryValue == null) {
          throw new IxdaRoRuntimeException(
                  "Impossible to create a calculated drillthrough column set because the plugin value {0} is not defined.");
        }
        ICalculatedDrillthroughColumnSet calculatedColumnSet = factoryValue.create(calculatedColumnSetDescription.getProperties());

        LOGGER.finest(calculatedColumnSet.toString() + " starts generating " + ICalculatedDrillthroughColumn.class);
        Collection<ICalculatedDrillthroughColumnDescription> newPostProcessedDescriptions =
                calculatedColumnSet.generate(queryContext);
        LOGGER.finest(
                (newPostProcessedDescriptions != null ? newPostProcessedDescriptions.size() : 0) + " "
                        + ICalculatedDrillthroughColumn.class + " generated by "
                        + calculatedColumnSet.toString());

        // A set may return null, which counts as generating zero columns.
        if (newPostProcessedDescriptions != null) {
          for (ICalculatedDrillthroughColumnDescription desc : newPostProcessedDescriptions) {
            calculatedColumns.add(desc);
          }
        }
      }
    }

    return calculatedColumns;
  }

  private IDrillthroughQueryContext createQueryContext(final Collection<ILocation> locations, final Collection<String> measures) {
    final IActivePivot pivot = this.context.getActivePivotVersion();
    final Map<String, Map<String, List<ILevelInfo>>> doubleMap = new HashMap<>();
    for (final IHierarchy h : pivot.getHierarchies()) {
      final HierarchyIdentifier id = h.getHierarchyInfo().getIdentifier();
      InternalHierarchiesUtil.addToMap(doubleMap, id.getDimensionName(), id.getHierarchyName(), h.getLevels());
    }
    return new DrillthroughQueryContext(pivot.getId(), doubleMap, locations, pivot.getContext(), measures);
  }

  private List<IDrillthroughHeader> buildDrillthroughHeader(final SortedMap<String, IDrillthroughColumn> allColumnsMap, Set<String> hiddenColumns) {
    final IPivotSelectionSession databaseSession = ((DrillthroughSession) this.context).getSchemaSelectionSession();
    final List<IDrillthroughHeader> results = new ArrayList<>();

    // This suffixer makes sure that any duplicate column name is renamed.
    final NameSuffixer nameSuffixer = new NameSuffixer();
    final Set<String> selectionFieldNames = cubeSelection.getFields().stream()
            .map(AliasedField::getAlias)
            .collect(Collectors.toUnmodifiableSet());
    for (final IDrillthroughColumn column : allColumnsMap.values()) {
      // Calculated columns are shown without their plugin-key suffix, and the formatter caption is
      // looked up by that shorter name too.
      final String simplifiedName = column.getInfo() == IDrillthroughColumn.INFO.CALCULATED
              ? extractInternalPostProcessedPropertyName(column.getColumnName()) :
              column.getColumnName();
      // Two calculated columns that reduce to the same short name get distinct names, for example
      // "x" and "x_2".
      final String name = nameSuffixer.suffix(simplifiedName);

      final String typeString;
      // The check is against the suffixed name, but the lookup uses the short name. A suffixed
      // duplicate that is not itself a selection alias falls back to the object type.
      if (selectionFieldNames.contains(name)) {
        final FieldFromSelection fieldFromSelection = databaseSession.findFieldByAlias(simplifiedName);
        final Class<?> dataClass = fieldFromSelection.type().getDataClass();
        typeString = dataClass.getSimpleName();
      } else {
        typeString = Types.getTypeString(Types.TYPE_OBJECT);
      }

      final ICubeFormatter formatter = getCubeFormatter();
      // Use the simplified name for caption resolution.
      final String caption = formatter.getDrillthroughCaption(simplifiedName);

      results.add(new DrillthroughHeader(
              name,
              caption,
              !hiddenColumns.contains(column.getColumnName()),
              typeString,
              column
      ));
    }

    return results;
  }

  private ICubeFormatter getCubeFormatter() {
    final IActivePivotVersion pivot = this.context.getActivePivotVersion();
    return MdxContextUtil.createCubeFormatter(pivot, pivot.getContext().get(IMdxContext.class));
  }

  /**
   * {@inheritDoc}
   *
   * The headers are build using the {@link ISelection} defined in the cube.
   */
  @Override
  public List<IDrillthroughHeader> executeHeaders(final Collection<ILocation> locations,
                                                  final Collection<String> measures,
                                                  final boolean isDrillthroughContinuousQuery) {
    return doExecuteHeaders(locations, measures, isDrillthroughContinuousQuery).getLeft();
  }

  @Override
  public List<Object[]> execute(final List<IDrillthroughHeader> headers, final IDrillthroughQuery drillthroughQuery) {
    // check correctness of query
    final int hierCount = context.getActivePivotVersion().getHierarchies().size() - 1;
    for (final ILocation location : drillthroughQuery.getLocations()) {
      final int locationHierCount = location.getHierarchyCount();
      if (locationHierCount != hierCount) {
        throw new BadArgumentException("Expected location to have " + hierCount + " hierarchies, but only found " + locationHierCount + " hierarchies.");
      }
    }

    // creation of a list of attributes to be returned by actual query
    if (headers != null && !headers.isEmpty()) {
      // Map of all the field columns indexed by their position in the drillthrough.
      final Map<Integer, String> indexer = new TreeMap<>();
      for (final IDrillthroughHeader header : headers) {
        if (header == null) {
          // empty column on the drillthrough
          // do nothing
          continue;
        }
        final IDrillthroughColumn dc = header.getColumn();
        if (dc.getInfo() == IDrillthroughColumn.INFO.CALCULATED) {
          // If at least one of the drillthrough column is calculated, we put all the
          // underlying fields in the list.
          final Map<String, IDrillthroughColumn> attributeAccessors = ((ICalculatedDrillthroughColumn) dc).getComputeHelper();
          if (attributeAccessors != null && !attributeAccessors.isEmpty()) {
            for (IDrillthroughColumn col : attributeAccessors.values()) {
              if (col.getInfo() == IDrillthroughColumn.INFO.FIELD) {
                // The map is keyed by each field's position in the schema field order, so the
                // requested fields come out in schema order whatever the header order. Two columns
                // with the same index collapse into one entry.
                indexer.put(((DrillthroughColumn) col).getIndex(), col.getColumnName());
              }
            }
          } else {
            LOGGER.finest(dc.getColumnName() + " is a " + ICalculatedDrillthroughColumn.class + " but does not have any attributeAccessors." +
                    " Make sure it is wanted.");
          }
          // Once a calculated column is met, its compute helper already carries every field needed
          // by all calculated columns, because each of them was given the same dependency map.
          // Headers after it are therefore not inspected, and field columns listed only after it
          // are not added here.
          break;
        } else if (dc.getInfo() == IDrillthroughColumn.INFO.FIELD) {
          // non calculated columns are put in the list of required field.
          indexer.put(((DrillthroughColumn) dc).getIndex(), dc.getColumnName());
        }
      }

      // The insertion-ordered set keeps the index order from the tree map and removes duplicate
      // names.
      final Set<String> requiredFields = new LinkedHashSet<>(indexer.values());
      return execute(headers, requiredFields, drillthroughQuery);
    }
    return Collections.emptyList();
  }

  @Override
  public List<Object[]> execute(final IDrillthroughQuery drillthroughQuery) {
    final IPair<List<IDrillthroughHeader>, List<String>> result = doExecuteHeaders(drillthroughQuery.getLocations(), drillthroughQuery.getMeasures(), false);
    final List<IDrillthroughHeader> headers = result.getLeft();
    final List<String> fieldDependencies = result.getRight();
    // Get all the visible columns
    final List<IDrillthroughHeader> visibleHeaders = visibleHeaders(headers);
    if (visibleHeaders.isEmpty()) {
      return Collections.emptyList();
    }
    return execute(visibleHeaders, fieldDependencies, drillthroughQuery);
  }

  private List<Object[]> execute(final Collection<IDrillthroughHeader> headers,
                                 final Collection<String> requiredFields,
                                 final IDrillthroughQuery drillthroughQuery) {

    // Check the locations.
    if (drillthroughQuery.getLocations().isEmpty()) {
      return Collections.emptyList();
    }

    // Configuration of the execution configuration.
    final IDrillthroughProperties dtProps = this.context.getActivePivotVersion().getContext().get(
            IDrillthroughProperties.class);
    // The configured default and the query's own limit are combined into the row cap and a flag
    // telling whether the cap is enforced.
    final DrillthroughUtils.MaxRowsRecord maxRowsRecord = DrillthroughUtils.getMaxRowRecord(
            DrillthroughProperties.getMaxRowsWithDefault(dtProps), drillthroughQuery.getMaxResults());

    final IFormatter[] formatters;
    if (drillthroughQuery.getIsFormatted()) {
      formatters = getFormatters(this.getCubeFormatter(), headers);
    } else {
      formatters = null;
    }

    final IDatabaseVersion databaseVersion = QueryCache.retrieveDatabaseVersion(context.getActivePivotVersion());
    final ListQuery query = createConditionQuery(
            databaseVersion.getQueryManager(),
            drillthroughQuery,
            maxRowsRecord.maxRows() + drillthroughQuery.getFirstResult(),
            requiredFields
    );

    final IDrillthroughPartitionAcceptor acceptor = createAcceptor(
            headers,
            formatters,
            drillthroughQuery.getFirstResult(),
            maxRowsRecord.maxRows(),
            maxRowsRecord.checkMaxRows(),
            DrillthroughProperties.getBehaviorWithDefault(dtProps)
    );

    final IQueriesTimeLimit timeLimit = IQueriesTimeLimit.getFromContext(context.getActivePivotVersion().getContext());
    // A limit of zero or less, or none at all, runs the query without any timeout.
    final int timeout = timeLimit != null ? timeLimit.getTimeLimitInSeconds() : -1;
    final CompletionSync completionSync = CompletionSync.createWithCurrentInterruptor();
    if (timeout > 0) {
      databaseVersion.getQueryRunner().listQuery(query)
              .withTimeout(Duration.ofSeconds(timeout))
              .withAcceptor(acceptor)
              .runAsync(completionSync);
      try {
        completionSync.compute();
        // The wait bound equals the query timeout. If the wait runs out it surfaces as an
        // interrupted task instead of a timeout exception.
        completionSync.awaitCompletion(timeout, TimeUnit.SECONDS);
      } catch (TimeoutException ex) {
        throw new InterruptedTaskException(ex);
      }
    } else {
      databaseVersion.getQueryRunner().listQuery(query)
              .withAcceptor(acceptor)
              .runAsync(completionSync);
      completionSync.invoke();
    }

    return acceptor.getDrillthroughRows();
  }

  /**
   * Get the final query constraints as a query.
   *
   * @param queryManager the {@link IQueryManager}
   * @param drillthroughQuery the {@link IDrillthroughQuery}
   * @param maxRows the maximum number of rows
   * @param requiredFields the required fields
   * @return the {@link ListQuery}
   */
  private ListQuery createConditionQuery(final IQueryManager queryManager,
                                         final IDrillthroughQuery drillthroughQuery,
                                         final int maxRows,
                                         final Collection<String> requiredFields) {
    final String baseStore = cubeSelection.getBaseStore();
    final ICondition globalCondition = buildCondition(drillthroughQuery);
    // A maxRows of -1 maps to 0, which is passed as the result limit.
    final int actualMaxRows = maxRows == -1 ? 0 : maxRows;

    // An empty or null field list falls back to every selection field.
    final List<AliasedField> fieldExpression = requiredFields != null && !requiredFields.isEmpty()
            ? getAliasedFields(requiredFields)
            : cubeSelection.getFields();

    return queryManager.listQuery()
            .forTable(baseStore)
            .withCondition(globalCondition)
            .withAliasedFields(fieldExpression)
            .withResultsLimit(actualMaxRows)
            .withQueryTags(Map.of("query.category", "drillthrough", "cube.name", this.context.getActivePivotVersion().getId()))
            .toQuery();
  }

  /**
   * Acceptor creation.
   *
   * @param internalHeaders {@link Collection} of {@link IDrillthroughHeader}
   * @param formatters the array of {@link IFormatter}
   * @param skip number of rows to skip before reading the result
   * @param maxRows maximum number of rows to read
   * @param checkMaxRows whether the maximum number of rows is checked
   * @param dtBehavior the drillthrough behavior
   * @return {@link IDrillthroughPartitionAcceptor}
   */
  protected IDrillthroughPartitionAcceptor createAcceptor(
          final Collection<IDrillthroughHeader> internalHeaders,
          final IFormatter[] formatters,
          final int skip,
          final int maxRows,
          boolean checkMaxRows,
          final IDrillthroughProperties.DrillthroughBehavior dtBehavior) {
    return new DrillthroughPartitionAcceptor(internalHeaders, formatters, skip, maxRows, checkMaxRows, dtBehavior);
  }

  /**
   * Constructs the Drill Through Query based on an IDrillthroughQuery.
   *
   * @param drillthroughQuery enclosing the ILocations and the context values to be applied for the IDrillthroughQuery
   * @return the ICondition specifying the drillthrough Query
   */
  public ICondition buildCondition(final IDrillthroughQuery drillthroughQuery) {
    final Collection<ILocation> locations = drillthroughQuery.getLocations();
    if (locations == null || locations.isEmpty()) {
      // No locations means no rows, so the condition matches nothing rather than everything.
      return BaseConditions.FALSE;
    }
    final IActivePivotVersion pivotVersion = context.getActivePivotVersion();

    final List<? extends IContextValue> ctxValues = drillthroughQuery.getContextValues();
    // The user context is snapshotted first so that query-specific values apply only while the
    // condition is built. The finally block restores it only when values were actually set.
    final IContextSnapshot oldContextSnapshot = ContextUtils.snapshotUserContext(pivotVersion.getContext());
    try {
      if (ctxValues != null) {
        // The query values are intersected with the current snapshot instead of replacing it, so
        // existing user restrictions are not widened.
        pivotVersion.getContext().setAll(ContextUtils.intersectContextValues(oldContextSnapshot,
                new ContextSnapshot(ctxValues)));
      }
      final ICondition locationsCondition = locationInterpreter.buildCondition(pivotVersion, locations, drillthroughQuery.getMeasures());

      final ICondition filterCondition = securityAndFiltersCondition(
              pivotVersion.getEpochId(),
              pivotVersion.getHierarchies(),
              pivotVersion.getHierarchicalMapping(),
              pivotVersion.getContext(),
              this.cubeSelection
      );
      // Null parts are dropped. With all three absent the condition is TRUE, and a single part is
      // returned as is, without wrapping it in an AND.
      final List<ICondition> allConditions = Stream.of(
                      filterCondition,
                      locationsCondition,
                      this.cubeSelectionCondition
              )
              .filter(Objects::nonNull)
              .toList();

      if (allConditions.isEmpty()) {
        return BaseConditions.TRUE;
      }

      if (allConditions.size() == 1) {
        return allConditions.get(0);
      }

      return BaseConditions.and(allConditions);
    } finally {
      if (ctxValues != null) {
        pivotVersion.getContext().restore(oldContextSnapshot);
      }
    }
  }


  private static ICondition securityAndFiltersCondition(
          final long epoch,
          final List<? extends IHierarchy> hierarchies,
          final IHierarchicalMapping hierarchicalMapping,
          final IContext context,
          ISelection cubeSelection) {
    final IInternalHierarchicalMapping internalHierarchicalMapping = (IInternalHierarchicalMapping) hierarchicalMapping;
    final AliasedField[] selectionFieldPerCoordinate = JustInTimeAggregateProviderBase.buildSelectionFieldPerCoordinate(
            cubeSelection,
            internalHierarchicalMapping
    );
    return JustInTimeAggregateProviderBase.createFilterCondition(
            CubeFilterUtil.getQueryFilters(context),
            context,
            epoch,
            hierarchies,
            internalHierarchicalMapping,
            selectionFieldPerCoordinate
    );
  }

  // Utility methods.

  /**
   * @param fieldNames the aliases of the fields
   * @return List of the equivalent associated {@link AliasedField}
   */
  private List<AliasedField> getAliasedFields(Collection<String> fieldNames) {
    return fieldNames.stream().map(cubeSelection::findFieldByAlias).toList();
  }

  /**
   * Return the list of headers from <i>allHeaders</i> which are visible, with the 'null' headers in place.
   *
   * @param allHeaders All the headers, possibly containing null entries.
   */
  public static List<IDrillthroughHeader> visibleHeaders(final List<IDrillthroughHeader> allHeaders) {
    final List<IDrillthroughHeader> visibleHeaders = new ArrayList<>();
    for (final IDrillthroughHeader header : allHeaders) {
      if (header == null) {
        visibleHeaders.add(null);
        continue;
      }
      if (header.isVisible()) {
        visibleHeaders.add(header);
      }
    }
    return visibleHeaders;
  }

  /**
   * @return the default {@link ToStringFormatter}
   */
  @SuppressWarnings("unchecked")
  public static IFormatter getDefaultFormatter() {
    IExtendedPlugin<IFormatter> extendPlugin = Registry.getExtendedPlugin(IFormatter.class);
    IFactory<IFormatter> factory;
    // The registered TO_STRING factory takes precedence, and the shared instance is used only when
    // the registry or the key is absent.
    if ((extendPlugin != null) && ((factory = (IFactory<IFormatter>) extendPlugin.valueOf("TO_STRING")) != null)) {
      return factory.create();
    }
    return ToStringFormatter.INSTANCE;
  }

  /**
   * Get the formatters for a list of headers.
   *
   * @param cubeFormatter the {@link ICubeFormatter} of the {@link IDrillthroughSession}
   * @param headers the drill through headers
   * @return an array of {@link IFormatter}
   */
  public static IFormatter[] getFormatters(ICubeFormatter cubeFormatter, Collection<IDrillthroughHeader> headers) {
    final List<String> headerNames = new ArrayList<>(headers.size());
    for (final IDrillthroughHeader h : headers) {
      if (null != h) {
        headerNames.add(h.getName());
      } else {
        headerNames.add(null);
      }
    }
    return getFormatters(headerNames, cubeFormatter);
  }

  /*
   * Returns the array of formatters needed for the internal headers of a drill through.
   */
  private static IFormatter[] getFormatters(List<String> headers, ICubeFormatter cubeFormatter) {
    final IFormatter[] formatters = new IFormatter[headers.size()];
    // Every slot starts with the to-string formatter, so null headers and headers without a match
    // still get one.
    Arrays.fill(formatters, ToStringFormatter.INSTANCE);
    final Map<String, IFormatter> formattersMap = getFormatters(cubeFormatter);
    for (int i = 0; i < formatters.length; i++) {
      IFormatter f = formattersMap.get(headers.get(i));
      if (null != f) {
        formatters[i] = f;
      }
    }
    return formatters;
  }

  /**
   * @param cubeFormatter the {@link ICubeFormatter}
   * @return the {@link Map} of the headers to their {@link IFormatter}
   */
  public static Map<String, IFormatter> getFormatters(ICubeFormatter cubeFormatter) {
    final Map<String, IFormatter> map = cubeFormatter.getFormatters();

    final Map<String, IFormatter> formatters;
    if (map != null) {
      formatters = new HashMap<>();
      final String separator = SEP;
      for (final Map.Entry<String, IFormatter> entry : map.entrySet()) {
        // The pattern captures the last bracketed segment at the very end of the key, with no
        // opening bracket inside it, so "[A].[B]" yields "B".
        final Matcher matcher = pattern.matcher(entry.getKey());
        if (matcher.find()) {
          final String group = matcher.group(1);
          final int index = group.lastIndexOf(separator);
          final String header = index != -1 ? group.substring(0, index) : group;
          formatters.put(header, entry.getValue());
        }
      }
    } else {
      formatters = Collections.emptyMap();
    }
    return formatters;
  }

  /**
   * Utility method to remove the plugin key suffix from the name of a {@link ICalculatedDrillthroughColumn}.
   *
   * @param internalName The name of the column as defined in the {@link ICalculatedDrillthroughColumnSet}
   * @return The name without the plugin key suffix.
   */
  private static String extractInternalPostProcessedPropertyName(String internalName) {
    // Only these three keys are recognised. The first key found anywhere in the name is used, but
    // the name is cut only where "." plus that key appears.
    List<String> availablePluginKey = Arrays.asList(
            "CaptionDrillthroughColumn",
            "NameDrillthroughColumn",
            "MemberValueDrillthroughColumn"
    );
    String pluginKey = null;
    for (String p : availablePluginKey) {
      if (internalName.contains(p)) {
        pluginKey = p;
        break;
      }
    }
    if (pluginKey != null) {
      int ind = internalName.indexOf("." + pluginKey);
      if (ind >= 0) {
        return internalName.substring(0, ind);
      }
    }
    return internalName;
  }


  /**
   * Add a suffix to the input name if it was already used.
   */
  public static final class NameSuffixer {
    /**
     * Number of occurrences of names.
     */
    private final Map<String, Integer> counts = new HashMap<>();

    public NameSuffixer() {
    }

    /**
     * Returns either the base name or a unique name with a suffix.
     *
     * @param name The base name.
     * @return The suffixed name.
     */
    public String suffix(String name) {
      // Counts are kept per instance, so names are unique only within one header build. A
      // generated "x_2" is not checked against a real column already named "x_2".
      final Integer count = counts.compute(name, (k, v) -> v == null ? 1 : v + 1);
      if (count == 1) {
        return name;
      }

      return name + "_" + count;
    }

  }

  /**
   * Acceptor for Drill Through queries
   */
  public interface IDrillthroughPartitionAcceptor extends IPartitionedResultAcceptor {
    /**
     * @return the {@link List} of {@link Object[]} rows of the query result.
     * @throws IxdaRoRuntimeException if one of the limits is reached.
     */
    List<Object[]> getDrillthroughRows() throws IxdaRoRuntimeException;
  }
}
