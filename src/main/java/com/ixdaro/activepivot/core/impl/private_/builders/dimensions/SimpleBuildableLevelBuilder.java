/*
 * Holds the settings of one hierarchy level while a cube description is built through a fluent
 * chain. The builder is immutable: each setting method returns a new instance that copies every
 * field and changes one, so an earlier instance stays valid and can be reused. Leaving the level,
 * whether by starting another level, hierarchy or dimension, setting cube-wide options, or calling
 * build, goes through end(). end() turns the collected values into an axis level description and
 * hands it to the parent hierarchy builder, and the call is then forwarded to what the parent
 * returns. A builder that is dropped without such a call adds nothing to the parent.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.impl.api.description.impl.AxisLevelDescription;
import com.ixdaro.activepivot.core.impl.internal.builders.dimensions.AllAlternativesComparatorBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisLevelDescription;
import com.ixdaro.activepivot.core.intf.api.description.IComparatorDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IAnalysisHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IBuildablePropertyInfoBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanBuildHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingDimensions;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingLevel;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IHierarchyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithAnalysisHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IWithHierarchyDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.api.property.IPropertyInfo;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.impl.Immutable;

import jakarta.annotation.Nullable;

import java.util.function.Function;

/**
 * Implementation of {@link ICanStartBuildingLevel.ICanBuildLevelBuilder}.
 */
final class SimpleBuildableLevelBuilder implements ICanStartBuildingLevel.ICanBuildLevelBuilder {

	/** The parent builder */
	protected final DelegatingBuildableHierarchyBuilder parent;

	/** The name of the level */
	protected final String name;

	/** The name of the field in the store */
	protected final String selectionField;

	/** The format associated with the member keys */
	protected final String formatter;

	/** The type of the level */
	protected final ILevelInfo.LevelType type;

	/** User-defined properties of this level. */
	protected final ImmutableMap<String, Object> properties;

	/** The comparator */
	protected final AllAlternativesComparatorBuilder comparator;

	/** The properties that members of this level should have. */
	protected final ImmutableList<IPropertyInfo> memberProperties;

	/** The key of the plugin implementing IMemberNameParser, if any. See {@link IAxisLevelDescription}. */
	@Nullable
	protected final String memberNameParserPluginKey;

	/**
	 * Constructor.
	 *
	 * @param parent        the parent builder
	 * @param name          name of the level
	 * @param property      the field holding the raw level value
	 * @param type          the type of level (discriminator)
	 * @param formatter     plugin key of the formatter
	 * @param properties    the properties of the level
	 * @param comparator    the level values' comparator builder
	 * @param memberProperties the properties of the members of the level
	 * @param memberNameParserPluginKey the key of the plugin implementing IMemberNameParser, if any.
	 */
	public SimpleBuildableLevelBuilder(
		final DelegatingBuildableHierarchyBuilder parent,
		final String name,
		final String property,
		final ILevelInfo.LevelType type,
		final String formatter,
		final ImmutableMap<String, Object> properties,
		final AllAlternativesComparatorBuilder comparator,
		final ImmutableList<IPropertyInfo> memberProperties,
		final @Nullable String memberNameParserPluginKey) {
		// The constructor argument named property is stored as selectionField, the store field the
		// level reads its values from. The parser plugin key may be null, which means no parser is
		// configured.
		this.parent = parent;
		this.name = name;
		this.selectionField = property;
		this.type = type;
		this.formatter = formatter;
		this.properties = properties;
		this.comparator = comparator;
		this.memberProperties = memberProperties;
		this.memberNameParserPluginKey = memberNameParserPluginKey;
	}

	/**
	 * @return An {@link IAxisLevelDescription} using the data of this builder
	 */
	protected IAxisLevelDescription toAxisLevelDescription() {
		// The description is created from name and selection field, and then each configured value
		// is applied to it. A new description is produced on every call, so calling this twice
		// yields two separate objects built from the same state.
		final IAxisLevelDescription desc = new AxisLevelDescription(this.name, this.selectionField);
		desc.setLevelType(this.type);
		desc.setSelectionField(this.selectionField);
		// An empty property map is never passed to the description, so a level with no user
		// properties keeps whatever properties AxisLevelDescription starts with. A non-empty map
		// is converted to a java.util.Properties by toProperties.
		if (this.properties.isNotEmpty()) {
			desc.setProperties(this.properties.toProperties());
		}
		desc.setFormatter(this.formatter);
		// The comparator builder is turned into its description here, at the time the level ends.
		// Settings made through withComparator, withFirstObjects and withLastObjects therefore all
		// take effect together.
		desc.setComparator(this.comparator.toDescription());
		desc.setMemberProperties(this.memberProperties.toList());
		// A null key leaves the parser unset on the description rather than setting it to null.
		if (this.memberNameParserPluginKey != null) {
			desc.setMemberNameParserPluginKey(this.memberNameParserPluginKey);
		}
		return desc;
	}

	/**
	 * Adds an {@link IAxisLevelDescription} to the builder's parent.
	 *
	 * @return The parent builder.
	 */
	protected DelegatingBuildableHierarchyBuilder end() {
		// Every forwarding method below calls this first, so the level is added before the parent
		// handles the call. The value returned is whatever addLevel returns, and the forwarded
		// call is made on it.
		return this.parent.addLevel(this.toAxisLevelDescription());
	}

	@Override
	public SimpleBuildableLevelBuilder withLevelProperty(final String key, final Object val) {
		// The map returned by put becomes the new builder's properties. This builder keeps its own
		// reference, so the caller must use the returned builder to see the added key.
		return new SimpleBuildableLevelBuilder(
			this.parent,
			this.name,
			this.selectionField,
			this.type,
			this.formatter,
			this.properties.put(key, val),
			this.comparator,
			this.memberProperties,
			this.memberNameParserPluginKey);
	}

	@Override
	public SimpleBuildableLevelBuilder withPropertyName(final String newPropertyName) {
		// This replaces the selection field, the store field, and leaves the level properties map
		// unchanged.
		return new SimpleBuildableLevelBuilder(
			this.parent,
			this.name,
			newPropertyName,
			this.type,
			this.formatter,
			this.properties,
			this.comparator,
			this.memberProperties,
			this.memberNameParserPluginKey);
	}

	@Override
	public ICanStartBuildingLevel.ICanBuildLevelBuilder withMemberNameParserPluginKey(final String pluginKey) {
		// Passing null here removes a previously set key, because toAxisLevelDescription skips a
		// null key.
		return new SimpleBuildableLevelBuilder(
			this.parent,
			this.name,
			this.selectionField,
			this.type,
			this.formatter,
			this.properties,
			this.comparator,
			this.memberProperties,
			pluginKey);
	}

	@Override
	public SimpleBuildableLevelBuilder withType(final ILevelInfo.LevelType newType) {
		// Only the level type changes; the name, field, comparator and properties are carried over
		// as they are.
		return new SimpleBuildableLevelBuilder(
			this.parent,
			this.name,
			this.selectionField,
			newType,
			this.formatter,
			this.properties,
			this.comparator,
			this.memberProperties,
			this.memberNameParserPluginKey);
	}

	@Override
	public SimpleBuildableLevelBuilder withFormatter(final String newFormatter) {
		// The formatter value is stored as given and later passed unchanged to setFormatter.
		return new SimpleBuildableLevelBuilder(
			this.parent,
			this.name,
			this.selectionField,
			this.type,
			newFormatter,
			this.properties,
			this.comparator,
			this.memberProperties,
			this.memberNameParserPluginKey);
	}

	@Override
	public SimpleBuildableLevelBuilder withMemberProperties(final IPropertyInfo... newMemberProperties) {
		// This replaces the whole member property list rather than appending to it. For example,
		// addMemberProperty(a) followed by withMemberProperties(b, c) yields the list [b, c].
		return new SimpleBuildableLevelBuilder(
			this.parent,
			this.name,
			this.selectionField,
			this.type,
			this.formatter,
			this.properties,
			this.comparator,
			Immutable.list(newMemberProperties),
			this.memberNameParserPluginKey);
	}

	@Override
	public IBuildablePropertyInfoBuilder.IPropertyInfoBuilder<ICanStartBuildingLevel.ICanBuildLevelBuilder> withMemberProperty() {
		// The returned property builder is given addMemberProperty as its result function. When it
		// finishes, the finished IPropertyInfo is appended and the chain continues on a new level
		// builder.
		return new ResultConsumerPropertyInfoBuilder<>(this::addMemberProperty);
	}

	/**
	 * This appends to the existing list, in contrast to withMemberProperties, so repeated calls
	 * accumulate properties in call order.
	 */
	public SimpleBuildableLevelBuilder addMemberProperty(final IPropertyInfo propertyInfo) {
		return new SimpleBuildableLevelBuilder(
				this.parent,
				this.name,
				this.selectionField,
				this.type,
				this.formatter,
				this.properties,
				this.comparator,
				this.memberProperties.add(propertyInfo),
				this.memberNameParserPluginKey);
	}

	@Override
	public IHierarchyBuilder withHierarchy(final String name) {
		// This level is added to the current hierarchy first, and then a new hierarchy with the
		// given name is started from the parent's result.
		return end().withHierarchy(name);
	}

	@Override
	public IWithHierarchyDescriptionBuilder withHierarchy(final IAxisHierarchyDescription description) {
		return end().withHierarchy(description);
	}

	@Override
	public IAnalysisHierarchyBuilder withAnalysisHierarchy(final String pluginKey) {
		// As with the other hierarchy starters, the level is closed before the analysis hierarchy
		// is declared, so it stays in the previous hierarchy.
		return end().withAnalysisHierarchy(pluginKey);
	}

	@Override
	public IAnalysisHierarchyBuilder withAnalysisHierarchy(final String hierarchyName, final String pluginKey) {
		return end().withAnalysisHierarchy(hierarchyName, pluginKey);
	}

	@Override
	public IWithAnalysisHierarchyDescriptionBuilder withAnalysisHierarchy(final IAnalysisHierarchyDescription description) {
		return end().withAnalysisHierarchy(description);
	}

	@Override
	public SimpleBuildableLevelBuilder withLevel(final String name, final String selectionField) {
		// This adds a sibling level after the current one. Levels reach the hierarchy in the order
		// their builders are ended, so the chain order decides the level order.
		return end().withLevel(name, selectionField);
	}

	@Override
	public IDimensionBuilder withDimension(final String name) {
		// Both the level and its hierarchy are handed to the parent before the new dimension
		// starts.
		return end().withDimension(name);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDimensions(final ICanStartBuildingDimensions.DimensionsAdder builder) {
		return end().withDimensions(builder);
	}

	@Override
	public IEpochDimensionBuilder<IActivePivotInstanceDescription> withEpochDimension() {
		return end().withEpochDimension();
	}

	@Override
	public ICanBuildHierarchyBuilder withinFolder(final String folder) {
		// The folder applies to the enclosing hierarchy, not the level, which is why the level is
		// ended first.
		return end().withinFolder(folder);
	}

	@Override
	public ICanBuildHierarchyBuilder asDefaultHierarchy() {
		// This marks the enclosing hierarchy as the default one, after this level has been added
		// to it.
		return end().asDefaultHierarchy();
	}

	@Override
	public ICanBuildHierarchyBuilder isVisible(final boolean visibility) {
		// Levels cannot be hidden, so false is rejected with an IllegalArgumentException. True
		// needs no action and returns this builder without ending the level.
		if (!visibility) {
			throw new IllegalArgumentException(
					"Levels cannot be hidden. " +
							"Only hierarchies and dimensions can be hidden, " +
							"to do this move the call to .hidden just after the hierarchy or dimension creation.");
		}
		return this;
	}

	@Override
	public IActivePivotInstanceDescription build() {
		// The level is added, and then the whole cube description is built from the parent's
		// result.
		return end().build();
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder<IActivePivotInstanceDescription> withAggregateProvider() {
		// The cube-wide settings from here through withFactFilter follow one pattern: close the
		// level, then apply the setting to the cube being described.
		return end().withAggregateProvider();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withAggregateProvider(final IAggregateProviderDefinition provider) {
		return end().withAggregateProvider(provider);
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withDrillthroughExecutor() {
		return end().withDrillthroughExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withQueryExecutor() {
		return end().withQueryExecutor();
	}

	@Override
	public IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder<IActivePivotInstanceDescription> withAggregatesCache() {
		return end().withAggregatesCache();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withAggregatesContinuousQueryEngine() {
		return end().withAggregatesContinuousQueryEngine();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withoutAutoFactlessHierarchies() {
		return end().withoutAutoFactlessHierarchies();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withDefaultMeasures(final String... measures) {
		return end().withDefaultMeasures(measures);
	}

	@Override
	public IDataCubeDescriptionBuilder asDataCube() {
		return end().asDataCube();
	}

	@Override
	public ICanBuildCommonCubeDescription<IActivePivotInstanceDescription> withAggregationProcedures(
			Function<ICanBuildCommonCubeDescription.IAggregationProceduresBuilder, ICanBuildCommonCubeDescription.IAggregationProceduresBuilder> builderConsumer) {
		// The function receives the aggregation procedures builder from the cube level and returns
		// the builder to use, as defined by the Function signature.
		return end().withAggregationProcedures(builderConsumer);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValue(final IContextValue contextValue) {
		return end().withSharedContextValue(contextValue);
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withSharedContextValues(final IContextValue... contextValues) {
		return end().withSharedContextValues(contextValues);
	}

	@Override
	public ICanStartBuildingMdxContext.IMdxContextBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedMdxContext() {
		return end().withSharedMdxContext();
	}

	@Override
	public ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedDrillthroughProperties() {
		return end().withSharedDrillthroughProperties();
	}

	@Override
	public ICanStartBuildingSubCubeProperties.IEmptyBuilder<ICanBuildCubeDescription<IActivePivotInstanceDescription>> withSharedSubCubeProperties() {
		return end().withSharedSubCubeProperties();
	}

	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(final ICondition condition) {
		return end().withFactFilter(condition);
	}

	@Override
	public SimpleBuildableLevelBuilder withComparator(final IComparatorDescription comp) {
		// The four comparator methods delegate to AllAlternativesComparatorBuilder and store its
		// result in a new level builder, so this builder's comparator is left as it was.
		return new SimpleBuildableLevelBuilder(
			this.parent,
			this.name,
			this.selectionField,
			this.type,
			this.formatter,
			this.properties,
			this.comparator.withComparator(comp),
			this.memberProperties,
			this.memberNameParserPluginKey);
	}

	@Override
	public SimpleBuildableLevelBuilder withComparator(final String comparatorPluginKey) {
		// The comparator is selected by its plugin key instead of a full description object.
		return new SimpleBuildableLevelBuilder(
			this.parent,
			this.name,
			this.selectionField,
			this.type,
			this.formatter,
			this.properties,
			this.comparator.withComparator(comparatorPluginKey),
			this.memberProperties,
			this.memberNameParserPluginKey);
	}

	@Override
	public SimpleBuildableLevelBuilder withFirstObjects(final Object... firstObjects) {
		// The given objects are forwarded as an array to the comparator builder, which records
		// them in its own state.
		return new SimpleBuildableLevelBuilder(
			this.parent,
			this.name,
			this.selectionField,
			this.type,
			this.formatter,
			this.properties,
			this.comparator.withFirstObjects(firstObjects),
			this.memberProperties,
			this.memberNameParserPluginKey);
	}

	@Override
	public SimpleBuildableLevelBuilder withLastObjects(final Object... lastObjects) {
		// This mirrors withFirstObjects and forwards the array of last objects to the comparator
		// builder.
		return new SimpleBuildableLevelBuilder(
			this.parent,
			this.name,
			this.selectionField,
			this.type,
			this.formatter,
			this.properties,
			this.comparator.withLastObjects(lastObjects),
			this.memberProperties,
			this.memberNameParserPluginKey);
	}

}
