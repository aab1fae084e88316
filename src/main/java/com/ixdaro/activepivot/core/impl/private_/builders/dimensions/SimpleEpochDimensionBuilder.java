/*
 * Describes a cube's epoch dimension, made of a branch level and an optional epoch level, and
 * hands it to the parent cube builder. State lives in final fields, and each with* call returns a
 * new SimpleEpochDimensionBuilder that copies the fields and changes one. withBranchLevel and
 * withEpochLevel open a ResultConsumerEpochLevelBuilder that collects a formatter and a
 * comparator. Its end packs them into an EpochLevelDescription and feeds that to a callback, which
 * returns a copy of the dimension builder with that level set. end turns the fields into an
 * EpochDimensionDescription and passes it to withEpochDimension on the parent; every cube-level
 * method calls end before forwarding.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.impl.api.description.impl.EpochDimensionDescription;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.impl.internal.builders.dimensions.AllAlternativesComparatorBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IEpochDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.util.function.Function;

/**
 * Basic {@link IEpochDimensionBuilder} implementation.
 *
 *
 * @param <DescriptionT> The type of object this builder will build at its core.
 */
public final class SimpleEpochDimensionBuilder<DescriptionT> implements IEpochDimensionBuilder<DescriptionT> {

	/** Where the current hierarchy will be included. */
	private final SimpleCubeDescriptionBuilder<DescriptionT> parent;

	/** Level description for the branch level. */
	private final EpochLevelDescription branchLevel;
	/** Level description for the epoch level. */
	private final EpochLevelDescription epochLevel;
	/** Name of the folder in which the hierarchy will appear. */
	private final String folder;
	/** Groups of measures that these dimensions touch. */
	private final String measureGroups;
	/** Whether or not the epoch axes should appear when browsing the cube. */
	private final boolean visible;

	/**
	 * Builds a Builder {@link #branchLevel}, {@link #epochLevel}, {@link #folder} and {@link #measureGroups} description.
	 *
	 * @param parent The parent builder, where final result will be planted.
	 */
	public SimpleEpochDimensionBuilder(final SimpleCubeDescriptionBuilder<DescriptionT> parent) {
		// Defaults: visible, default folder and measure groups, and a branch level with a null
		// formatter whose comparator places IEpoch.MASTER_BRANCH_NAME first. The epoch level is
		// null, meaning there is no epoch level until a withEpochLevel builder is ended.
		this(
			parent,
			SimpleCubeDescriptionBuilder.DEFAULT_FOLDER,
			SimpleCubeDescriptionBuilder.DEFAULT_MEASURE_GROUPS,
			true,
			new EpochLevelDescription(
					null,
					new AllAlternativesComparatorBuilder()
							.withFirstObjects(IEpoch.MASTER_BRANCH_NAME)
							.toDescription()
			),
			null
		);
	}

	/**
	 * Builds a Builder {@link #branchLevel}, {@link #epochLevel}, {@link #folder} and {@link #measureGroups} description.
	 *
	 * @param parent The parent builder, where final result will be planted.
	 * @param folder {@link #folder}
	 * @param measureGroups {@link #measureGroups}
	 * @param visible {@link #visible}
	 * @param branchLevel {@link #branchLevel}
	 * @param epochLevel {@link #epochLevel}
	 */
	public SimpleEpochDimensionBuilder(
			final SimpleCubeDescriptionBuilder<DescriptionT> parent,
			final String folder,
			final String measureGroups,
			final boolean visible,
			final EpochLevelDescription branchLevel,
			final EpochLevelDescription epochLevel) {
		// Either level may be null; end checks each one before copying its formatter and
		// comparator.
		this.parent = parent;
		this.folder = folder;
		this.measureGroups = measureGroups;
		this.visible = visible;
		this.branchLevel = branchLevel;
		this.epochLevel = epochLevel;
	}

	/**
	 * @return An actual description of the described {@link IEpochDimensionDescription dimension}, included in the description of the {@link #parent parent}.
	 */
	private SimpleCubeDescriptionBuilder<DescriptionT> end() {
		// The second flag is derived and is true only when an epoch level was configured. For
		// example, it is false with the default constructor and true once withEpochLevel().end()
		// has run.
		final IEpochDimensionDescription description = new EpochDimensionDescription(
				true,
				this.epochLevel != null,
				this.visible
		);
		description.setFolder(this.folder);
		description.setMeasureGroups(this.measureGroups);

		// A null branch level leaves the description's branch formatter and comparator untouched.
		// A non-null one is copied even when its formatter is null, as with the default
		// constructor.
		if (this.branchLevel != null) {
			description.setBranchLevelFormatter(branchLevel.formatter);
			description.setBranchLevelComparator(branchLevel.comparator);
		}

		// Skipped for the default null epoch level, which matches the false flag passed above.
		if (this.epochLevel != null) {
			description.setEpochLevelFormatter(epochLevel.formatter);
			description.setEpochLevelComparator(epochLevel.comparator);
		}

		// The cube builder returned by withEpochDimension is what every forwarding method below
		// continues from.
		return this.parent.withEpochDimension(description);
	}

	@Override
	public IEpochDimensionBuilder<DescriptionT> withinFolder(final String newFolder) {
		// Only the folder changes; both levels and the visible flag are carried over unchanged.
		return new SimpleEpochDimensionBuilder<>(this.parent, newFolder, this.measureGroups, this.visible, this.branchLevel, this.epochLevel);
	}

	@Override
	public IEpochDimensionBuilder<DescriptionT> withMeasureGroups(final String... newGroups) throws IllegalArgumentException {
		// The new groups replace any set earlier, merged into one string by joinMeasureGroups.
		return new SimpleEpochDimensionBuilder<>(
				this.parent,
				this.folder,
				SimpleCubeDescriptionBuilder.joinMeasureGroups(newGroups),
				this.visible,
				this.branchLevel,
				this.epochLevel);
	}

	@Override
	public IEpochDimensionBuilder<DescriptionT> isVisible(final boolean visibility) {
		return new SimpleEpochDimensionBuilder<>(
				this.parent,
				this.folder,
				this.measureGroups,
				visibility,
				this.branchLevel,
				this.epochLevel);
	}

	@Override
	public IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> withBranchLevel() {
		// The level builder starts from DEFAULT_LEVEL_FORMATTER and a fresh
		// AllAlternativesComparatorBuilder, not from the current branch level. Ending it therefore
		// replaces the default comparator that put the master branch first, and withFirstObjects
		// must be called again to keep that order. The lambda captures this builder's other fields
		// as they are at this call.
		return new ResultConsumerEpochLevelBuilder<>(
				eld -> new SimpleEpochDimensionBuilder<>(
						this.parent,
						this.folder,
						this.measureGroups,
						this.visible,
						eld,
						this.epochLevel
				),
				SimpleCubeDescriptionBuilder.DEFAULT_LEVEL_FORMATTER,
				new AllAlternativesComparatorBuilder()
		);
	}

	@Override
	public IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> withEpochLevel() {
		// Same pattern for the epoch level; once its builder ends, epochLevel is non-null and end
		// marks the epoch level as present.
		return new ResultConsumerEpochLevelBuilder<>(
				eld -> new SimpleEpochDimensionBuilder<>(
						this.parent,
						this.folder,
						this.measureGroups,
						this.visible,
						this.branchLevel,
						eld
				),
				SimpleCubeDescriptionBuilder.DEFAULT_LEVEL_FORMATTER,
				new AllAlternativesComparatorBuilder()
		);
	}

	@Override
	public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
		// The chain is already on the epoch dimension, so the current builder is returned as is.
		return this;
	}

	@Override
	public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
			final Function<
					ICanBuildCommonCubeDescription.IAggregationProceduresBuilder,
					ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
		// Closes the epoch dimension through end before handing the aggregation procedures
		// function to the parent cube builder.
		return this.end().withAggregationProcedures(builderConsumer);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
		return this.end().withAggregateProvider();
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(final IAggregateProviderDefinition definition) {
		return this.end().withAggregateProvider(definition);
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
		return this.end().withDrillthroughExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
		return this.end().withQueryExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
		return this.end().withAggregatesContinuousQueryEngine();
	}

	@Override
	public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
		return this.end().withAggregatesCache();
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
		return this.end().withoutAutoFactlessHierarchies();
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withDefaultMeasures(final String... measures) {
		return this.end().withDefaultMeasures(measures);
	}

	@Override
	public IDataCubeDescriptionBuilder asDataCube() {
		return this.end().asDataCube();
	}

	@Override
	public DescriptionT build() {
		// Registers the epoch dimension and builds the whole cube description in one step.
		return this.end().build();
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(final IContextValue value) {
		return this.end().withSharedContextValue(value);
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(final IContextValue... values) {
		return this.end().withSharedContextValues(values);
	}

	@Override
	public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
		return this.end().withSharedMdxContext();
	}

	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
		return this.end().withSharedDrillthroughProperties();
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
		return this.end().withSharedSubCubeProperties();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(final ICondition condition) {
		// Returns the cube builder typed for IActivePivotInstanceDescription whatever DescriptionT
		// is, passing the parent's withFactFilter result straight through.
		return this.end().withFactFilter(condition);
	}

	/**
	 * {@link IEpochDimensionBuilder.EpochLevelBuilder} that propagates its description to the parent builder at call of {@link #end()}
	 * <b>which it previously needs to have been fed its {@link #formatter} and {@link #comparator}.</b>
	 *
	 */
	protected static final record ResultConsumerEpochLevelBuilder<DescriptionT>(
			Function<EpochLevelDescription, IEpochDimensionBuilder<DescriptionT>> resultConsumer,
			String formatter,
			AllAlternativesComparatorBuilder comparator
	) implements IEpochDimensionBuilder.EpochLevelBuilder<DescriptionT> {

		@Override
		public EpochLevelBuilder<DescriptionT> withFormatter(final String newFormatter) {
			// Each with* returns a new record that shares the same resultConsumer, so the callback
			// that sets the level survives any number of chained calls.
			return new ResultConsumerEpochLevelBuilder<>(this.resultConsumer, newFormatter, this.comparator);
		}

		@Override
		public EpochLevelBuilder<DescriptionT> withComparator(final IComparatorDescription newComparator) {
			// Comparator changes are delegated to the AllAlternativesComparatorBuilder, and its
			// result replaces the current one; no comparator description is produced until end.
			return new ResultConsumerEpochLevelBuilder<>(this.resultConsumer, this.formatter, this.comparator.withComparator(newComparator));
		}

		@Override
		public EpochLevelBuilder<DescriptionT> withComparator(final String pluginKey) {
			return new ResultConsumerEpochLevelBuilder<>(this.resultConsumer, this.formatter, this.comparator.withComparator(pluginKey));
		}

		@Override
		public EpochLevelBuilder<DescriptionT> withFirstObjects(final Object... firstObject) {
			// The objects are passed to the comparator builder. For example,
			// withFirstObjects(IEpoch.MASTER_BRANCH_NAME) restores the master-branch-first order
			// that the default constructor uses.
			return new ResultConsumerEpochLevelBuilder<>(this.resultConsumer, this.formatter, this.comparator.withFirstObjects(firstObject));
		}

		@Override
		public EpochLevelBuilder<DescriptionT> withLastObjects(final Object... lastObjects) {
			return new ResultConsumerEpochLevelBuilder<>(this.resultConsumer, this.formatter, this.comparator.withLastObjects(lastObjects));
		}

		@Override
		public IEpochDimensionBuilder<DescriptionT> end() {
			// The comparator description is built only now, from the comparator calls made on this
			// chain. The callback then returns a new dimension builder with this level in place of
			// the old one.
			final EpochLevelDescription result = new EpochLevelDescription(this.formatter, this.comparator.toDescription());
			return resultConsumer.apply(result);
		}
	}

	/**
	 * Local description holder for an {@link IEpochDimensionDescription epoch dimension}'s level.
	 *
	 * @see IEpochDimensionDescription
	 */
	protected static final record EpochLevelDescription(String formatter, IComparatorDescription comparator) {}
}
