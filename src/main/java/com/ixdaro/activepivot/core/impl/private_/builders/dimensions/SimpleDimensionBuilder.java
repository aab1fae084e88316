/*
 * Accumulates the settings of one axis dimension of a cube description and, once complete,
 * registers the resulting AxisDimensionDescription with the parent cube builder. Every with* or
 * isVisible call returns a new SimpleDimensionBuilder that copies the current fields and changes
 * one of them, instead of altering this instance. Hierarchy builders are given this builder and
 * come back through addHierarchy, which yields a builder holding one more hierarchy and possibly a
 * parent that now carries an aggregation procedure. end validates the hierarchies, converts the
 * state and calls addDimension on the parent. Each cube-level method at the bottom calls end first
 * and then forwards to the parent, so leaving the dimension chain closes the dimension.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.impl.api.description.impl.AxisDimensionDescription;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IDimension;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IAnalysisHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithAnalysisHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;

/**
 * A builder of a single {@link IAxisDimensionDescription}.
 *
 */
public final class SimpleDimensionBuilder implements IDimensionBuilder {
	/** Parent on which {@link #end} operation will be propagated. */
	protected final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent;
	/** Name of the built dimension. */
	protected final String name;
	/** Measure groups this dimension belongs to. */
	protected final String measureGroups;
	/** Hierarchies of the dimension to be built. */
	protected final ImmutableList<IHierarchyDescription> hierarchies;
	/** Properties to associate to the built dimension. */
	protected final ImmutableMap<String, String> properties;
	/** Type of the built dimension. */
	protected final IDimension.DimensionType type;
	/** Whether the built dimension is visible. */
	protected final boolean visible;

	/**
	 * Constructor.
	 *
	 * @param parent {@link #parent}
	 * @param name {@link #name}
	 * @param measureGroups {@link #measureGroups}
	 * @param hierarchies {@link #hierarchies}
	 * @param type {@link #type}
	 * @param visible {@link #visible}
	 * @param properties {@link #properties}
	 */
	public SimpleDimensionBuilder(
			final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> parent,
			final String name,
			final String measureGroups,
			final ImmutableList<IHierarchyDescription> hierarchies,
			final IDimension.DimensionType type,
			final boolean visible,
			final ImmutableMap<String, String> properties) {
		// Values are stored as given, with no checks; hierarchy name uniqueness and the single
		// default hierarchy rule are enforced only when toAxisDimensionDescription runs.
		this.parent = parent;
		this.name = name;
		this.measureGroups = measureGroups;
		this.hierarchies = hierarchies;
		this.type = type;
		this.properties = properties;
		this.visible = visible;
	}

	/**
	 * Starts a hierarchy with the default folder and default properties. Its visibility is copied
	 * from this dimension's visible flag as it stands now, so a later isVisible on the dimension
	 * builder does not change a hierarchy already started.
	 */
	@Override
	public IHierarchyBuilder withHierarchy(final String hierarchyName) {
		return new SimpleHierarchyBuilder(
				this,
				hierarchyName,
				SimpleCubeDescriptionBuilder.DEFAULT_FOLDER,
				false,
				this.visible,
				null,
				false,
				false,
				SimpleCubeDescriptionBuilder.DEFAULT_PROPERTIES,
				null);
	}

	/**
	 * Starts from an existing hierarchy description instead of building one field by field; the
	 * wrapper receives this builder as its parent.
	 */
	@Override
	public IWithHierarchyDescriptionBuilder withHierarchy(final IAxisHierarchyDescription description) {
		return new HierarchyFromDescriptionBuilder(this, description);
	}

	@Override
	public IAnalysisHierarchyBuilder withAnalysisHierarchy(String pluginKey) {
		return new SimpleAnalysisHierarchyBuilder(this, pluginKey);
	}

	/**
	 * Builds the analysis hierarchy from its plugin key, then registers a customization that sets
	 * hierarchyName as the hierarchy's name.
	 */
	@Override
	public IAnalysisHierarchyBuilder withAnalysisHierarchy(String hierarchyName, String pluginKey) {
		return new SimpleAnalysisHierarchyBuilder(this, pluginKey).withCustomizations(h -> h.setName(hierarchyName));
	}

	@Override
	public IWithAnalysisHierarchyDescriptionBuilder withAnalysisHierarchy(IAnalysisHierarchyDescription desc) {
		return new AnalysisHierarchyFromDescriptionBuilder(this, desc);
	}

	@Override
	public IDimensionBuilder isVisible(boolean visibility) {
		// Copies every field except the visible flag, which hierarchies started later with
		// withHierarchy(String) will inherit.
		return new SimpleDimensionBuilder(this.parent, this.name, this.measureGroups, this.hierarchies, this.type, visibility, this.properties);
	}

	/**
	 * Names the hierarchy after the dimension, so a dimension named "Currency" yields a hierarchy
	 * also named "Currency". The uniqueness check in toAxisDimensionDescription still fails if
	 * another hierarchy uses that name.
	 */
	@Override
	public IHierarchyBuilder withHierarchyOfSameName() {
		return withHierarchy(this.name);
	}

	@Override
	public IDimensionBuilder withType(final IDimension.DimensionType newType) {
		return new SimpleDimensionBuilder(
				this.parent,
				this.name,
				this.measureGroups,
				this.hierarchies,
				newType,
				this.visible,
				this.properties);
	}

	@Override
	public IDimensionBuilder withMeasureGroups(final String... groups) {
		// The given groups replace any measure groups set earlier; joinMeasureGroups merges the
		// varargs into the single string this builder stores.
		return new SimpleDimensionBuilder(
				this.parent,
				this.name,
				SimpleCubeDescriptionBuilder.joinMeasureGroups(groups),
				this.hierarchies,
				this.type,
				this.visible,
				this.properties);
	}

	@Override
	public IDimensionBuilder withDimensionProperty(final String key, final String value) {
		// The map returned by put becomes the new builder's properties; they reach the description
		// only if the map ends up non-empty.
		return new SimpleDimensionBuilder(
				this.parent,
				this.name,
				this.measureGroups,
				this.hierarchies,
				this.type,
				this.visible,
				this.properties.put(key, value));
	}

	/**
	 * Includes the built {@link IAxisDimensionDescription dimension} in the cube description to build.
	 *
	 * @return {@link #parent}
	 */
	protected SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> end() {
		// Validation in toAxisDimensionDescription runs before addDimension. A duplicate hierarchy
		// name or a second default hierarchy therefore throws IllegalArgumentException, and the
		// parent never receives the dimension.
		return this.parent.addDimension(this.toAxisDimensionDescription());
	}

	/**
	 * Adds a hierarchy and, if appropriate, an aggregation procedure to build the described hierarchy.
	 *
	 * @param desc Description of the hierarchy to be built
	 * @param aggregationProcedure Aggregation procedure to build the described dimension
	 * @return {@link SimpleDimensionBuilder} including such a hierarchy
	 */
	protected SimpleDimensionBuilder addHierarchy(
			final IHierarchyDescription desc,
			final IAnalysisAggregationProcedureDescription aggregationProcedure) {
		// A supplied aggregation procedure is registered on the parent right away, at hierarchy
		// time, while the dimension reaches the parent only later through end. The new parent must
		// be carried into the returned builder, or the procedure would be lost when end calls
		// addDimension.
		final SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> newParent = aggregationProcedure != null
				? this.parent.addAggregationProcedure(aggregationProcedure)
				: this.parent;

		// The hierarchy is appended after those already present; duplicates are not checked here
		// but only when the description is produced.
		return new SimpleDimensionBuilder(
				newParent,
				this.name,
				this.measureGroups,
				this.hierarchies.add(desc),
				this.type,
				this.visible,
				this.properties);
	}

	/**
	 * Checks that if the given {@code hierarchies} have a default hierarchy, then it is the only one.
	 *
	 * @param hierarchies Hierarchies to inspect
	 * @param parentDimension Name of the parent dimension (only used at throw time)
	 * @throws IllegalArgumentException when there are more than one default hierarchy in {@code hierarchies}
	 */
	protected static void ensureSingleDefaultHierarchy(
			final ImmutableList<IHierarchyDescription> hierarchies,
			final String parentDimension) throws IllegalArgumentException {
		// Example: hierarchies A (default), B and C (default) give a filtered list of size 2, so
		// the exception lists A and C joined by a comma. An empty list, or a list with a single
		// default, passes.
		final ImmutableList<IHierarchyDescription> defaultHierarchies = hierarchies.filter(IHierarchyDescription::isDefaultHierarchy);
		if (defaultHierarchies.size() > 1) {
			throw new IllegalArgumentException(
					"Dimension " + parentDimension + " contains multiple hierarchies that try to be the default hierarchy: "
							+ defaultHierarchies.join(", ")
							+ ". Choose only one default hierarchy per dimension.");
		}
	}

	/**
	 * @return The {@link IAxisDimensionDescription} matching this builder
	 * @throws IllegalArgumentException when the {@link #hierarchies} contain several {@link IHierarchyDescription hierarchies} of the same name
	 * @throws IllegalArgumentException when the {@link #hierarchies} contain several {@link IHierarchyDescription#isDefaultHierarchy() default hierarchies}
	 */
	protected IAxisDimensionDescription toAxisDimensionDescription() {
		// Names are checked first, so a dimension that has both a duplicate name and two defaults
		// reports the duplicate name.
		SimpleCubeDescriptionBuilder.ensureNoDuplicateName(
				this.hierarchies.map(IHierarchyDescription::getName),
				"hierarchies",
				"Dimension " + this.name);
		ensureSingleDefaultHierarchy(this.hierarchies, this.name);

		final AxisDimensionDescription result = new AxisDimensionDescription(this.name, this.hierarchies.toList());
		result.setMeasureGroups(this.measureGroups);
		result.setVisible(this.visible);
		result.setDimensionType(this.type);
		// Properties are set only when at least one exists; with none, the description keeps
		// whatever default it has.
		if (this.properties.isNotEmpty()) {
			result.setProperties(this.properties.toProperties());
		}
		return result;
	}

	/**
	 * Like every cube-level method below, this calls end first, so the dimension is validated and
	 * added to the parent before the chain moves on to the cube-level builder.
	 */
	public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
		return this.end().withAggregateProvider();
	}

	public SimpleCubeDescriptionBuilder<IActivePivotInstanceDescription> withAggregateProvider(final IAggregateProviderDefinition definition) {
		return this.end().withAggregateProvider(definition);
	}

	protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withDrillthroughExecutor() {
		return this.end().withDrillthroughExecutor();
	}

	protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withQueryExecutor() {
		return this.end().withQueryExecutor();
	}

	protected IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
		return this.end().withAggregatesContinuousQueryEngine();
	}

	protected IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
		return this.end().withAggregatesCache();
	}

	protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
		return this.end().withoutAutoFactlessHierarchies();
	}

	protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(final String... measures) {
		return this.end().withDefaultMeasures(measures);
	}

	protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(final IContextValue value) {
		return this.end().withSharedContextValue(value);
	}

	protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(final IContextValue... values) {
		return this.end().withSharedContextValues(values);
	}

	protected ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedMdxContext() {
		return this.end().withSharedMdxContext();
	}

	protected ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedDrillthroughProperties() {
		return this.end().withSharedDrillthroughProperties();
	}

	protected ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedSubCubeProperties() {
		return this.end().withSharedSubCubeProperties();
	}

	/**
	 * Named withFilter here, but forwards to the parent's withFactFilter once the dimension is
	 * added.
	 */
	protected ICanBuildCubeDescription<IActivePivotInstanceDescription> withFilter(final ICondition condition) {
		return this.end().withFactFilter(condition);
	}

	protected IDataCubeDescriptionBuilder asDataCube() {
		return this.end().asDataCube();
	}
}
