package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.impl.api.contextvalues.mdx.MdxContext;
import com.ixdaro.activepivot.core.impl.api.description.impl.NativeMeasureDescription;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.private_.structure.action.UnsupportedCubeAlterationAction;
import com.ixdaro.activepivot.core.impl.private_.structure.action.UpdateMeasuresAndProceduresAction;
import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPostProcessorDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructureUpdatePlan;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructureUpdaterFromMeasure;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritablePivotStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.UnsupportedCubeAlterationOperation;
import com.ixdaro.activepivot.core.intf.internal.structure.action.IUpdatePivotAction;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import lombok.NonNull;

/** Base class for a writable pivot structure. */
public abstract class AWritablePivotStructure implements IWritablePivotStructure {

	/** ID of the cube. */
	protected final String pivotId;

	/** Execution plan. */
	protected final IPivotStructureUpdatePlan plan;

	/** Application dictionary provider. */
	protected final IApplicationDictionaryProvider dictionaryProvider;

	/** Is the cube a new one or just an altered one. */
	protected final boolean isNewCube;

	/** Whether contributions are forbidden because the plan has been built. */
	protected boolean frozen = false;

	/**
	 * Constructor.
	 *
	 * @param pivotId id of the cube
	 * @param plan plan to build the update structure
	 * @param dictionaryProvider to provides dictionaries references
	 * @param isNewCube if it is a new cube
	 */
	protected AWritablePivotStructure(
			final String pivotId,
			final IPivotStructureUpdatePlan plan,
			final IApplicationDictionaryProvider dictionaryProvider,
			final boolean isNewCube) {
		this.pivotId = pivotId;
		this.plan = plan;
		this.dictionaryProvider = dictionaryProvider;
		this.isNewCube = isNewCube;
	}

	/** Process all operations described in the contribution. */
	public abstract void process();

	/**
	 * Process given measure.
	 *
	 * @param measure measure to process
	 */
	protected void process(final IMeasureMemberDescription measure) {
		updateMdxContextMeasureAliases(measure);

		// Test the measure to know if it is a post processor
		if (measure instanceof IPostProcessorDescription pp) {
			updateStructure(pp, this);
		}

	}

	/**
	 * Process Copper calculations in the contribution.
	 *
	 * <p>
	 * This method directly calls {@link #addCalculations} and resets the Copper calculations once
	 * added.
	 */
	protected void processCopperCalculations() {
		final Consumer<ICopperContext> calculations = getDescription().getCopperCalculations();
		if (calculations != null) {
			// The calculations are cleared before they run, so a second call to this method, or a
			// nested one from the calculations themselves, finds null and does not apply them
			// twice.
			getDescription().setCopperCalculations(null);
			addCalculations(calculations);
		}
	}

	@Override
	public final void addMeasure(final IMeasureMemberDescription measure) {
		ensureNotFrozen();

		final String measureName = measure.getName();

		final List<IMeasureMemberDescription> measures =
				getDescription().getMeasuresDescription().getValues();
		final Optional<IMeasureMemberDescription> optional =
				measures.stream().filter(measureDesc -> measureDesc.getName().equals(measureName)).findAny();
		optional.ifPresentOrElse(
				conflict -> {
					// Re-adding a measure equal to the existing one is a no-op: nothing is
					// replaced, processed or queued.
					if (measure.equals(conflict)) {
						return;
					}
					// Only an altered cube checks aggregate providers, since a new cube has none
					// yet. The unsupported action is queued rather than thrown, and the
					// replacement still goes ahead below.
					if (!isNewCube && isInAggregateProvider(measureName)) {
						addUnsupportedAction(
								String.format(
										"The %s measure cannot be redefined in %s cube because it is used by an aggregate provider",
										measureName, pivotId));
					}
					doReplaceMeasure(measure, conflict);
				},
				() -> measures.add(measure));

		// Runs for both new and replacing measures, so aliases and post-processor updaters always
		// see the latest definition.
		process(measure);

		addAction(new UpdateMeasuresAndProceduresAction(pivotId));
	}

	@Override
	public void addCalculations(final Consumer<ICopperContext> copperCalculations) {
		final IInternalCopperContext context = createCopperContext();
		copperCalculations.accept(context);
		context.updateStructure(this);
	}

	@Override
	public final void updateMeasureMetadata(
			final String measureName, final Consumer<IMeasureMemberDescription> updater) {
		ensureNotFrozen();
		// Collects plain measures and the join measures of aggregation procedures, so either kind
		// can be found by name. The first match wins if names repeat.
		final List<IMeasureMemberDescription> allMeasures = new ArrayList<>();

		allMeasures.addAll(getDescription().getMeasuresDescription().getValues());

		allMeasures.addAll(
				getDescription()
						.getAggregationProcedures()
						.stream()
						.map(IAnalysisAggregationProcedureDescription::getJoinMeasures)
						.flatMap(Collection::stream)
						.collect(Collectors.toList()));

		final Optional<IMeasureMemberDescription> measure =
				allMeasures.stream()
						.filter(members -> members.getName().equals(measureName))
						.findAny();

		measure.ifPresentOrElse(
				measureDesc -> updateMeasure(measureDesc, updater),
				() -> {
					// A native measure may be absent from the description until its metadata is
					// first changed. It is then created and registered once, and later calls find
					// it in the list.
					if (MeasuresUtil.isNativeMeasure(measureName)) {
						final NativeMeasureDescription nativeMeasure = new NativeMeasureDescription(measureName);
						getDescription().getMeasuresDescription().getNativeMeasures().add(nativeMeasure);
						updateMeasure(nativeMeasure, updater);
					} else {
						throw new NotFoundException(
								String.format("Measure %s was not found in cube %s", measureName, this.pivotId));
					}
				});
	}

	void doReplaceMeasure(
			@NonNull final IMeasureMemberDescription newDesc,
			@NonNull final IMeasureMemberDescription currentDesc) {
		// Check that the measure is still compatible
		final Optional<ContentType> currentType = getType(currentDesc);
		final Optional<ContentType> newType = getType(newDesc);
		// Type changes are checked only while the feature flag is off. A measure whose old or new
		// type is unknown is never blocked. An old type of OBJECT accepts any new type, but any
		// other old type must match exactly.
		if (FeatureFlagUtils.Features.ALLOW_CHANGE_MEASURE_TYPE.isDisabled()) {
			if (currentType.isPresent() && newType.isPresent()) {
				final ContentType cType = currentType.get();
				final ContentType nType = newType.get();
				if (nType != cType && cType != ContentType.OBJECT) {
					throw new UnsupportedCubeAlterationOperation(
							String.format(
									"Cannot change the output type of the existing measure %s. Expected %s but was %s",
									currentDesc.getName(), cType, nType));
				}
			}
		}

		final List<IMeasureMemberDescription> measures =
				getDescription().getMeasuresDescription().getValues();
		// The old description came from this same list, so it must be present. The replacement
		// keeps its position, which preserves measure order.
		final int index = measures.indexOf(currentDesc);
		assert index >= 0 : currentDesc;
		measures.set(index, newDesc);
	}

	@Override
	public List<DimensionIdentifier> getDimensions() {
		final IActivePivotDescription description = getDescription();
		return description.getAxisDimensions().getValues().stream()
				.map(IAxisDimensionDescription::getName)
				.map(DimensionIdentifier::new)
				.toList();
	}

	@Override
	public List<HierarchyIdentifier> getHierarchies(final DimensionIdentifier dimension) {
		final IActivePivotDescription description = getDescription();
		for (final IAxisDimensionDescription dim : description.getAxisDimensions().getValues()) {
			// Dimensions are matched by name, and the first match is used. An unknown dimension
			// throws instead of returning an empty list.
			if (!dim.getName().equals(dimension.getName())) {
				continue;
			}
			return dim.getHierarchies().stream()
					.map(IHierarchyDescription::getName)
					.map(dimension::hierarchy)
					.toList();
		}
		throw new NotFoundException(dimension.toString());
	}

	@Override
	public List<LevelIdentifier> getLevels(final HierarchyIdentifier hierarchy) {
		return getHierarchyDescription(hierarchy).getLevels().stream()
				.map(IAxisLevelDescription::getLevelName)
				.map(hierarchy::level)
				.toList();
	}

	private IHierarchyDescription getHierarchyDescription(final HierarchyIdentifier hierarchy)
			throws NotFoundException {
		final IActivePivotDescription description = getDescription();
		for (final IAxisDimensionDescription dim : description.getAxisDimensions().getValues()) {
			// Unlike the dimension lookup, a dimension without the wanted hierarchy does not stop
			// the search. Later dimensions with the same name are still scanned before throwing.
			if (!dim.getName().equals(hierarchy.getDimensionName())) {
				continue;
			}
			for (final IHierarchyDescription hier : dim.getHierarchies()) {
				if (hier.getName().equals(hierarchy.getHierarchyName())) {
					return hier;
				}
			}
		}
		throw new NotFoundException(hierarchy.toString());
	}

	@Override
	public boolean isAllMember(final HierarchyIdentifier hierarchy) {
		return getHierarchyDescription(hierarchy).isAllMembersEnabled();
	}

	/**
	 * @return the description object of the cube in construction
	 */
	protected abstract IActivePivotDescription getDescription();

	/**
	 * @return the Copper context to support calculation updates
	 */
	protected abstract IInternalCopperContext createCopperContext();

	/**
	 * @param measure measure to process
	 * @return the type corresponding to the given measure or empty when not defined
	 */
	protected abstract Optional<ContentType> getType(IMeasureMemberDescription measure);

	/**
	 * @param measureName measure name to test
	 * @return whether the measure named after the given measure name is present in an aggregate
	 *         provider
	 */
	protected abstract boolean isInAggregateProvider(final String measureName);

	@Override
	public void mergeSharedContextValue(final IContextValue value) {
		ensureNotFrozen();

		// A null value is ignored, but the frozen check above still applies to it.
		if (value == null) {
			return;
		}

		final List<IContextValue> sharedContexts = getDescription().getSharedContexts().getValues();

		// At most one shared value per context interface is kept, so merging replaces the existing
		// entry rather than adding a second one.
		final IContextValue valueToUpdate =
				ContextUtils.getContextValue(sharedContexts, value.getContextInterface());
		if (null == valueToUpdate) {
			// No current value, so just add it
			sharedContexts.add(value);
		} else {
			// Update existing context value
			final IContextValue mergedValue;
			// Values that can be intersected are combined with the existing one; any other kind
			// simply overrides it.
			if (value instanceof IIntersectable) {
				mergedValue = (IContextValue) ((IIntersectable) value).intersect(valueToUpdate);
			} else {
				mergedValue = value;
			}

			// The old entry is removed and the merged one appended, so the merged value ends up
			// last in the list.
			sharedContexts.remove(valueToUpdate);
			sharedContexts.add(mergedValue);
		}
	}

	/**
	 * Add the action to the execution plan.
	 *
	 * @param action action to add
	 */
	protected void addAction(final IUpdatePivotAction action) {
		// Every queued action passes this check, so nothing reaches the plan once the structure is
		// frozen.
		ensureNotFrozen();
		this.plan.addAction(action);
	}

	/**
	 * Add an unsupported operation action to the execution plan.
	 *
	 * @param message message of the error
	 */
	protected void addUnsupportedAction(final String message) {
		addAction(new UnsupportedCubeAlterationAction(this.pivotId, message));
	}

	/**
	 * Make sure the structure is not frozen.
	 */
	protected void ensureNotFrozen() {
		if (this.frozen) {
			throw new IllegalStateException("Contribution after building the plan is forbidden: " + pivotId);
		}
	}

	// FIXME why a structure inside the structure
	private void updateStructure(
			final IPostProcessorDescription measure, final IWritablePivotStructure structure) {
		final IPivotStructureUpdaterFromMeasure updater =
				IPivotStructureUpdaterFromMeasure.getUpdater(measure.getPluginKey());
		// Post-processors whose plugin key has no registered updater leave the structure
		// unchanged.
		if (updater == null) {
			return;
		}
		updater.updateStructure(measure, structure);
	}

	/**
	 * Update the aliases of the underlying {@link MdxContext}.
	 *
	 * <p>
	 * If the measure description is a {@link INativeMeasureDescription} with a non
	 * <code>null</code> alias, creates a new {@link MdxContext}, fills it with the provided alias and
	 * merges it with any existing {@link MdxContext}.
	 *
	 * @param measure The measure to check and update from
	 */
	private void updateMdxContextMeasureAliases(final IMeasureMemberDescription measure) {
		if (measure instanceof INativeMeasureDescription nativeDesc) {
			final String alias = nativeDesc.getAlias();
			if (alias == null) {
				return;
			}
			final MdxContext newMdxContext = new MdxContext();
			// Holds only this measure's alias. Any existing MdxContext's aliases are handled by
			// the merge, not by this map.
			newMdxContext.setMeasureAliases(Map.of(measure.getName(), alias));
			mergeSharedContextValue(newMdxContext);

		}
	}

	private void updateMeasure(
			final IMeasureMemberDescription measureDesc, final Consumer<IMeasureMemberDescription> updater) {
		updater.accept(measureDesc);
		// Aliases are refreshed after the updater runs, so an alias set by the updater is picked
		// up.
		updateMdxContextMeasureAliases(measureDesc);
		addAction(new UpdateMeasuresAndProceduresAction(pivotId));
	}
}
