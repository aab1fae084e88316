package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.selection.ISelection;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.QueryBuilderUtils;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.tech.aggregation.internal.element.IAggregatedElement;
import com.ixdaro.tech.aggregation.internal.tracker.IRetrievalResultTracker;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;
import com.ixdaro.tech.core.internal.util.CollectionUtil;
import com.ixdaro.tech.partitioning.internal.IPartitioning;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.IntStream;

public class JustInTimeDatabaseQueryBuilder {

	protected final ProviderCoordinate providerCoordinate;

	/**
	 * The field that can be selected for each coordinate.
	 */
	protected final AliasedField[] selectionFieldPerCoordinate;

	/**
	 * The map that associates measure column aliases to their field path in the underlying view.
	 */
	protected final Map<String, FieldPath> aliasToFieldPath;
	protected final int chunkSize;
	protected final ISelection underlyingView;
	protected final IInternalHierarchicalMapping mapping;
	private final ICondition pivotCondition;

	/**
	 * Constructor.
	 *
	 * @param providerCoordinate
	 *            The coordinate of the provider
	 * @param selectionFieldPerCoordinate
	 *            List of the fields corresponding to each coordinate
	 * @param aliasToFieldPath
	 *            Maps aliases to the field
	 * @param chunkSize
	 *            Size of chunks for query execution
	 * @param underlyingView
	 *            The underlying view
	 * @param mapping
	 *            The cube mapping
	 * @param pivotCondition
	 *            The condition of the pivot
	 */
	public JustInTimeDatabaseQueryBuilder(final ProviderCoordinate providerCoordinate,
										  final AliasedField[] selectionFieldPerCoordinate,
										  final Map<String, FieldPath> aliasToFieldPath,
										  final int chunkSize,
										  final ISelection underlyingView,
										  final IInternalHierarchicalMapping mapping,
										  final ICondition pivotCondition) {
		this.providerCoordinate = providerCoordinate;
		this.selectionFieldPerCoordinate = selectionFieldPerCoordinate;
		this.aliasToFieldPath = aliasToFieldPath;
		this.chunkSize = chunkSize;
		this.underlyingView = underlyingView;
		this.mapping = mapping;
		this.pivotCondition = pivotCondition;
	}

	/**
	 * Create a new {@link AJustInTimeQuery} for the given retrieval.
	 *
	 * @param retrieval
	 *            The cube retrieval to answer.
	 * @param executionContext
	 *            The context carrying information relative to the query.
	 * @param trackerSupplier
	 * 				The supplier of result tracker of the query.
	 * @param partitioning
	 * 				an optional manual partitioning specification
	 *
	 * @return the created query.
	 */
	public AJustInTimeQuery createQuery(final IScopedAggregatesRetrievalDescription retrieval,
										final IAggregateProviderExecutionContext executionContext,
										final Supplier<IRetrievalResultTracker> trackerSupplier,
										@Nullable final IPartitioning partitioning) {
		// the scope location contains the point cleansed of hierarchies on which the states apply
		final IScopeLocation scope = retrieval.getLocation();
		// The execution context is cast to the JIT provider's own context type, so this builder
		// only works with contexts created by that provider; any other implementation fails with a
		// ClassCastException.
		final ICondition subCubeConditions = ((JustInTimeAggregateProviderBase.ExecutionContext) executionContext).getSubCubeConditions();

		// A false sub-cube condition means no fact can match, so a no-op query is returned and the
		// database is never queried.
		if (JustInTimeConditions.isFalse(subCubeConditions)) {
			// conditions are 'false', this means the location does not exists
			// no need to run a database query in this case
			return new AJustInTimeQuery.NoopConditionQuery();
		}

		// The query runs on the cleansed location and its range coordinates, not on the raw
		// location, so levels the database cannot filter on are left out here.
		final IAggregateQueryBuilder.IAggregateQueryRunner aggQuery = this.createDatabaseQuery(((JustInTimeAggregateProviderBase.ExecutionContext) executionContext).getDatabaseVersion(),
																		scope.getCleansedLocation(),
																		subCubeConditions,
																		scope.getRangeCoordinates(),
																		retrieval.getMeasures(),
																		partitioning);
		// The converter keeps the scope and the retrieval filter so that the rows returned by the
		// database can be mapped back to cube locations and filtered there.
		final JustInTimeResultConverter converter = new JustInTimeResultConverter(MeasuresUtil.indexMeasureTypesByName(retrieval.getMeasures()),
																				  scope,
																				  retrieval.getFilter());

		//tags to associate to this query
		final Map<String, String> queryTags = Map.of("query.category", "just_in_time",
													 "cube.name", this.providerCoordinate.getPivotId());

		// The same database version is given to the query and to the runner so that building and
		// execution see one consistent snapshot.
		return new AJustInTimeQuery.SimpleJustInTimeQuery(((JustInTimeAggregateProviderBase.ExecutionContext) executionContext).getDatabaseVersion(),
										 aggQuery,
										 converter,
										 queryTags,
										 trackerSupplier);
	}

	/**
	 * Returns a database query conform to the given pivot {@link ILocation} and the measures.
	 *
	 * @param databaseVersion
	 * 				the database version on which the query will run (used to get the query manager)
	 * @param simplifiedLocation
	 * 				a location on members that exist in the database
	 * @param subCubeCondition
	 * 				extra condition imposed by the sub cube. <code>null</code> if none.
	 * 				Must be a {@link ICondition} on actual fields (not phantom fields like grouping ones)
	 * @param rangeCoords
	 * 				formerly expanded range coordinates
	 * @param measures
	 * 				retrieved measures
	 * @param partitioning
	 * 				an optional manual partitioning specification
	 * @return a database query conform to the given pivot {@link ILocation} and the measures.
	 */
	protected IAggregateQueryBuilder.IAggregateQueryRunner createDatabaseQuery(final IDatabaseVersion databaseVersion,
														final ILocation simplifiedLocation,
														final ICondition subCubeCondition,
														final int[] rangeCoords,
														final Collection<? extends IMeasureMember> measures,
														@Nullable final IPartitioning partitioning) {
		// This may be null when the location cannot exist; the query condition below is then
		// the false condition, so no fact is matched.
		final ICondition condition = getQueryCondition(simplifiedLocation, subCubeCondition);

		final List<AliasedField> groupByFields = getGroupByFields(rangeCoords);

		final List<IAggregatedElement> aggregations = getAggregations(measures);
		final String baseStore = this.underlyingView.getBaseStore();
		// The pivot condition is always ANDed with the location and sub-cube condition, so every
		// query also keeps the restriction of the cube itself.
		final IAggregateQueryBuilder.IAggregateQueryCompiler query = ((IInternalDatabaseVersion) databaseVersion)
				.getQueryManager()
				.aggregateQuery()
				.forTable(baseStore)
				.withCondition(condition == null ? BaseConditions.FALSE : BaseConditions.and(condition, this.pivotCondition))
				.aggregate(aggregations)
				.groupBy(groupByFields)
				.withChunkSize(this.chunkSize);

		// Custom partitioning is used only when one is requested and the query manager supports it
		// for the base store; otherwise the default plan is built and the requested partitioning
		// is ignored.
		final boolean useQueryPartitioning = partitioning != null
				&& ((IInternalQueryManager) databaseVersion.getQueryManager()).supportCustomQueryPartitioning(baseStore);

		// The NUMA node selector is added only together with custom partitioning.
		final AggregateQuery aggregateQuery =
				useQueryPartitioning
				? query.withCustomPartitioning(createTranslatedPartitioning(partitioning, rangeCoords))
						.withAutoNumaNodeSelector()
						.toQuery()
				: query.toQuery();

		return ((IInternalDatabaseVersion) databaseVersion).getQueryRunner().aggregateQuery(aggregateQuery);
	}

	/**
	 * Rebuilds the partitioning in the query's own coordinate space. The query groups by the range
	 * coordinates, so fact field positions are remapped to their index in rangeCoordinates.
	 * Example: range coordinates mapping to fact positions [4, 9] give the translation 4->0, 9->1.
	 */
	private IPartitioning createTranslatedPartitioning(final IPartitioning partitioning, final int[] rangeCoordinates) {
		final QIntIntHashMap translation = new QIntIntHashMap(rangeCoordinates.length);
		final List<FieldFromSelection> fields = this.mapping.getFactSelectionFields();
		final int[] rangeCoordinateFieldPositions = new int[rangeCoordinates.length];
		for (int i = 0; i < rangeCoordinates.length; i++) {
			// rangeCoordinates hold cube coordinate indexes; they are used directly as indexes
			// into the fact selection field list, which assumes both lists share the same order.
			final var factPosition = fields.get(rangeCoordinates[i]).position();
			rangeCoordinateFieldPositions[i] = factPosition;
			translation.put(factPosition, i);
		}
		return partitioning.createReducedPartitioning(rangeCoordinateFieldPositions).translate(translation);
	}

	/**
	 * Computes condition for the FROM ... WHERE result query:
	 * <ul>
	 *     <li> if condition is false: return {@code null}
	 *     <li> if there is neither a location condition nor a subCubeCondition: return {@link BaseConditions#TRUE}
	 *     <li> else compute actual condition to use in the query.
	 * </ul>
	 *
	 * @param simplifiedLocation
	 * 				A location on members that exists in the database
	 * @param subCubeCondition
	 * 				extra condition imposed by the sub cube. <code>null</code> if none.
	 * 				Must be a {@link ICondition} on actual fields (not phantom fields like grouping ones)
	 * @return computed condition if any, or the false condition if the location does not exists in the database (<code>null</code>)
	 */
	protected ICondition getQueryCondition(final ILocation simplifiedLocation,
										   final ICondition subCubeCondition) {
		final ICondition locCondition = toCondition(simplifiedLocation);
		// An impossible location short-circuits to null, which callers treat as the false
		// condition; this differs from a null from toCondition, which means there is no
		// restriction.
		if (JustInTimeConditions.isFalse(locCondition)) {
			return null;
		}

		final ICondition queryCondition;
		// A null condition means the location is complete
		// A false condition means the location is impossible, no query needs to be run.
		if (locCondition == null && subCubeCondition == null) {
			queryCondition = BaseConditions.TRUE;
		} else if (locCondition == null) {
			queryCondition = subCubeCondition;
		} else if (subCubeCondition == null) {
			queryCondition = locCondition;
		} else {
			queryCondition = BaseConditions.and(locCondition, subCubeCondition);
		}
		return queryCondition;
	}

	/**
	 * Transforms a {@link ILocation} into a {@link ICondition}.
	 *
	 * @param location
	 *            The location to transform
	 * @return the transformed condition
	 */
	protected ICondition toCondition(final ILocation location) {
		final int numHierarchies = location.getHierarchyCount();
		final List<ICondition> conditions = new ArrayList<>();
		for (int d = 0; d < numHierarchies; ++d) {
			// The mapping numbers hierarchies from 1, with 0 kept for measures, while location
			// hierarchies start at 0, so d + 1 is used for every mapping lookup.
			final List<? extends ILevelInfo> levels = this.mapping.getLevels(d + 1);
			final int numLevels = levels.size();
			final int locDepth = location.getLevelDepth(d);

			for (int l = 0; l < numLevels; ++l) {
				// The All level of a hierarchy has no field in the database and gives no
				// condition.
				if (l == 0 && this.mapping.hierarchyHasAll(d + 1)) {
					continue;
				}
				final int mappingCoord = this.mapping.getCoordinate(d + 1, l);

				// Levels that cannot be in the provider have no selectable field, so they add no
				// condition.
				if (levels.get(l).getClassificationType().canBeInProvider()) {
					// Levels deeper than the location depth get null, which means no restriction
					// on that level.
					final Object value = l < locDepth ? location.getCoordinate(d, l) : null;
					final ICondition cond = createCondition(mappingCoord, value);
					if (cond != null) {
						// One false per-level condition makes the whole location impossible, so it
						// is returned at once and the remaining levels are not visited.
						if (JustInTimeConditions.isFalse(cond)) {
							return cond;
						}
						conditions.add(cond);
					}
				}
			}
		}
		return optimizedAnd(conditions);
	}

	/**
	 * Returns null for no conditions, meaning no restriction, and avoids wrapping a single
	 * condition in an AND.
	 */
	private static ICondition optimizedAnd(final List<ICondition> conditions) {
		final int numConditions = conditions.size();
		if (numConditions == 0) {
			return null;
		} else if (numConditions == 1) {
			return conditions.get(0);
		} else {
			return BaseConditions.and(conditions);
		}
	}

	/**
	 * Creates a condition based on provided coordinate index and value.
	 *
	 * @param coordIdx
	 *            Index of the coordinate in the cube
	 * @param coordVal
	 *            Value to filter the coordinate
	 *
	 * @return the created condition, or {@code null} if provided value is {@code null}.
	 */
	protected ICondition createCondition(final int coordIdx, final Object coordVal) {
		final FieldPath field = this.selectionFieldPerCoordinate[coordIdx].getFieldPath();

		if (coordVal == null) {
			// Value is null so we chose to don't add any condition
			return null;
		} else if (coordVal instanceof Collection) {
			// Copied into a set so that repeated members in the collection give one allowed value
			// each in the IN condition.
			final Set<Object> allowedValues = new HashSet<>((Collection<?>) coordVal);

			return BaseConditions.in(field, allowedValues);
		} else {
			return BaseConditions.equal(field, coordVal);
		}
	}

	/**
	 * Determines the fields to do the group by from the provider scope "range coordinates".
	 *
	 * @param rangeCoords
	 * 			formerly expanded range coordinates
	 * @return The list of grouping fields
	 */
	protected List<AliasedField> getGroupByFields(final int[] rangeCoords) {
		final int standardCoordinateCount = this.mapping.getStandardCoordinateCount();
		// Coordinates at or beyond the standard coordinate count are phantom ones and have no
		// field in the database, so they are dropped.
		final List<AliasedField> aliasedFields = IntStream.of(rangeCoords)
				// drop the phantom coordinates, they don't have a field in the underlying database
				.filter(coord -> coord < standardCoordinateCount)
				.mapToObj(coord -> this.selectionFieldPerCoordinate[coord])
				.toList();
		// to deduplicate fields that point to the same fieldPath.
		return QueryBuilderUtils.deduplicateAliases(aliasedFields);
	}

	private List<IAggregatedElement> getAggregations(final Collection<? extends IMeasureMember> measures) {
		return measures.stream()
				.map(new MeasureToAggregationConverter(CollectionUtil.mapValues(this.aliasToFieldPath, DeprecatedDatabaseApi::getExpression)))
				.toList();
	}

}
