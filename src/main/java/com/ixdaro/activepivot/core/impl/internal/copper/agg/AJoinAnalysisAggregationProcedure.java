package com.ixdaro.activepivot.core.impl.internal.copper.agg;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.avinternal.procedure.AAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.impl.internal.context.subcube.visitor.impl.FilterVisitHelper;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.DatabaseConditionCompiler;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.copper.LevelToField;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesLocationResult;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAggregationHierarchyCreationContext;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IAnalysisAggregationProcedure;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IJoinMeasure;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.database.api.ICondition;
import com.ixdaro.database.api.conditions.BaseConditions;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.condition.ConditionNormalizer;
import com.ixdaro.tech.core.api.filtering.impl.EqualCondition;
import com.ixdaro.tech.core.internal.trove.impl.QIntSet;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Base Join Analysis Aggregation procedure implementation providing utilities for
 * {@link IAnalysisAggregationProcedure} related to join operations.
 * <p>
 * Abstract internal implementation of the {@link IAnalysisAggregationProcedure} used by the Inner Join and Left Outer
 * Join procedures
 *
 * @see LeftJoinAnalysisAggregationProcedure
 * @see InnerJoinAnalysisAggregationProcedure
 */
@SuppressWarnings("JdkObsolete")
public abstract class AJoinAnalysisAggregationProcedure<I extends IJoinContext>
		extends AAnalysisAggregationProcedure<I> {

	/**
	 * Plugin keys identifying the two join procedure kinds; JOIN_KEYS groups them for membership
	 * tests.
	 */
	public static final String INNER_JOIN_PLUGIN_KEY = "CopperII.InnerJoinProcedure";

	public static final String LEFT_JOIN_PLUGIN_KEY = "CopperII.LeftJoinProcedure";

	public static final Set<String> JOIN_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
		INNER_JOIN_PLUGIN_KEY,
		LEFT_JOIN_PLUGIN_KEY)));

	/**
	 * Property names read from the procedure description's properties in the constructor.
	 */
	public static final String MAPPING = "mapping";
	public static final String STORE = "store";
	public static final String UNICITY_FIELDS = "unicityFields";
	public static final String JOIN_KEY = "joinKey";

	/**
	 * Indicates the store from which to get required primitive values
	 *
	 * @see Properties#getProperty(String)
	 */
	protected final String store;

	/**
	 * Mapping from the mapped levels to their field paths in {@link #store}.
	 */
	protected final Map<ILevelInfo, Set<FieldPath>> mapping;

	/**
	 * Associates the hierarchy and level ordinal of each mapped level (key of {@link #mapping}) to avoid iterating
	 * over all hierarchies to find the underlying levels.
	 */
	protected final Map<ILevelInfo, int[]> mappingIndices;

	/**
	 * The mapped levels that are mapped to a unicity field or that are underlying levels.
	 */
	protected final Set<ILevelInfo> requiredLevels;

	/**
	 * The compiler of the filter on the target join hierarchies.
	 */
	protected final Function<AllFilters, ICondition> targetFilterCompiler;

	/**
	 * Determines the values that satisfy a given filter on the source hierarchies of joins.
	 */
	protected final Function<AllFilters, ICondition> sourceFilterCompiler;

	/**
	 * This map associates fields to indexes to the hierarchicalMapping. An optimization that is independent of the
	 * measure.
	 */
	protected final Map<FieldPath, TIntSet> fieldMappingIndexes;

	/** The coordinates of the underlying levels. */
	protected final TIntSet underlyingLevelCoordinates;

	/**
	 * The cube's hierarchical mapping, used to turn hierarchy and level ordinals into coordinates.
	 */
	protected final IInternalHierarchicalMapping hierarchicalMapping;

	protected AJoinAnalysisAggregationProcedure(
			IAnalysisAggregationProcedureDescription description,
			Collection<? extends IHierarchy> hierarchies,
			IAggregationHierarchyCreationContext context) {
		super(description, hierarchies, context);

		// The maps are filled once here and only read afterwards.
		fieldMappingIndexes = new HashMap<>();
		requiredLevels = new HashSet<>();
		mapping = new HashMap<>();
		mappingIndices = new HashMap<>();
		IActivePivot activePivot = context.getActivePivot();

		hierarchicalMapping = (IInternalHierarchicalMapping) activePivot.getHierarchicalMapping();

		@SuppressWarnings("unchecked")
		final Collection<String> unicityFields = (Collection<String>) description.getProperties().get(UNICITY_FIELDS);

		// Copied into a set so the membership test in the loop does not scan the list.
		final Set<ILevelInfo> underlyingLvlsInfo = Set.copyOf(this.underlyingLevels);

		// The second constructor argument of QIntSet is passed as -2 here and -1 below; these
		// values are left as they stand.
		this.underlyingLevelCoordinates =
				new QIntSet(
						underlyingLvlsInfo.stream()
								.mapToInt(
										lvl -> hierarchicalMapping.getCoordinate(
												lvl.getHierarchyInfo().getOrdinal(),
												lvl.getOrdinal()))
								.toArray(),
						-2);

		store = description.getProperties().getProperty(STORE);
		@SuppressWarnings("unchecked")
		final Set<LevelToField> tmpMapping = (Set<LevelToField>) description.getProperties().get(MAPPING);

		for (final LevelToField levelToField : tmpMapping) {
			final LevelIdentifier coord = levelToField.getLevel();
			final ILevelInfo l = HierarchiesUtil.getLevel(activePivot, coord);

			// fill the mapping
			mapping.computeIfAbsent(l, key -> new HashSet<>()).add(levelToField.getField());
			// The hierarchy ordinal is stored minus one; buildRequestScope adds the one back when
			// reading it.
			mappingIndices.put(l, new int[] {l.getHierarchyInfo().getOrdinal() - 1, l.getOrdinal()});

			final FieldPath field = levelToField.getField();
			fieldMappingIndexes
					.computeIfAbsent(field, k -> new QIntSet(-1))
					.add(hierarchicalMapping.getCoordinate(l.getHierarchyInfo().getOrdinal(), l.getOrdinal()));

			// A field counts as a unicity field only when it sits directly on the store, so the
			// same field name reached through a path does not count.
			boolean isUnicityField = unicityFields.contains(field.getField()) && field.getPath().isEmpty();

			// Only these levels must be expressed or pinned by an equality filter for single-value
			// lookups.
			if (isUnicityField || underlyingLvlsInfo.contains(l)) {
				requiredLevels.add(l);
			}
		}

		// With no target hierarchies, no filter can apply, so every filter compiles to TRUE.
		targetFilterCompiler =
				this.hierarchies.isEmpty()
						? __ -> BaseConditions.TRUE
						: computeFilterCompiler(
								activePivot,
								hierarchicalMapping,
								this.hierarchies,
								levelInfo -> Optional
										.ofNullable(levelInfo.getProperties())
										.map(props -> props.get("fieldPath"))
										.map(FieldPath.class::cast)
										.map(List::of)
										.orElseGet(List::of));
		// Source filters are compiled on the hierarchies of the underlying levels, through this
		// procedure's level-to-field mapping.
		sourceFilterCompiler =
				this.underlyingLevels.isEmpty()
						? __ -> BaseConditions.TRUE
						: computeFilterCompiler(
								activePivot,
								hierarchicalMapping,
								this.underlyingLevels.stream()
										.map(level -> HierarchiesUtil.getHierarchy(
												activePivot,
												level.getHierarchyInfo()))
										.collect(Collectors.toUnmodifiableSet()),
								levelInfo -> mapping.getOrDefault(levelInfo, Set.of()));
	}

	/**
	 * Returns a {@link DatabaseConditionCompiler} specialized on the target or underlying levels of a join.
	 *
	 * @param activePivot the active pivot
	 * @param hierarchicalMapping the mapping from level classification to field path
	 * @param hierarchies the hierarchies where to find the levels
	 * @param fieldMapping the mapping from levelInfo to resolved field path
	 * @return the compiler that will turn a filter into a condition on the filtered levels in {@code hierarchies}
	 */
	private static Function<AllFilters, ICondition> computeFilterCompiler(
			final IActivePivot activePivot,
			final IInternalHierarchicalMapping hierarchicalMapping,
			final Collection<? extends IHierarchy> hierarchies,
			final Function<ILevelInfo, Collection<FieldPath>> fieldMapping) {

		// Every listed hierarchy is kept in full, so the restricted mapping still covers all of
		// its levels.
		final Map<String, Map<String, Integer>> restrictedLevels = new HashMap<>();
		for (IHierarchy h : hierarchies) {
			final String dimName = h.getHierarchyInfo().getDimensionInfo().getName();

			// The level depth is set to null: the whole hierarchy is kept in the restricted mapping.
			restrictedLevels
					.computeIfAbsent(dimName, k -> new HashMap<>())
					.put(h.getHierarchyInfo().getName(), null);
		}
		final IInternalHierarchicalMapping restrictedMapping = hierarchicalMapping.restrictMapping(restrictedLevels);

		final List<Collection<FieldPath>> fieldPathPerCoordinateList = new ArrayList<>();

		// Look for the fields associated to the levels of interest.
		for (int i = 0; i < restrictedMapping.getCoordinateCount(); i++) {
			final ILevelInfo lInfo = restrictedMapping.getLevelInfo(i);
			if (lInfo.getClassificationType() != ILevelInfo.ClassificationType.ALL) {

				final Collection<FieldPath> fieldPath = fieldMapping.apply(lInfo);

				fieldPathPerCoordinateList.add(fieldPath);
			}
		}
		final List<IHierarchy> hierarchiesToVisit = new ArrayList<>();
		// The first hierarchy of the cube is always visited.
		hierarchiesToVisit.add(activePivot.getHierarchies().get(0));
		hierarchiesToVisit.addAll(hierarchies);
		final DatabaseConditionCompiler visitor = new DatabaseConditionCompiler(fieldPathPerCoordinateList, false);
		return filter -> FilterVisitHelper.visit(filter, hierarchiesToVisit, restrictedMapping, visitor);
	}

	@Override
	public final void setPartitioningLevels(ILocation location, Collection<ILevelInfo> partitioningLevels) {
		// Mapped levels become partitioning levels so each partition holds a consistent join key.
		partitioningLevels.addAll(mapping.keySet());
	}

	@Override
	public final void mapToFullLocation(
			I context,
			IPointLocationReader primitiveRetrievalLocation,
			IAggregatesLocationResult aggregates,
			IPointLocationBuilder targetLocationBuilder,
			IAnalysisAggregationProcedure.ResultConsumer consumer) {
		context.forEach(
				primitiveRetrievalLocation,
				targetLocationBuilder,
				consumer);
	}

	private boolean isWorkingForThisScope(
			IActivePivotVersion pivot,
			ILocationBuilder location,
			AllFilters filters,
			IJoinMeasure measure) {
		// For a measure not in the supported join measures, the procedure works only if some
		// handled hierarchy is expressed or restricted.
		if (!isMeasureSupportedByProcedure(measure)) {
			// When we are not working for that measure, we return true iff some handled hierarchy is expressed or
			// restricted by the filter.
			return this.handledHierarchiesAreExpressedOrRestricted(location, filters.getSecurityAndFilter());
		}
		// Non single-value aggregations need no level depth, so every scope is accepted.
		if (!isDepthDependent(measure)) { return true; }
		return handleLookupMeasure(pivot, location.getBaseLocation(), filters, measure);
	}

	/**
	 * Checks that every required level is either expressed in the location or restricted to a single member by an
	 * equality filter.
	 */
	private boolean handleLookupMeasure(
			IActivePivotVersion pivot,
			ILocation location,
			AllFilters filters,
			IJoinMeasure measure) {
		// Only single-value measures reach this point.
		assert isDepthDependent(measure) : measure;

		// 0. Get all required levels that are not expressed in the location.
		final Set<ILevelInfo> levelsNotExpressed = new // Could be QSet for faster contains but wouldn't help much.
			HashSet<>();
		for (ILevelInfo level : this.requiredLevels) {
			final boolean isAtOrBelow = LocationUtil.isAtOrBelowLevel(location, level);
			if (!isAtOrBelow) {
				levelsNotExpressed.add(level);
			}
		}

		// Levels that are not expressed may still be restricted to a single member by the filters.
		if (!levelsNotExpressed.isEmpty()) {
			final Set<IHierarchyInfo> hierarchiesToVisit =
					levelsNotExpressed.stream().map(ILevelInfo::getHierarchyInfo).collect(Collectors.toSet());

			// 1. Visit the filter to get the level conditions
			final Map<IHierarchyInfo, Map<ILevelInfo, List<com.ixdaro.tech.core.api.filtering.ICondition>>> conditionPerLevel =
					ConditionPerLevelExtractor.extractConditionPerLevel(
							pivot,
							hierarchiesToVisit,
							filters);
			conditionPerLevel.forEach(
					(h, condByLevel) -> condByLevel.forEach(
							(l, conds) -> {
								// Only a lone equality condition pins a level to one member;
								// multiple conditions or other kinds leave the level unresolved.
								if (conds.size() == 1 && conds.get(0) instanceof EqualCondition) {
									levelsNotExpressed.remove(l);
								}
							}));
		}

		// 2. Return true if all levels were expressed or restricted.
		return levelsNotExpressed.isEmpty();
	}

	protected boolean isMeasureSupportedByProcedure(IJoinMeasure measure) {
		// Measures are matched by name, not identity; a null measure is never supported.
		return null != measure && supportedJoinMeasures.stream().anyMatch(m -> m.getName().equals(measure.getName()));
	}

	/**
	 * Returns if a depth level is required to compute this measure.
	 */
	protected static boolean isDepthDependent(IJoinMeasure measure) {
		// Only the SINGLE_VALUE aggregation depends on depth.
		return measure.getAggregationFunction().key().equals("SINGLE_VALUE");
	}

	/**
	 * Return false if we can ignore the requests (for instance if the filters cannot be handled)
	 */
	@Override
	public final boolean buildRequestScope(
			ILocationBuilder location,
			ICubeFilter securityAndFilters,
			IJoinMeasure joinMeasure,
			IActivePivotVersion pivot,
			Collection<IMeasureMember> underlyingMeasures) {

		// Security is intersected first, so the scope check sees what the user can actually see.
		final AllFilters allFilters = CubeFilterUtil.intersectWithSecurity(securityAndFilters, pivot.getContext());
		// Join hierarchies must not carry OR filters, since they are translated into store
		// conditions.
		allFilters.ensureNoOrOn(
				hierarchies.stream()
						.map(h -> h.getHierarchyInfo().getIdentifier())
						.toArray(HierarchyIdentifier[]::new));

		if (!isWorkingForThisScope(pivot, location, allFilters, joinMeasure)) { return false; }

		// Expand the required levels of the hierarchies that are mapped but NOT handled.
		for (int[] ordinals : mappingIndices.values()) {
			// +1 because of the ALL hierarchy
			final IHierarchy hier = pivot.getHierarchies().get(ordinals[0] + 1);
			final ILevelInfo lvl = hier.getLevels().get(ordinals[1]);
			// Handled hierarchies are resolved by the join itself; other required levels must come
			// from the location.
			if (requiredLevels.contains(lvl) && !getHandledHierarchies().contains(hier)) {
				location.expandToLevel(lvl);
			}
		}

		return true;
	}

	protected final boolean handledHierarchiesAreExpressedOrRestricted(
			ILocation location,
			ICubeFilter securityAndFilters) {
		// Without handled hierarchies nothing can be expressed, so the answer is false.
		if (getHandledHierarchies().isEmpty()) { return false; }
		ISubCubeProperties subCube = CubeFilter.getUnderlyingSubCube(securityAndFilters);
		TIntObjectMap<InternalLocationUtil.HasAnalysisLevelCoordinatesResult> expressedHierarchies =
				InternalLocationUtil.collectExpressedAnalysisHierarchies(
						location,
						subCube,
						null/*all dimensions matter*/,
						hierarchicalMapping);

		for (IHierarchy h : getHandledHierarchies()) {
			if (expressedHierarchies.containsKey(h.getOrdinal())) { return true; }
		}
		return false;
	}

	/** @return true if none of the handled hierarchies are restricted nor its available levels expressed. */
	protected final boolean acceptAllLocations(ILocation location, ICubeFilter securityAndFilters) {
		// A null filter when there are no underlying levels means only the location is considered.
		return !handledHierarchiesAreExpressedOrRestricted(
				location,
				underlyingLevels.isEmpty() ? null/*nothing matters*/ : securityAndFilters);
	}

	protected static ICondition mergeConditions(List<ICondition> conditions) {
		// AND-ed conditions are normalized without type casting; the null argument is passed
		// through as given.
		return new ConditionNormalizer().normalizeConditionWithoutTypeCasting(BaseConditions.and(conditions), null);
	}

}
