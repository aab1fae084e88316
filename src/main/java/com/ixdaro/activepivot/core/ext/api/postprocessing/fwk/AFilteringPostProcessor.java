package com.ixdaro.activepivot.core.ext.api.postprocessing.fwk;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.internal.context.impl.ContextUtils;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IEvaluator;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.PostProcessorInitializationException;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.filtering.impl.FalseCondition;
import com.ixdaro.tech.core.api.registry.IExtendedPlugin;
import com.ixdaro.tech.core.api.registry.Registry;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.List;
import java.util.Properties;

/**
 * Skeletal implementation of a {@link IPostProcessor post-processor} which is filtered by one or
 * several {@link ILevelInfo levels}.
 * <P>
 * The post-processor is being filtered by the intersection of the filter set in context and the filter created
 * thanks to the levels. Let's take an example. A post-processor is filtering the members 'A' and 'B' of
 * {@code [h:Continent].[Continent]}. It has been declared in a query with a filter on the members 'A' and 'C'.
 * <p>
 * The {@link ICubeFilter} set in context is {@code {[h:Continent].[Continent] = [A, C]} and the filter taken into
 * account by the post-processor is
 * {@code {[h:Continent].[Continent] = [A, C]} <code>intersect</code> {@code {[h:Continent].[Continent] = [A, B]} =
 * {[h:Continent].[Continent] = [A]}}.
 * <P>
 * To be used, subclasses should simply define a constructor matching the following prototype:
 * <P>
 * {@code PostProcessorClass(IPostProcessorCreationContext) throws PostProcessorInitializationException}
 * <P>
 * and implement the {@link #initLevelsAndConditions(Properties)} method to instantiate {@link #conditions}
 * in order to filter the {@link #levels}.
 * <P>
 * It might instantiate an {@link IEvaluator} calculating the value of the post-processed {@link IMeasureMember}.
 * If the post-processor does not define an {@link #evaluator evaluator}, they default evaluator implementation
 * is an {@link UnderlyingMeasureEvaluator}. In such case, there should be a single underlying measure.
 * <P>
 * And finally, it should call super.
 */
public abstract class AFilteringPostProcessor extends ABasicPostProcessor {

	/**
	 * The {@link ILevelInfo levels} for conditions to compute the {@link AFilteringPostProcessor#postProcessorFilter}.
	 * Each condition of {@link AFilteringPostProcessor#conditions} is filtering a member of {@link AFilteringPostProcessor#levels}.
	 */
	protected List<ILevelInfo> levels;
	/**
	 * The conditions used to initialize the post processor {@link ICubeFilter filter}.
	 * Each condition of {@link AFilteringPostProcessor#conditions} is filtering a member of {@link AFilteringPostProcessor#levels}.
	 */
	protected List<ICondition> conditions;
	/** The filter computed from filtering {@link AFilteringPostProcessor#levels} matching the {@link AFilteringPostProcessor#conditions} */
	protected ICubeFilter postProcessorFilter;

	/**
	 * @param name            the name of the post processor.
	 * @param creationContext A context providing runtime elements used to create this post-processor.
	 */
	protected AFilteringPostProcessor(
			String name,
			IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
	}

	@Override
	public void init(Properties properties) throws IxdaRoException {
		// Initialize the levels and the conditions
		initLevelsAndConditions(properties);

		// Enrich and initialize the post-processor by calling super
		super.init(properties);

		// The evaluator check runs after super.init, so an evaluator set up by the parent
		// initialisation is kept and the default one is only a fallback.
		if (null == this.evaluator) {
			// If no evaluator defined, initialize the default one if valid
			handleNoEvaluator(properties);
		}

		// Initialize the filter set on the post-processor
		initPostProcessorFilter();
	}

	/** Computes the {@link #postProcessorFilter} from the {@link #conditions} on the {@link #levels}. */
	protected void initPostProcessorFilter() {
		// One FALSE condition makes the whole filter deny access, so the remaining levels are not
		// turned into member conditions.
		if (this.conditions.contains(FalseCondition.FALSE)) {
			this.postProcessorFilter = CubeFilter.NO_ACCESS;
		} else {
			final ICubeFilterBuilder filterBuilder = CubeFilter.builder();
			// The levels and conditions lists are paired by index, so conditions must hold at
			// least as many entries as levels, in the same order.
			for (int i = 0; i < levels.size(); i++) {

				final ILevelInfo level = levels.get(i);
				// The array is sized to reach the level's ordinal and only that slot is set;
				// shallower slots stay null. For example, a level at ordinal 2 gives the array
				// [null, null, condition].
				final Object[] condition = new Object[level.getOrdinal() + 1];
				condition[level.getOrdinal()] = conditions.get(i);
				filterBuilder.includeMembersWithConditions(level.getHierarchyInfo().getIdentifier(), condition);
			}
			// Every entry adds an include condition to the same builder, so the built filter
			// combines the conditions of all the levels.
			this.postProcessorFilter = filterBuilder.build();
		}
	}

	/**
	 * Creates the {@link #levels levels} on which this post-processor is filtered
	 * and {@link #conditions} defined on {@link ILevelInfo DescriptiveLevelInfos}.
	 *
	 * @param properties properties of the post-processor.
	 *
	 * @throws PostProcessorInitializationException if a problem occurred while initializing the post-processor levels and conditions.
	 */
	protected abstract void initLevelsAndConditions(
			Properties properties) throws PostProcessorInitializationException;

	/**
	 * Initializes the default evaluator from the registry.
	 * <p>
	 * The evaluator is a {@link UnderlyingMeasureEvaluator} if and only if there is exactly one
	 * {@code underlying} measure.
	 *
	 * @param properties The post-processor properties.
	 *
	 * @throws PostProcessorInitializationException UnderlyingMeasureEvaluator evaluator is not registered in the Registry or if there is not only one {@code underlying} measure
	 */
	protected void handleNoEvaluator(Properties properties) throws PostProcessorInitializationException {
		// The default evaluator only copies a single underlying value into the cell, so zero
		// measures or more than one are rejected.
		if (this.underlyingMeasures.size() == 1) {
			final IExtendedPlugin<IEvaluator> evaluatorExtendedPlugin =
					Registry.getExtendedPlugin(IEvaluator.class);

			if (!evaluatorExtendedPlugin.isValid(UnderlyingMeasureEvaluator.PLUGIN_KEY)) {
				throw new PostProcessorInitializationException("The post processor " + this.getName() + " with the key " + this.getType()
						+ " defines no evaluator. The default evaluator key " + UnderlyingMeasureEvaluator.PLUGIN_KEY + " is not present in"
						+ " the Registry.");
			} else {
				final UnderlyingMeasureEvaluator evaluator =
						(UnderlyingMeasureEvaluator) evaluatorExtendedPlugin.valueOf(
								UnderlyingMeasureEvaluator.PLUGIN_KEY).create();
				// The evaluator receives the properties after filterOutEvaluatorFrom, and it needs
				// an outputType property or its init throws.
				evaluator.init(filterOutEvaluatorFrom(properties));

				this.evaluator = evaluator;
			}
		} else {
			throw new PostProcessorInitializationException("The post processor " + this.getName() + " with the key " + this.getType()
					+ " must define an evaluator. The default evaluator can only be applied if there is exactly one underlying measure, but"
					+ " underlyingMeasures are " + this.underlyingMeasures);
		}
	}

	@Override
	protected ICubeFilter computePrefetchFilter(ICubeFilter filter) {
		// The prefetch filter is the query filter narrowed by the post-processor filter, so
		// prefetching only covers data the computation can read.
		return super.computePrefetchFilter(filter.intersect(postProcessorFilter));
	}

	@Override
	public void compute(
			final ILocation location,
			final IAdvancedAggregatesRetriever retriever) throws IxdaRoException {
		// Get a copy of the query context
		final IContextSnapshot contextSnapshot =
				ContextUtils.snapshotUserContext(this.getActivePivot().getContext());

		// Set the post-processor filter in context
		final ICubeFilter cubeFilterToSet = CubeFilter.getFromContext(contextSnapshot)
				.intersect(this.postProcessorFilter);

		// The narrowed filter is written into the live context, which changes what the underlying
		// retrievals see during super.compute.
		CubeFilter.setInContext(this.getActivePivot().getContext(), cubeFilterToSet);

		// The finally block puts the snapshot back even when the computation throws, so the
		// narrowed filter does not remain on the shared context.
		try {
			super.compute(location, retriever);
		} finally {
			// Reset the query context to its former state
			this.getActivePivot().getContext().apply(contextSnapshot);
		}
	}

	@Override
	public void evaluate(
			ILocation location,
			IRecordReader aggregatedMeasures,
			IWritableCell resultCell) {
		// This assumes init has completed; before that the evaluator can still be null.
		this.evaluator.evaluate(location, aggregatedMeasures, resultCell);
	}
}
