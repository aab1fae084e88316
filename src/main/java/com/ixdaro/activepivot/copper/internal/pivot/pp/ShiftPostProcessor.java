package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.copper.private_.measure.ShiftMeasure;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.ALocationShiftPostProcessor;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.copper.agg.ConditionPerLevelExtractor;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationBuilder;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.api.query.result.IPointProcedure;
import com.ixdaro.activepivot.core.intf.internal.context.filter.AllFilters;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.chunks.api.arrays.IWritableArray;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.chunks.internal.impl.ChunkObject;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.OrCondition;
import com.ixdaro.tech.core.api.function.SerializableConsumer;
import com.ixdaro.tech.core.internal.trove.impl.QIntIntHashMap;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Post-processor for the shift measure.
 */
public class ShiftPostProcessor extends ALocationShiftPostProcessor implements IDistributedPostProcessor {

	public static final String TYPE = "CopperII.Shift";

	public static final String SHIFT_OPERATIONS_PROPERTY_NAME = "shifter";

	public static final String CONDITIONS_PROPERTY_NAME = "conditions";

	public static final String LEVEL_CONDITIONS_PROPERTY_NAME = "levelCondition";

	private Collection<LambdaShiftOperation> lambdaShiftOperations;

	/* Maps { hierarchyIndex, { levelOrdinal, Action }} */
	protected Map<Integer, Map<Integer, ShiftOperation>> actions;
	/** All levels that are shifted. */
	protected Collection<ILevelInfo> shiftLevels = new ArrayList<>();
	/** All the levels that are used as values in level shift operations. */
	protected Collection<ILevelInfo> valueLevels = new ArrayList<>();
	/* Maps hierarchy indexes to the depth of their locations. */
	protected TIntIntMap locationDepths;
	/**
	 * Maps hierarchy indexes to the minimal depth to read.
	 */
	protected TIntIntMap minimalDepths;

	protected TIntIntMap maximalDepths;

	/**
	 * Maps hierarchy indexes to the first level that must not be prefetched.
	 */
	protected TIntIntMap maxDepthsToPrefetch;

	public ShiftPostProcessor(String plugin, IPostProcessorCreationContext context) {
		super(plugin, context);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	/**
	 * Initializes the post-processor by reading the options from the properties and building
	 * appropriate shift operations.
	 */
	@Override
	public void init(Properties properties) throws IxdaRoException {
		// The parent must be initialized first, because the operation getters resolve levels
		// through getActivePivot().
		super.init(properties);

		final Collection<LambdaShiftOperation> lambdaOperations = getLambdaOperations(properties);
		final Collection<ConditionShiftOperation> conditionOperations = getConditionOperations(properties);
		final Collection<LevelShiftOperation> levelOperations = getLevelOperations(properties);

		// Types are validated before any derived map is built, so bad input fails init without
		// leaving partial state.
		validateTypesForConditionShifts(conditionOperations);
		validateTypesForLevelShifts(levelOperations);

		this.actions = buildActions(lambdaOperations, conditionOperations, levelOperations);

		this.shiftLevels = collectShiftLevels(lambdaOperations, conditionOperations, levelOperations);
		this.valueLevels = collectValueLevels(levelOperations);

		this.maxDepthsToPrefetch = computeMaximalDepthsToPrefectch(shiftLevels, valueLevels);
		// Must run after buildActions, since the minimal depths come in part from the gaps in
		// actions.
		this.minimalDepths = computeMinimalDepths(actions, lambdaOperations, levelOperations);
		this.maximalDepths = computeMaximalDepths(levelOperations);

		this.locationDepths = computeLocationDepth(actions);
		this.lambdaShiftOperations = lambdaOperations;

		// Value levels of a hierarchy must be consecutive.
		checkValueLevels(levelOperations);
	}

	/**
	 * Validates that shift types are correct.
	 *
	 * @param shifts shifts
	 */
	protected void validateTypesForConditionShifts(final Collection<ConditionShiftOperation> shifts) {
		for (final ShiftPostProcessor.ConditionShiftOperation shift : shifts) {
			final ILevelInfo levelInfo = shift.level;

			// The undictionarized type is boxed so that a primitive level accepts values of its
			// wrapper class.
			final int levelOutputType = levelInfo.getDataType().getUndictionarizedDataType();
			final Class<?> klass = Types.getTypeClass(Types.boxedType(levelOutputType));

			if (!klass.isAssignableFrom(shift.value.getClass())) {
				throw new UserErrorException(
						String.format("Cannot shift level %s to %s (%s) as the level expects values of type %s",
								  levelInfo.getIdentifier(),
								  shift.value,
								  shift.value.getClass().getSimpleName(),
								  Types.toString(levelOutputType)));
			}
		}
	}

	/**
	 * Validates that the types of the shift levels and the value level are correct.
	 *
	 * @param shifts shifts
	 */
	protected void validateTypesForLevelShifts(final Collection<LevelShiftOperation> shifts) {
		for (final ShiftPostProcessor.LevelShiftOperation shift : shifts) {
			final ILevelInfo levelInfo = shift.level;
			final ILevelInfo valueInfo = shift.valueLevel;

			final ContentType levelType = levelInfo.getDataType().getContentType();
			final ContentType valueType = valueInfo.getDataType().getContentType();

			// Only the content types are compared, and they must match exactly.
			if (levelType != valueType) {
				throw new UserErrorException("Operation using "
						+ valueInfo.getIdentifier()
						+ " to shift "
						+ levelInfo.getIdentifier()
						+ " is impossible because types are not compatible: "
						+ valueInfo.getDataType()
						+ " -> "
						+ levelInfo.getDataType()
						+ ".");
			}
		}
	}

	/**
	 * Gets the lambda shift operations from the properties.
	 *
	 * @param properties map containing properties broadcast from Copper
	 * 
	 * @return lambda shift operations
	 */
	private Collection<LambdaShiftOperation> getLambdaOperations(final Properties properties) {
		final Object shiftOperationsProperty = properties.get(SHIFT_OPERATIONS_PROPERTY_NAME);
		if (shiftOperationsProperty != null) {
			final List<LambdaShiftOperation> operations = new ArrayList<>();
			// The property is expected to hold a list of this element type; any other value fails
			// at this cast.
			final List<ShiftMeasure.LambdaShift> list = (List<ShiftMeasure.LambdaShift>) shiftOperationsProperty;
			for (final ShiftMeasure.LambdaShift shiftOperation : list) {
				final List<ILevelInfo> l = new ArrayList<>();
				for (final LevelIdentifier lc : shiftOperation.levels) {
					final ILevelInfo level = HierarchiesUtil.getLevel(getActivePivot(), lc);
					l.add(level);
				}
				final LambdaShiftOperation operation = new LambdaShiftOperation(
						l,
						shiftOperation.func);
				operations.add(operation);
			}
			return operations;
		}
		return Collections.emptyList();
	}

	/**
	 * Returns shift operations for condition.
	 *
	 * @param properties map containing properties broadcast from Copper
	 *
	 * @return Returns shift operations for condition.
	 */
	protected Collection<ConditionShiftOperation> getConditionOperations(final Properties properties) {
		final Object conditionsProperty = properties.get(CONDITIONS_PROPERTY_NAME);
		if (conditionsProperty != null) {
			final List<ConditionShiftOperation> operations = new ArrayList<>();
			final List<ShiftMeasure.ConditionShift> list = (List<ShiftMeasure.ConditionShift>) conditionsProperty;
			for (final ShiftMeasure.ConditionShift c : list) {
				final LevelIdentifier lc = c.level;
				final ILevelInfo level = HierarchiesUtil.getLevel(getActivePivot(), lc);
				final Object value = c.value;
				operations.add(new ConditionShiftOperation(level, value));
			}
			return operations;
		}
		return Collections.emptyList();
	}

	/**
	 * Returns shift operations for level.
	 *
	 * @param properties map containing properties broadcast from Copper
	 *
	 * @return Returns list of shift operations for level.
	 */
	protected Collection<LevelShiftOperation> getLevelOperations(final Properties properties) {
		final Object levelConditionsProperty = properties.get(LEVEL_CONDITIONS_PROPERTY_NAME);
		if (levelConditionsProperty != null) {
			final List<LevelShiftOperation> operations = new ArrayList<>();
			final List<ShiftMeasure.LevelShift> list = (List<ShiftMeasure.LevelShift>) levelConditionsProperty;
			for (final ShiftMeasure.LevelShift c : list) {
				final LevelIdentifier levelIdentifier = c.level;
				final LevelIdentifier valueLevelIdentifier = c.valueLevel;
				final ILevelInfo level = HierarchiesUtil.getLevel(getActivePivot(), levelIdentifier);
				final ILevelInfo valueLevel = HierarchiesUtil.getLevel(getActivePivot(), valueLevelIdentifier);
				final LevelShiftOperation op = new LevelShiftOperation(level, valueLevel);
				operations.add(op);
			}
			return operations;
		}
		return Collections.emptyList();
	}

	/**
	 * Aggregates all the actions to apply for each (hierarchy, level) couple.
	 *
	 * @param lambdaOperations self shift actions
	 * @param conditionOperations inline shift actions
	 * @param levelOperations level shift actions
	 *
	 * @return all the actions to apply indexed by hierarchy index and level ordinal
	 */
	private static Map<Integer, Map<Integer, ShiftOperation>> buildActions(
			final Collection<LambdaShiftOperation> lambdaOperations,
			final Collection<ConditionShiftOperation> conditionOperations,
			final Collection<LevelShiftOperation> levelOperations) {
		final Map<Integer, Map<Integer, ShiftOperation>> actions = new HashMap<>();

		// Lambda, then condition, then level operations: for the same (hierarchy, level) pair a
		// later put replaces an earlier one, so a level shift overrides a condition shift, which
		// overrides a lambda.
		for (final LambdaShiftOperation operation : lambdaOperations) {
			for (final ILevelInfo level : operation.levels) {
				// Hierarchy info ordinals are one higher than the hierarchy index used in range
				// locations, hence the -1 here and throughout.
				actions.computeIfAbsent(level.getHierarchyInfo().getOrdinal() - 1, i -> new HashMap<>())
						.put(level.getOrdinal(), operation);
			}
		}

		for (final ConditionShiftOperation operation : conditionOperations) {
			final ILevelInfo level = operation.level;
			actions
					.computeIfAbsent(level.getHierarchyInfo().getOrdinal() - 1, i -> new HashMap<>())
					.put(level.getOrdinal(), operation);
		}

		for (final LevelShiftOperation operation : levelOperations) {
			final ILevelInfo level = operation.level;
			actions
					.computeIfAbsent(level.getHierarchyInfo().getOrdinal() - 1, i -> new HashMap<>())
					.put(level.getOrdinal(), operation);
		}

		return actions;
	}

	/**
	 * Computes the maximum allowed depth to prefetch for each hierarchy.
	 * <p>
	 * It is the first level that is used as value to shift another level and is not shifted itself.
	 *
	 * @param rewrittenLevels shifted levels
	 * @param valueLevels level whose values are used to shift values
	 *
	 * @return A map (hierarchy index, level) where the level indicates the first level for each
	 *         hierarchy that must be ignored during queries and prefetch.
	 */
	protected static TIntIntMap computeMaximalDepthsToPrefectch(final Collection<ILevelInfo> rewrittenLevels,
	                                                            final Collection<ILevelInfo> valueLevels) {
		final TIntIntMap valueLevelsToIgnore = new QIntIntHashMap();
		final int noEntryValue = valueLevelsToIgnore.getNoEntryValue();
		// Value levels that are also shifted are skipped, as their coordinates are rewritten
		// anyway. Per hierarchy the smallest ordinal wins, and ordinal 0 is never recorded.
		for (final ILevelInfo valueLevel : valueLevels) {
			if (rewrittenLevels.contains(valueLevel)) {
				continue;
			}

			final int hierarchyIdx = valueLevel.getHierarchyInfo().getOrdinal() - 1;
			final int lvlIdx = valueLevel.getOrdinal();
			final int currentRestriction = valueLevelsToIgnore.get(hierarchyIdx);

			if (lvlIdx > 0 && (currentRestriction == noEntryValue || currentRestriction > lvlIdx)) {
				valueLevelsToIgnore.put(hierarchyIdx, lvlIdx);
			}
		}
		return valueLevelsToIgnore;
	}

	/**
	 * Get all the levels that are shifted.
	 * 
	 * @param lambdaOperations lambda shift operations
	 * @param conditionOperations condition operations
	 * @param levelOperations level operations
	 * @return the collected levels
	 */
	private static Collection<ILevelInfo> collectShiftLevels(
			Collection<LambdaShiftOperation> lambdaOperations,
			Collection<ConditionShiftOperation> conditionOperations,
			Collection<LevelShiftOperation> levelOperations) {
		return Stream.of(lambdaOperations.stream()
				.flatMap(op -> op.levels.stream()),
				conditionOperations.stream()
						.map(op -> op.level),
				levelOperations.stream()
						.map(op -> op.level))
				.flatMap(Function.identity())
				.collect(Collectors.toSet());
	}

	/**
	 * Get all the levels that are used to shift other levels.
	 * 
	 * @param levelOperations level operations
	 * @return the collected levels
	 */
	protected static Set<ILevelInfo> collectValueLevels(Collection<LevelShiftOperation> levelOperations) {
		return levelOperations
				.stream()
				.map(op -> op.valueLevel)
				.collect(Collectors.toSet());
	}

	/**
	 * Computes the minimal depth to read for each hierarchy.
	 * <p>
	 * The minimal depth is driven by:
	 * <ul>
	 * <li>gaps between the shifted levels of a hierarchy,</li>
	 * <li>the levels read by lambda shifts,</li>
	 * <li>the value levels of level shifts.</li>
	 * </ul>
	 *
	 * @param actions map of shift actions
	 * @param lambdaOperations lambda shifts
	 * @param levelOperations level shifts
	 *
	 * @return the map indicating the minimal required depth for each hierarchy
	 */
	private static TIntIntMap computeMinimalDepths(
			final Map<Integer, Map<Integer, ShiftOperation>> actions,
			final Collection<LambdaShiftOperation> lambdaOperations,
			final Collection<LevelShiftOperation> levelOperations) {
		// Requested depth because of the shift operations themselves.
		final TIntIntMap requiredLevels = new QIntIntHashMap();
		for (final Map.Entry<Integer, Map<Integer, ShiftOperation>> entry : actions.entrySet()) {
			final int requiredOrdinal = getHierarchyRequiredOrdinal(entry.getValue());
			if (requiredOrdinal > 0) {
				// The stored value is a depth, not an ordinal, hence the +1: a required ordinal of
				// 2 means reading depth 3. A required ordinal of 0 adds no constraint, so no entry
				// is written.
				requiredLevels.put(entry.getKey(), requiredOrdinal + 1);
			}
		}

		// Requested depth because of the values needed for lambda shifts.
		for (final LambdaShiftOperation operation : lambdaOperations) {
			for (final int[] level : operation.levelsMap) {
				addRequiredLevel(requiredLevels, level);
			}
		}

		// Requested depth because of the values needed for level shifts.
		for (final LevelShiftOperation operation : levelOperations) {
			addRequiredLevel(requiredLevels, operation.valueLevelMap);
		}

		return requiredLevels;
	}

	/**
	 * Computes, for each hierarchy, the depth just below the deepest value level used by level shifts.
	 * 
	 * @param levelOperations level operations
	 * @return the maximal depth map
	 */
	protected static TIntIntMap computeMaximalDepths(final Collection<LevelShiftOperation> levelOperations) {
		if (levelOperations.isEmpty()) {
			return QIntIntHashMap.EMPTY_MAP;
		}
		final TIntIntMap result = new QIntIntHashMap();

		for (LevelShiftOperation operation : levelOperations) {
			final int hierarchyIdx = operation.valueLevelMap[0];
			final int levelIdx = operation.valueLevelMap[1];
			// Keeps the deepest value level per hierarchy. For value ordinals 2 then 1 the first
			// puts depth 3 and the second is skipped because 3 > 1; the reverse order gives 2,
			// then 3.
			final int depth = result.get(hierarchyIdx);
			if (depth != result.getNoEntryValue() && depth > levelIdx) {
				// not the upper bound for this hierarchy
				continue;
			}
			result.put(hierarchyIdx, levelIdx + 1);
		}
		return result;
	}

	/**
	 * Adds the new minimal depth for the hierarchy of given level map to the minimal depths map.
	 * The minimal depth of the hierarchy is only updated if it is not already defined, or if the new minimal depth is
	 * higher.
	 *
	 * @param minimalDepths minimal depths
	 * @param levelMap level map
	 */
	protected static void addRequiredLevel(final TIntIntMap minimalDepths, final int[] levelMap) {
		final int hierarchyOrdinal = levelMap[0];
		final int levelOrdinal = levelMap[1];
		final int depth = minimalDepths.get(hierarchyOrdinal);

		// The depth stored is always levelOrdinal + 1, and it only grows: a stored depth of 3 with
		// levelOrdinal 2 stays 3, while levelOrdinal 3 raises it to 4.
		if (depth == minimalDepths.getNoEntryValue()) {
			minimalDepths.put(hierarchyOrdinal, levelOrdinal + 1);
		} else if (depth <= levelOrdinal) {
			minimalDepths.put(hierarchyOrdinal, levelOrdinal + 1);
		}
	}

	/**
	 * This method finds the deepest level that must be retrieved for the shift actions of the
	 * hierarchy passed as an argument.
	 * <p>
	 * This is the lowest level that is required for the shift to be computed.
	 *
	 * @param hierarchyOperations Shift actions for one given hierarchy, indexed by their target level.
	 *
	 * @return the shift position of the lowest shift operations, 0 if the hierarchy needs not
	 *         point data from the cube.
	 */
	protected static int getHierarchyRequiredOrdinal(final Map<Integer, ShiftOperation> hierarchyOperations) {
		// Ordinals sorted deepest first. For shifted ordinals {4, 3, 1}: 4-3 is 1, but 3-1 is 2,
		// so ordinal 2 is the gap and is returned. With no gap, e.g. {3, 2}, the result is 2-1 =
		// 1, the level just above the highest shifted one.
		final int[] ordinals = hierarchyOperations
				.keySet()
				.stream()
				.sorted(Comparator.reverseOrder())
				.mapToInt(Integer::intValue)
				.toArray();
		// The map is never empty here because buildActions only creates a hierarchy entry right
		// before putting into it; an empty map would fail on ordinals[-1] below.
		for (int i = 0; i < ordinals.length - 1; i++) {
			final int current = ordinals[i];
			final int next = ordinals[i + 1];
			if (current - next > 1) {
				// Found a missing ordinal
				return current - 1;
			}
		}
		// No gap between the shifted levels: only the levels above the highest one are required.
		return Math.max(0, ordinals[ordinals.length - 1] - 1);
	}

	/**
	 * Computes a map that indicates the requested depth for each hierarchy.
	 *
	 * @param actions shift actions, indexed by hierarchy and level
	 * @return the requested map
	 */
	protected TIntIntMap computeLocationDepth(
			final Map<Integer, Map<Integer, ShiftOperation>> actions) {
		final TIntIntMap result = new QIntIntHashMap(actions.size());
		for (final Map.Entry<Integer, Map<Integer, ShiftOperation>> entry : actions.entrySet()) {
			entry
					.getValue()
					.keySet()
					.stream()
					.mapToInt(Integer::intValue)
					.max()
					.ifPresent(maxOrdinal -> result.put(entry.getKey(), maxOrdinal + 1));
		}
		return result;
	}

	/**
	 * Performs a sanity check on the levels used as values in level operations.
	 * This makes sure no levels were passed over since it is not supported by Copper.
	 *
	 * @param operations the level shift operations
	 */
	protected void checkValueLevels(final Collection<LevelShiftOperation> operations) {
		// Groups value levels by hierarchy index. Within a hierarchy the sorted ordinals may
		// repeat (a difference of 0) but must not skip one: {1, 3} fails with ordinal 2 reported
		// as missing.
		final Map<Integer, ArrayList<LevelShiftOperation>> levelShifts = operations.stream()
				.collect(Collectors.groupingBy(op -> op.valueLevelMap[0], Collectors.toCollection(ArrayList::new)));
		levelShifts.forEach((hierarchy, ops) -> {
			// A single value level cannot have a gap.
			if (ops.size() == 1) {
				return;
			}
			ops.sort(Comparator.comparingInt(op -> op.valueLevelMap[1]));
			int prev = ops.get(0).valueLevelMap[1];
			for (int i = 1, end = ops.size(); i < end; i++) {
				final LevelShiftOperation operation = ops.get(i);
				final int ordinal = operation.valueLevelMap[1];
				if (ordinal - prev > 1) {
					// getHierarchies() is indexed by hierarchy ordinal, which is one above the
					// stored index.
					final ILevelInfo missingLevel = getActivePivot().getHierarchies()
							.get(hierarchy + 1)
							.getLevels()
							.get(prev + 1);
					throw new UserErrorException(
							"Some levels of hierarchy "
									+ operation.valueLevel.getHierarchyInfo().getName()
									+ " ("
									+ operation.valueLevel.getHierarchyInfo().getDimensionInfo().getName()
									+ ") are used"
									+ " as parameter values in "
									+ this.name
									+ " but Copper only supports this with "
									+ "consecutive levels."
							+ "First missing level: " + missingLevel.getName());
				}
				prev = ordinal;
			}
		});
	}

	@Override
	protected IPrefetcher<?> createShiftedLocationPrefetcher() {
		return new ShiftPrefetcher("LocationShiftPrefetcher", this, pivot,
				this.underlyingMeasures.stream()
						.map(measuresProvider::getMeasure)
						.collect(Collectors.toSet()));
	}

	@Override
	protected ILocation shiftLocation(ILocation evaluationLocation) {
		// Shifting is done per point by ShiftEvaluationProcedure; this path is never meant to be
		// reached.
		throw new UnsupportedOperationException("This location shift postprocessor implementation should not use shiftLocation() method.");
	}

	@Override
	protected IPointProcedure createProcedure(IAggregatesRetrievalResult readResult,
			IAdvancedAggregatesRetriever retriever) {
		return new ShiftEvaluationProcedure(readResult, retriever);
	}

	@Override
	public void reduce(ILocation location, List<IAggregatesRetrievalResult> partialResults, IPostProcessedRetrievalResultWriter writer) {
		// Partial results are contributed as they are, without further combining.
		writer.contributeAll(partialResults);
	}

	/**
	 * Adds the range levels of the location that are neither shifted nor used as values to the partitioning levels,
	 * and excludes shift levels and value levels from the partitioning levels.
	 *
	 * @param location Location on which the post-processor is configured
	 * @param partitioningLevels Levels used as partitioning criteria
	 */
	@Override
	public void setPartitioningLevels(ILocation location, Collection<ILevelInfo> partitioningLevels) {
		super.setPartitioningLevels(location, partitioningLevels);
		// Negative ordinals are always accepted; otherwise a range level is added only when it is
		// neither shifted nor used as a value.
		InternalLocationUtil.computeRangeLevels(
				location,
				getActivePivot().getHierarchies(),
				(hierarchyIdx, levelOrdinal) -> levelOrdinal < 0 || Stream.concat(shiftLevels.stream(),
								valueLevels.stream())
						.noneMatch(l -> l.getHierarchyInfo().getOrdinal() == hierarchyIdx + 1
								&& l.getOrdinal() == levelOrdinal),
				() -> partitioningLevels);
		// Shifted and value levels are removed even when the parent class added them, because
		// their coordinates differ between the evaluated and the read locations.
		partitioningLevels.removeAll(shiftLevels);
		partitioningLevels.removeAll(valueLevels);
	}

	/**
	 * Determines whether a post-processor can be distributed on given distributing levels.
	 * For a shift pp to be distributable, it must not need to access values outside of the partition on which it is
	 * evaluated.
	 * Given the action levels and value levels, this will be the case if and only if each distributing levels is placed
	 * above the location, and every shifting/value level is under the distributing level in its hierarchy.
	 *
	 * @param location location of the post-processed measure
	 * @param distributingLevels levels used to distribute post-processor evaluation
	 * @return whether this post-processor can be distributed on these levels
	 */
	@Override
	public boolean canBeDistributed(ILocation location, Collection<ILevelInfo> distributingLevels) {
		// With no distributing levels there is nothing to constrain.
		if (distributingLevels.isEmpty()) {
			return true;
		}
		final Collection<ILevelInfo> deepestDistributingLevels = InternalHierarchiesUtil.keepDeepestLevels(distributingLevels);

		// Requires a strict >: a shifted or value level equal to the distributing level would read
		// coordinates from other partitions.
		return deepestDistributingLevels.stream().allMatch(distLevel -> LocationUtil.isAtOrBelowLevel(location, distLevel)
				&& Stream.concat(shiftLevels.stream(), valueLevels.stream())
						.filter(shiftLevel -> shiftLevel.getHierarchyInfo().getOrdinal()
								== distLevel.getHierarchyInfo().getOrdinal())
						.allMatch(shiftLevel -> shiftLevel.getOrdinal() > distLevel.getOrdinal()));
	}

	/**
	 * A post-processor procedure used to compute shift on aggregated data.
	 */
	protected class ShiftEvaluationProcedure
			extends ALocationShiftPostProcessor.EvaluationProcedure {

		protected final ProxyChunkObject chunkObject;

		/**
		 * Constructor.
		 *
		 * @param readResult read result context used by the procedure
		 * @param retriever cube accessor
		 */
		public ShiftEvaluationProcedure(final IAggregatesRetrievalResult readResult,
										final IAdvancedAggregatesRetriever retriever) {
			super(readResult, retriever);
			// The chunk size is the sum of the level counts of all lambdas, and rangeCoordinates
			// lists their range indexes in the same order. This alignment is what lets offset +
			// position address both.
			final TIntList rangeCoordinatesList = new TIntArrayList();
			int levelOffset = 0;
			for (final LambdaShiftOperation op : ShiftPostProcessor.this.lambdaShiftOperations) {
				levelOffset += op.levelsMap.length;
				for (int i = 0; i < op.levelsMap.length; i++) {
					rangeCoordinatesList.add(this.readResultBuilder.getRangeCoordIndex(op.levelsMap[i][0],
																						  op.levelsMap[i][1]));
				}
			}
			chunkObject = new ProxyChunkObject(levelOffset,
											   this.readResultBuilder,
											   rangeCoordinatesList.toArray(),
											   ShiftPostProcessor.this.getActivePivot());
		}

		@Override
		protected ILocation shiftLocation(IPointLocationBuilder builder, final IPointLocationReader evaluationLocation) {
			// Start from the evaluation coordinates; discrete shifts then overwrite only the
			// levels they target, leaving the other coordinates unchanged.
			this.readResultBuilder.setCoordinatesFrom(evaluationLocation);
			// Apply shift to discrete shifts.
			for (final Map.Entry<Integer, Map<Integer, ShiftOperation>> hierarchyEntry : ShiftPostProcessor.this.actions
					.entrySet()) {
				final int hierarchyIdx = hierarchyEntry.getKey();
				for (final Map.Entry<Integer, ShiftOperation> levelEntry : hierarchyEntry.getValue()
						.entrySet()) {
					final int levelIdx = levelEntry.getKey();
					final int rangeIdx = this.readResultBuilder.getRangeCoordIndex(hierarchyIdx, levelIdx);
					// A negative range index means the level is not part of the read result, so
					// nothing is written for it.
					if (rangeIdx >= 0) {
						final Object value = levelEntry.getValue().shiftLocation(evaluationLocation);

						// Only lambda operations return null here; they are applied in the second
						// loop, after all discrete shifts.
						if (value == null) {
							// Lambda shifts are applied below.
							assert levelEntry.getValue() instanceof LambdaShiftOperation : levelEntry;
							continue;
						}
						final boolean written = writeCoordinate(ShiftPostProcessor.this.getActivePivot(), this.readResultBuilder, rangeIdx, value);
						// A rejected value means no shifted location exists for this point;
						// returning null skips it.
						if (!written) {
							return null;
						}
					}
				}
			}

			// Apply shifts that are only performed on some coordinates.
			for (final LambdaShiftOperation op : ShiftPostProcessor.this.lambdaShiftOperations) {
				final int[][] levelsMap = op.levelsMap;
				for (int index = 0; index < levelsMap.length; index++) {
					// The trick here is to use the original location.
					if (evaluationLocation.getLevelDepth(levelsMap[index][0]) - 1 < levelsMap[index][1]) {
						// The location is not deep enough for this lambda.
						this.chunkObject.reset();
						return this.readResultBuilder.buildWithoutReset();
					}
					this.chunkObject.write(index, evaluationLocation.getCoordinate(levelsMap[index][0],
																					  levelsMap[index][1]));
				}
				// Writes from here until the flag is cleared go to the builder. The coordinates
				// written before this point stay in the chunk for the lambda to read.
				this.chunkObject.writeInBuilder = true;
				op.func.accept(this.chunkObject);

				this.chunkObject.writeInBuilder = false;
				// Advance by this lambda's level count so the next lambda's positions 0..n-1 land
				// on its own slice of the shared chunk and of rangeCoordinates.
				this.chunkObject.incOffset(levelsMap.length);
				// Any write rejected by the builder during the lambda clears valid, and the point
				// is dropped.
				if (!this.chunkObject.valid) {
					this.chunkObject.reset();
					return null;
				}
			}
			this.chunkObject.reset();
			return this.readResultBuilder.buildWithoutReset();
		}
	}

	/**
	 * Wrapper over {@link IPointLocationBuilder#trySetCoordinate(int, Object)} that reports the target level in the
	 * exception thrown when the value has an incompatible type.
	 *
	 * @param pivot        Pivot being queried
	 * @param builder      Builder to set the coordinate
	 * @param rangeIdx     Range index of the coordinate to set
	 * @param value        Value of the coordinate to set
	 * @return Whether value was accepted.
	 */
	protected static boolean writeCoordinate(final IActivePivot pivot,
			final IPointLocationBuilder builder,
			final int rangeIdx,
			final Object value) {
		try {
			// A false return is passed on to the caller. Only a type mismatch is turned into an
			// exception, which names the target level.
			return builder.trySetCoordinate(rangeIdx, value);
		} catch (final ClassCastException cce) {
			final int hierarchyIdx = builder.getHierarchy(rangeIdx);
			final int levelIdx = builder.getLevel(rangeIdx);
			// The stored hierarchy index is converted back to a hierarchy ordinal with +1 before
			// the lookup.
			final ILevelInfo levelInfo = pivot.getHierarchies().get(hierarchyIdx + 1).getLevels().get(levelIdx);
			throw new IxdaRoRuntimeException(
					String.format("Cannot write value %s (%s) into %s@%s@%s", value,
							value == null ? "<unknown>" : value.getClass().getSimpleName(), levelInfo.toString(),
							levelInfo.getHierarchyInfo().getName(), levelInfo.getHierarchyInfo().getDimensionInfo().getName()), cce);
		}
	}

	/**
	 * A vector used to communicate the shift information to the user.
	 */
	protected static class ProxyChunkObject extends ChunkObject<Object> {

		/** Serial UID. */
		private static final long serialVersionUID = 1L;

		protected final transient IPointLocationBuilder builder;

		protected final int[] rangeCoordinates;

		protected final transient IActivePivot pivot;

		/** The offset of the positions of the current lambda operation in this chunk. */
		protected int offset;

		/** Whether we write in the normal array store or in the builder. */
		protected boolean writeInBuilder;

		/** Whether this chunk object is still valid. */
		protected boolean valid;

		/**
		 * Constructor.
		 *
		 * @param chunkSize size
		 * @param builder builder into which the shifted values are written
		 * @param rangeCoordinates range coordinates
		 * @param pivot associated pivot
		 */
		public ProxyChunkObject(final int chunkSize, final IPointLocationBuilder builder, final int[] rangeCoordinates,
				final IActivePivot pivot) {
			super(chunkSize);
			this.builder = builder;
			this.rangeCoordinates = rangeCoordinates;
			this.pivot = pivot;
			// Starts at offset 0, with chunk writes and valid set.
			reset();
		}

		@Override
		public void reset() {
			this.offset = 0;
			this.writeInBuilder = false;
			this.valid = true;
		}

		public void incOffset(final int value) {
			this.offset += value;
		}

		@Override
		public void write(final int position, final Object value) {
			if (this.writeInBuilder) {
				// The &= keeps valid false once any write has been rejected, until reset().
				this.valid &= writeCoordinate(this.pivot,
										this.builder,
										this.rangeCoordinates[this.offset + position],
										value);
			} else {
				// Writes outside the lambda call are stored in the chunk at the current lambda's
				// offset, so that reads at the same position see them.
				super.write(this.offset + position, value);
			}
		}

		@Override
		public Object read(final int position) {
			return super.read(this.offset + position);
		}
	}

	/**
	 * A class which contains a lambda operation to apply on a location.
	 * <p>
	 * Multiple lambda operations could apply lambda shifts but only a few of them occur on specific
	 * coordinates. On the other hand, copper creates a user chunk having a fixed size. To be able
	 * to map this chunk to specific coordinates in the location depending on the operation we wrap
	 * each lambda in this class which keeps track of the location coordinates.
	 */
	private static class LambdaShiftOperation implements ShiftOperation {

		/** The (hierarchy index, level ordinal) pairs of the levels on which the shift operates. */
		public final int[][] levelsMap;

		/** The levels on which the shift operates. */
		public final List<ILevelInfo> levels;

		/** The actual shift operation. */
		public final SerializableConsumer<IWritableArray> func;

		/**
		 * Constructor.
		 *
		 * @param levels the levels states which coordinates will be passed to an operation
		 * @param func the operation
		 */
		public LambdaShiftOperation(final List<ILevelInfo> levels, final SerializableConsumer<IWritableArray> func) {
			this.levels = levels;
			this.func = func;

			final int nbOfLevels = levels.size();
			this.levelsMap = new int[nbOfLevels][];

			for (int levelIndex = 0; levelIndex < nbOfLevels; levelIndex++) {
				// Hierarchy infos have an ordinal one higher than the hierarchy index used in range locations.
				final ILevelInfo lvl = levels.get(levelIndex);
				// Each entry is a pair {hierarchy index, level ordinal}, in the order of the given
				// levels, which is the order in which the lambda sees its positions.
				final int hOrd = lvl.getHierarchyInfo().getOrdinal() - 1;
				final int lOrd = lvl.getOrdinal();
				this.levelsMap[levelIndex] = new int[] { hOrd, lOrd };
			}
		}

		@Override
		public Object shiftLocation(final ILocation location) {
			// Lambda shifts are handled separately.
			return null;
		}

		@Override
		public ICondition shiftCondition(ICondition condition, ICubeFilter cubeFilter, IActivePivot pivot) {
			return null;
		}
	}

	/**
	 * Operation which replaces the value at some position by a constant value.
	 */
	protected static class ConditionShiftOperation implements ShiftOperation {

		/** The coordinate map of the shifted level. */
		public final int[] levelMap;

		/** The shifted level. */
		public final ILevelInfo level;

		/** The value to set. */
		public final Object value;

		/**
		 * Constructor.
		 *
		 * @param level position to override the value of
		 * @param value overriding value
		 */
		public ConditionShiftOperation(final ILevelInfo level, final Object value) {
			this.level = level;
			this.value = value;
			this.levelMap = new int[] { level.getHierarchyInfo().getOrdinal() - 1, level.getOrdinal() };
		}

		@Override
		public Object shiftLocation(final ILocation location) {
			// The same constant is returned for every location.
			return this.value;
		}

		@Override
		public ICondition shiftCondition(ICondition condition, ICubeFilter cubeFilter, IActivePivot pivot) {
			return null;
		}
	}

	/**
	 * Shifts the level coordinate to another position.
	 */
	protected static class LevelShiftOperation implements ShiftOperation {

		/** The coordinate map of the shifted level. */
		public final int[] levelMap;

		/** The shifted level. */
		public final ILevelInfo level;

		/** The coordinate map of the level to move the coordinate from. */
		public final int[] valueLevelMap;

		/** The level to move the coordinate from. */
		public final ILevelInfo valueLevel;

		/**
		 * Constructor.
		 *
		 * @param level shifted level
		 * @param valueLevel the level to move the coordinate from
		 */
		public LevelShiftOperation(final ILevelInfo level, final ILevelInfo valueLevel) {
			this.level = level;
			this.valueLevel = valueLevel;
			this.levelMap = new int[] { level.getHierarchyInfo().getOrdinal() - 1, level.getOrdinal() };
			this.valueLevelMap = new int[] { valueLevel.getHierarchyInfo().getOrdinal() - 1, valueLevel.getOrdinal() };
		}

		@Override
		public Object shiftLocation(final ILocation location) {
			// The value level's coordinate in the location becomes the shifted level's coordinate.
			return LocationUtil.getCoordinate(location, this.valueLevel);
		}

		@Override
		public ICondition shiftCondition(ICondition condition, ICubeFilter cubeFilter, IActivePivot pivot) {
			// Uses the query conditions on the value level
			AllFilters.ensureNoOrOn(pivot.getContext(), valueLevel.getHierarchyInfo().getIdentifier());
			// Or-conditions on the value level's hierarchy are rejected first. The remaining
			// conditions on the value level become the shifted condition: none gives null, one is
			// returned as is, and several are combined with OR.
			final Map<ILevelInfo, List<ICondition>> queryConditions = ConditionPerLevelExtractor
					.extractConditionPerLevel(pivot, valueLevel.getHierarchyInfo(),
							new AllFilters(cubeFilter, null));
			final List<ICondition> valueLevelConditions = queryConditions.get(valueLevel);
			if (valueLevelConditions == null || valueLevelConditions.isEmpty()) {
				return null;
			} else if (valueLevelConditions.size() == 1) {
				return valueLevelConditions.get(0);
			} else {
				return new OrCondition(valueLevelConditions);
			}
		}
	}

	/**
	 * An operation which effectively moves all of the coordinates contained in a collection of levels to another position.
	 */
	protected interface ShiftOperation {

		/**
		 * Calculates the modified coordinate for a given location.
		 *
		 * @param location location in the cube
		 * @return the modified coordinate
		 */
		Object shiftLocation(ILocation location);

		/**
		 * Shifts a condition such that it can be applied to a shifted location.
		 *
		 * @param condition     Condition to shift
		 * @param cubeFilter    Cube filter to take into account while transforming the condition
		 * @param pivot         Pivot under which to shift
		 * @return Shifted condition
		 */
		ICondition shiftCondition(ICondition condition, ICubeFilter cubeFilter, IActivePivot pivot);
	}
}
