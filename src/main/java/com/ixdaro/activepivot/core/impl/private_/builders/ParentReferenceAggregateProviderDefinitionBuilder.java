/*
 * Assembles the definition of one aggregate provider and its partial providers through a fluent
 * chain, then hands that definition to the enclosing cube builder. Each setter returns a new
 * builder that holds the changed value, and every partial builder keeps a reference to the
 * provider builder it will be added to. A partial is opened with withPartialProvider and narrowed
 * by wrapper types that expose only the restrictions still allowed. It is committed by end, which
 * turns it into a PartialProviderDefinition and appends it to the provider builder. Any cube-level
 * call made from a partial or provider builder first commits the pending work upward through end,
 * so the chain can go on at cube level without an explicit close.
 */
package com.ixdaro.activepivot.core.impl.private_.builders;

import com.ixdaro.activepivot.core.impl.api.description.impl.AggregateProviderDefinition;
import com.ixdaro.activepivot.core.impl.api.description.impl.PartialProviderDefinition;
import com.ixdaro.activepivot.core.impl.api.description.impl.PartialProviderFilters;
import com.ixdaro.activepivot.core.impl.internal.builders.SimpleCubeDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAggregateProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.description.builder.IAggregatesCacheDescriptionCompleteBuilder.AggregatesCacheDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.AggregateProviderBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.LevelListBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.PartialBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.PartialWithHierarchiesRestrictionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.PartialWithMeasuresRestrictionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.PartialWithoutHierarchiesRestrictionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.PartialWithoutMeasuresRestrictionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.PropertiedAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.PropertiedPartialBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.TypedAggregateProviderDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IBuildableAggregateProviderDescriptionBuilder.TypedPartialBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCommonCubeDescription.IAggregationProceduresBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanBuildCubeDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingDrillthroughProperties.IDrillthroughPropertiesBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingMdxContext.IMdxContextBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingSubCubeProperties.IEmptyBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.IPluginDescriptionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IEpochDimensionBuilder;
import com.ixdaro.activepivot.core.intf.api.description.builder.distributed.IDataCubeDescriptionBuilder;
import com.ixdaro.tech.core.api.filtering.ICondition;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.impl.Empty;
import com.ixdaro.tech.core.internal.collections.impl.Immutable;
import com.ixdaro.tech.core.internal.collections.impl.ImmutableHashMap;
import com.ixdaro.tech.partitioning.api.builder.IPartitioningNodeDescriptionBuilder.ICanHaveSpecialPartitioningRule;
import com.ixdaro.tech.partitioning.api.builder.PartitioningDescriptionBuilder;
import com.ixdaro.tech.partitioning.api.builder.PartitioningDescriptionBuilderParentConnection;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Holds the provider-level state; DescriptionT is the type the final build returns. One class
 * implements all three provider-stage interfaces, so the same object serves whichever stage the
 * caller's static type exposes.
 */
public final class ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> implements
		AggregateProviderBuilder<DescriptionT>,
		TypedAggregateProviderDescriptionBuilder<DescriptionT>,
		PropertiedAggregateProviderDescriptionBuilder<DescriptionT> {

	/**
	 * Cube builder that receives the finished definition in end; every copy made by the with...
	 * methods shares this same reference.
	 */
	protected final SimpleCubeDescriptionBuilder<DescriptionT> parent;

	/**
	 * withType writes here, so the type string the caller gives becomes the key passed to
	 * AggregateProviderDefinition.
	 */
	protected final String pluginKey;
	/**
	 * When empty, toDescription passes null instead of a Properties object.
	 */
	protected final ImmutableMap<String, Object> properties;
	/**
	 * Definitions of partials already committed, in the order their builders were ended; each end
	 * of a partial appends one entry.
	 */
	protected final ImmutableList<IPartialProviderDefinition> partials;
	/**
	 * May be null, in which case toDescription sets no partitioning description; partitionBuilder
	 * passes the current value to the connection it creates.
	 */
	protected final PartitioningDescriptionBuilder partitioningBuilder;
	/**
	 * Carried unchanged through each copy; only withNumaSelector replaces it.
	 */
	protected final String numaSelector;

	public ParentReferenceAggregateProviderDefinitionBuilder(
			final SimpleCubeDescriptionBuilder<DescriptionT> parent,
			final String pluginKey,
			final ImmutableList<IPartialProviderDefinition> partials,
			final ImmutableMap<String, Object> properties,
			final PartitioningDescriptionBuilder partitioningBuilder,
			final String numaSelector) {
		// Values are stored without null checks; partials and properties must be non-null because
		// toDescription calls isEmpty and toList on them.
		this.parent = parent;
		this.pluginKey = pluginKey;
		this.partials = partials;
		this.properties = properties;
		this.partitioningBuilder = partitioningBuilder;
		this.numaSelector = numaSelector;
	}

	/**
	 * The type becomes the new plugin key; partials, properties, partitioning and selector carry
	 * over.
	 */
	@Override
	public TypedAggregateProviderDescriptionBuilder<DescriptionT> withType(final String type) {
		return new ParentReferenceAggregateProviderDefinitionBuilder<>(
				this.parent,
				type,
				this.partials,
				this.properties,
				this.partitioningBuilder,
				this.numaSelector);
	}

	/**
	 * Values are Strings at this level, whereas PartialBuilderBase.withProperty accepts any
	 * Object; the copy receives the map returned by put.
	 */
	@Override
	public PropertiedAggregateProviderDescriptionBuilder<DescriptionT> withProperty(
			final String key,
			final String value) {
		return new ParentReferenceAggregateProviderDefinitionBuilder<>(
				this.parent,
				this.pluginKey,
				this.partials,
				this.properties.put(key, value),
				this.partitioningBuilder,
				this.numaSelector);
	}

	/**
	 * The return type is the buildable stage, so type and property calls are no longer offered on
	 * the result.
	 */
	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withNumaSelector(
			final String numaSelector) {
		return new ParentReferenceAggregateProviderDefinitionBuilder<>(
				this.parent,
				this.pluginKey,
				this.partials,
				this.properties,
				this.partitioningBuilder,
				numaSelector);
	}

	/**
	 * Level filters are refused for this provider: every call throws IllegalStateException
	 * whatever the map holds. Filters are accepted only on partials, through
	 * PartialBuilderBase.filteredOn.
	 */
	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> filteredOn(
			final Map<LevelIdentifier, Object> filters) {
		throw new IllegalStateException("Cannot filter the global Aggregate Provider");
	}

	/**
	 * The new partial starts with the defaults set by DelegatingPartialBuilder and points back at
	 * this builder, so its end appends it here.
	 */
	@Override
	public PartialBuilder<DescriptionT> withPartialProvider() {
		return new DelegatingPartialBuilder<>(this);
	}

	/**
	 * Called from PartialBuilderBase.end. The partial's stored parent is not replaced, so the
	 * returned builder is the one later calls must continue on.
	 */
	public ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> addPartialProvider(
			final IPartialProviderDefinition toAdd) {
		return new ParentReferenceAggregateProviderDefinitionBuilder<>(
				this.parent,
				this.pluginKey,
				this.partials.add(toAdd),
				this.properties,
				this.partitioningBuilder,
				this.numaSelector);
	}

	/**
	 * Reads pluginKey, properties, partials and partitioningBuilder. For example, with no
	 * properties and no partitioning, the definition gets a null properties argument and no
	 * partitioning description. The partitioning builder, when present, is built again on each
	 * call.
	 */
	protected AggregateProviderDefinition toDescription() {
		final AggregateProviderDefinition definition = new AggregateProviderDefinition(
				this.pluginKey,
				this.properties.isEmpty() ? null : this.properties.toProperties(),
				null);

		// The committed partial definitions are converted with toList, in insertion order.
		definition.setPartialProviders(this.partials.toList());
		if (this.partitioningBuilder != null) {
			definition.setPartitioningDescription(this.partitioningBuilder.build());
		}

		return definition;
	}

	/**
	 * Every cube-level method below calls this first, so the provider is registered on the cube
	 * builder before the forwarded call runs.
	 */
	protected SimpleCubeDescriptionBuilder<DescriptionT> end() {
		return this.parent.withAggregateProvider(toDescription());
	}

	/**
	 * Commits the provider, then builds the whole cube description from the cube builder returned
	 * by end.
	 */
	@Override
	public DescriptionT build() {
		return end().build();
	}

	/**
	 * Like each cube-level method in this class, this commits the provider through end and
	 * forwards the arguments unchanged to the cube builder that end returns.
	 */
	@Override
	public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
			final Function<IAggregationProceduresBuilder, IAggregationProceduresBuilder> builderConsumer) {
		return end().withAggregationProcedures(builderConsumer);
	}

	/**
	 * Commits this provider, then opens a new provider builder on the cube builder.
	 */
	@Override
	public AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
		return end().withAggregateProvider();
	}

	/**
	 * Commits this provider first, then passes the ready-made definition to the cube builder.
	 */
	@Override
	public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(
			final IAggregateProviderDefinition definition) {
		return end().withAggregateProvider(definition);
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
		return end().withoutAutoFactlessHierarchies();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
		return end().withDrillthroughExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
		return end().withQueryExecutor();
	}

	@Override
	public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
		return end().withAggregatesContinuousQueryEngine();
	}

	@Override
	public AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
		return end().withAggregatesCache();
	}

	@Override
	public ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(final String... measures) {
		return end().withDefaultMeasures(measures);
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(final IContextValue value) {
		return end().withSharedContextValue(value);
	}

	@Override
	public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(final IContextValue... values) {
		return end().withSharedContextValues(values);
	}

	@Override
	public IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
		return end().withSharedMdxContext();
	}

	@Override
	public IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
		return end().withSharedDrillthroughProperties();
	}

	@Override
	public IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
		return end().withSharedSubCubeProperties();
	}

	/**
	 * The result is typed on IActivePivotInstanceDescription rather than DescriptionT, matching
	 * what the cube builder's method returns.
	 */
	@Override
	public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(final ICondition condition) {
		return end().withFactFilter(condition);
	}

	/**
	 * Switches to the data-cube builder only after this provider has been committed.
	 */
	@Override
	public IDataCubeDescriptionBuilder asDataCube() {
		return end().asDataCube();
	}

	/**
	 * resultConsumer rebuilds this provider around a given partitioning builder and keeps every
	 * other field. The connection receives three things: a callback that rebuilds and then opens a
	 * fresh connection on the result, the plain rebuild, and the current partitioning builder,
	 * which may be null. The partitioning methods below return whatever the connection hands back,
	 * typed as the buildable provider stage.
	 */
	protected PartitioningDescriptionBuilderParentConnection<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> partitionBuilder() {
		final Function<PartitioningDescriptionBuilder, ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT>> resultConsumer =
				(final PartitioningDescriptionBuilder newPartitioningBuilder) -> new ParentReferenceAggregateProviderDefinitionBuilder<>(
						this.parent,
						this.pluginKey,
						this.partials,
						this.properties,
						newPartitioningBuilder,
						this.numaSelector);
		// The first lambda calls partitionBuilder on the rebuilt builder only when the connection
		// invokes it, so construction does not recurse.
		return new PartitioningDescriptionBuilderParentConnection<>(
				pb -> resultConsumer.apply(pb).partitionBuilder(), resultConsumer::apply, this.partitioningBuilder);
	}

	/**
	 * Unlike the cube-level methods, the partitioning methods do not call end; the provider stays
	 * open with the new partitioning builder.
	 */
	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withPartitioning(final String partitioning) {
		return partitionBuilder().withPartitioning(partitioning);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withValuePartitioningOn(
			final String onField) {
		return partitionBuilder().withValuePartitioningOn(onField);
	}

	/**
	 * Modulo partitioning on one field; the overload below takes the modulo first and then several
	 * fields.
	 */
	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
			final String onField,
			final int modulo) {
		return partitionBuilder().withModuloPartitioning(onField, modulo);
	}

	@Override
	public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
			final int modulo,
			final String... onFields) {
		return partitionBuilder().withModuloPartitioning(modulo, onFields);
	}

	/**
	 * Returns an intermediate stage for a special rule; finishing that stage yields the provider
	 * builder again.
	 */
	@Override
	public ICanHaveSpecialPartitioningRule<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> withPartitioningOn(final String field) {
		return partitionBuilder().withPartitioningOn(field);
	}

	/**
	 * Core partial-provider state shared by the three wrapper classes. It implements both
	 * restriction interfaces with itself as the next stage, and also the buildable provider
	 * interface, so restrictions can be combined freely here. The wrappers narrow that freedom.
	 * Any cube-level or provider-level call first closes the partial through end.
	 */
	protected static class PartialBuilderBase<DescriptionT> implements
			PartialWithoutMeasuresRestrictionBuilder<PartialBuilderBase<DescriptionT>>,
			PartialWithoutHierarchiesRestrictionBuilder<PartialBuilderBase<DescriptionT>>,
			IBuildableAggregateProviderDescriptionBuilder<DescriptionT> {

		/**
		 * Provider builder the finished partial is appended to in end; it is copied unchanged into
		 * every derived partial builder.
		 */
		public final ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> parent;

		/**
		 * Null means no name is set on the definition.
		 */
		public final String name;
		/**
		 * Defaults to "LEAF" through DelegatingPartialBuilder; withType replaces it.
		 */
		public final String type;
		/**
		 * Starts as Empty.map() on the path through DelegatingPartialBuilder; toDescription sets
		 * properties only when the map is not empty.
		 */
		protected final ImmutableMap<String, Object> properties;
		/**
		 * Null means no measure restriction; measuresAreInclusive matters only when this is
		 * non-null.
		 */
		public final ImmutableList<String> measures;
		/**
		 * Maps each restricted hierarchy to a level name. A hierarchy chosen without a level maps
		 * to null. A null map means no hierarchy restriction.
		 */
		public final ImmutableMap<HierarchyIdentifier, String> levels;
		/**
		 * Null means no filters on the definition.
		 */
		public final ImmutableMap<LevelIdentifier, Object> filters;

		/**
		 * True for an include-only list, false for an exclusion list; each flag is written only
		 * together with its list.
		 */
		public final boolean measuresAreInclusive;
		public final boolean hierarchiesAreInclusive;
		/**
		 * Null means the partial gets no partitioning description.
		 */
		protected final PartitioningDescriptionBuilder partitioningBuilder;

		public PartialBuilderBase(
				final ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> parent,
				final String name,
				final String type,
				final ImmutableMap<String, Object> properties,
				final ImmutableList<String> measures,
				final ImmutableMap<HierarchyIdentifier, String> levels,
				final ImmutableMap<LevelIdentifier, Object> filters,
				final boolean measuresAreInclusive,
				final boolean hierarchiesAreInclusive,
				final PartitioningDescriptionBuilder partitioningBuilder) {
			// All ten fields are stored as given; every with... method below passes nine of them
			// through and replaces one or two.
			this.parent = parent;
			this.name = name;
			this.type = type;
			this.properties = properties;
			this.measures = measures;
			this.levels = levels;
			this.filters = filters;
			this.measuresAreInclusive = measuresAreInclusive;
			this.hierarchiesAreInclusive = hierarchiesAreInclusive;
			this.partitioningBuilder = partitioningBuilder;

		}

		/**
		 * Unset parts are skipped rather than written as empty values. For example,
		 * includingOnlyMeasures("a","b") followed by excludingHierarchies(h) yields measures [a,
		 * b], includeMeasures true, includeHierarchies false and scope {h=null}. With no name,
		 * properties, filters or partitioning set, those setters are never called.
		 */
		protected PartialProviderDefinition toDescription() {
			final PartialProviderDefinition definition = new PartialProviderDefinition(this.type);

			if (this.name != null) {
				definition.setName(this.name);
			}

			if (this.properties.isNotEmpty()) {
				definition.setProperties(this.properties.toProperties());
			}

			if (this.measures != null) {
				definition.setMeasures(this.measures.toCollection());
				definition.setIncludeMeasures(this.measuresAreInclusive);
			}

			if (this.levels != null) {
				definition.setIncludeHierarchies(this.hierarchiesAreInclusive);

				// The levels are copied into a HashMap, which keeps the null level values that
				// whole-hierarchy selections produce.
				final Map<HierarchyIdentifier, String> elements = new HashMap<>();
				this.levels.forEach((hierarchy, level) -> elements.put(hierarchy, level));

				definition.setScope(elements);
			}

			if (this.filters != null) {
				// The filters are converted to a plain map and wrapped with
				// PartialProviderFilters.of.
				definition.setFilters(PartialProviderFilters.of(this.filters.toMap()));
			}

			if (this.partitioningBuilder != null) {
				definition.setPartitioningDescription(this.partitioningBuilder.build());
			}

			return definition;
		}

		/**
		 * Protected because callers reach it only through DelegatingPartialBuilder, which offers
		 * naming and typing in the first stage alone.
		 */
		protected PartialBuilderBase<DescriptionT> withName(final String name) {
			return new PartialBuilderBase<>(
					this.parent,
					name,
					this.type,
					this.properties,
					this.measures,
					this.levels,
					this.filters,
					this.measuresAreInclusive,
					this.hierarchiesAreInclusive,
					this.partitioningBuilder);
		}

		protected PartialBuilderBase<DescriptionT> withType(final String type) {
			return new PartialBuilderBase<>(
					this.parent,
					this.name,
					type,
					this.properties,
					this.measures,
					this.levels,
					this.filters,
					this.measuresAreInclusive,
					this.hierarchiesAreInclusive,
					this.partitioningBuilder);
		}

		/**
		 * Accepts any Object, while DelegatingPartialBuilder.withProperty passes a String.
		 */
		protected PartialBuilderBase<DescriptionT> withProperty(final String key, final Object value) {
			return new PartialBuilderBase<>(
					this.parent,
					this.name,
					this.type,
					this.properties.put(key, value),
					this.measures,
					this.levels,
					this.filters,
					this.measuresAreInclusive,
					this.hierarchiesAreInclusive,
					this.partitioningBuilder);
		}

		/**
		 * Replaces any earlier measure list instead of merging with it. For example,
		 * excludingMeasures("a") then includingOnlyMeasures("b") leaves ["b"] with the inclusive
		 * flag true.
		 */
		@Override
		public PartialBuilderBase<DescriptionT> includingOnlyMeasures(final String... measures) {
			return new PartialBuilderBase<>(
					this.parent,
					this.name,
					this.type,
					this.properties,
					Immutable.list(measures),
					this.levels,
					this.filters,
					true,
					this.hierarchiesAreInclusive,
					this.partitioningBuilder);
		}

		/**
		 * Same replacement as includingOnlyMeasures, but sets the flag to false so the list is
		 * exclusive.
		 */
		@Override
		public PartialBuilderBase<DescriptionT> excludingMeasures(final String... measures) {
			return new PartialBuilderBase<>(
					this.parent,
					this.name,
					this.type,
					this.properties,
					Immutable.list(measures),
					this.levels,
					this.filters,
					false,
					this.hierarchiesAreInclusive,
					this.partitioningBuilder);
		}

		/**
		 * Replaces any earlier filters with an immutable copy of the given map. On this path an
		 * empty map yields a non-null filter set, which toDescription still writes.
		 */
		@Override
		public PartialBuilderBase<DescriptionT> filteredOn(final Map<LevelIdentifier, Object> filters) {
			return new PartialBuilderBase<>(
					this.parent,
					this.name,
					this.type,
					this.properties,
					this.measures,
					this.levels,
					Immutable.map(filters),
					this.measuresAreInclusive,
					this.hierarchiesAreInclusive,
					this.partitioningBuilder);
		}

		/**
		 * Every include form of level or hierarchy restriction ends here. It replaces any earlier
		 * map and sets hierarchiesAreInclusive to true.
		 */
		protected PartialBuilderBase<DescriptionT> includingOnlyLevels(final ImmutableMap<HierarchyIdentifier, String> levels) {
			return new PartialBuilderBase<>(
					this.parent,
					this.name,
					this.type,
					this.properties,
					this.measures,
					levels,
					this.filters,
					this.measuresAreInclusive,
					true,
					this.partitioningBuilder);
		}

		/**
		 * convert throws IllegalStateException when two of the given levels share a hierarchy.
		 */
		@Override
		public PartialBuilderBase<DescriptionT> includingOnlyLevels(final LevelIdentifier... levels) {
			return includingOnlyLevels(convert(levels));
		}

		/**
		 * Each hierarchy is mapped to a null level before the shared include path runs.
		 */
		@Override
		public PartialBuilderBase<DescriptionT> includingOnlyHierarchies(final HierarchyIdentifier... hierarchies) {
			return includingOnlyLevels(convert(hierarchies));
		}

		/**
		 * Every exclude form ends here. It replaces any earlier map and sets
		 * hierarchiesAreInclusive to false.
		 */
		protected PartialBuilderBase<DescriptionT> excludingLevels(final ImmutableMap<HierarchyIdentifier, String> levels) {
			return new PartialBuilderBase<>(
					this.parent,
					this.name,
					this.type,
					this.properties,
					this.measures,
					levels,
					this.filters,
					this.measuresAreInclusive,
					false,
					this.partitioningBuilder);
		}

		@Override
		public PartialBuilderBase<DescriptionT> excludingLevels(final LevelIdentifier... levels) {
			return excludingLevels(convert(levels));
		}

		@Override
		public PartialBuilderBase<DescriptionT> excludingHierarchies(final HierarchyIdentifier... hierarchies) {
			return excludingLevels(convert(hierarchies));
		}

		/**
		 * Opens a level list holding one entry; the list's end passes all collected entries to
		 * includingOnlyLevels.
		 */
		@Override
		public LevelListBuilder<PartialBuilderBase<DescriptionT>> includingOnlyLevel(
				final String dimension,
				final String hierarchy,
				final String level) {
			return new SimpleLevelListBuilder<>(
					this::includingOnlyLevels,
					Immutable.map(new HierarchyIdentifier(dimension, hierarchy), level));
		}

		@Override
		public LevelListBuilder<PartialBuilderBase<DescriptionT>> includingOnlyLevel(
				final LevelIdentifier level) {
			return new SimpleLevelListBuilder<>(
					this::includingOnlyLevels,
					Immutable.map(level.getHierarchy(), level.getLevelName()));
		}

		/**
		 * The hierarchy enters the list with a null level, the same form convert gives to
		 * hierarchies.
		 */
		@Override
		public LevelListBuilder<PartialBuilderBase<DescriptionT>> includingOnlyHierarchy(
				final HierarchyIdentifier hierarchy) {
			return new SimpleLevelListBuilder<>(
					this::includingOnlyLevels,
					Immutable.map(hierarchy, null));
		}

		/**
		 * Mirror of includingOnlyLevel; ending the list routes the collected entries to
		 * excludingLevels.
		 */
		@Override
		public LevelListBuilder<PartialBuilderBase<DescriptionT>> excludingLevel(
				final String dimension,
				final String hierarchy,
				final String level) {
			return new SimpleLevelListBuilder<>(
					this::excludingLevels,
					Immutable.map(new HierarchyIdentifier(dimension, hierarchy), level));
		}

		@Override
		public LevelListBuilder<PartialBuilderBase<DescriptionT>> excludingLevel(
				final LevelIdentifier level) {
			return new SimpleLevelListBuilder<>(
					this::excludingLevels,
					Immutable.map(level.getHierarchy(), level.getLevelName()));
		}

		@Override
		public LevelListBuilder<PartialBuilderBase<DescriptionT>> excludingHierarchy(
				final HierarchyIdentifier hierarchy) {
			return new SimpleLevelListBuilder<>(
					this::excludingLevels,
					Immutable.map(hierarchy, null));
		}

		/**
		 * Commits the partial and returns the updated provider builder. This partial builder's own
		 * stored parent does not change.
		 */
		protected ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> end() {
			return this.parent.addPartialProvider(toDescription());
		}

		/**
		 * Commits this partial and opens the next one on the updated provider builder; chaining
		 * several partials works this way.
		 */
		@Override
		public PartialBuilder<DescriptionT> withPartialProvider() {
			return end().withPartialProvider();
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
			return end().withoutAutoFactlessHierarchies();
		}

		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
				final Function<IAggregationProceduresBuilder, IAggregationProceduresBuilder> builderConsumer) {
			return end().withAggregationProcedures(builderConsumer);
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
			return end().withDrillthroughExecutor();
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
			return end().withQueryExecutor();
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
			return end().withAggregatesContinuousQueryEngine();
		}

		@Override
		public AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
			return end().withAggregatesCache();
		}

		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(
				final String... measures) {
			return end().withDefaultMeasures(measures);
		}

		@Override
		public DescriptionT build() {
			return end().build();
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(
				final IContextValue value) {
			return end().withSharedContextValue(value);
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(
				final IContextValue... values) {
			return end().withSharedContextValues(values);
		}

		@Override
		public IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
			return end().withSharedMdxContext();
		}

		@Override
		public IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
			return end().withSharedDrillthroughProperties();
		}

		@Override
		public IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
			return end().withSharedSubCubeProperties();
		}

		@Override
		public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(
				final ICondition condition) {
			return end().withFactFilter(condition);
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(
				final IAggregateProviderDefinition definition) {
			return end().withAggregateProvider(definition);
		}

		@Override
		public AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
			return end().withAggregateProvider();
		}

		@Override
		public IDataCubeDescriptionBuilder asDataCube() {
			return end().asDataCube();
		}

		/**
		 * The selector is not stored on the partial. The partial is committed first, and the
		 * selector is set on the enclosing provider builder.
		 */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withNumaSelector(final String pluginKey) {
			return end().withNumaSelector(pluginKey);
		}

		/**
		 * Works like the provider's partitionBuilder but rebuilds this partial, so partitioning
		 * chosen here goes into the partial's own definition.
		 */
		protected PartitioningDescriptionBuilderParentConnection<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> partitionBuilder() {
			final Function<PartitioningDescriptionBuilder, PartialBuilderBase<DescriptionT>> resultConsumer =
					(final PartitioningDescriptionBuilder newPartitioningBuilder) -> new PartialBuilderBase<>(
							this.parent,
							this.name,
							this.type,
							this.properties,
							this.measures,
							this.levels,
							this.filters,
							this.measuresAreInclusive,
							this.hierarchiesAreInclusive,
							newPartitioningBuilder);
			return new PartitioningDescriptionBuilderParentConnection<>(
					pb -> resultConsumer.apply(pb).partitionBuilder(), resultConsumer::apply, this.partitioningBuilder);
		}

		/**
		 * The partial is not committed here; the result is a rebuilt partial builder, still open.
		 */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withPartitioning(final String partitioning) {
			return partitionBuilder().withPartitioning(partitioning);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withValuePartitioningOn(
				final String onField) {
			return partitionBuilder().withValuePartitioningOn(onField);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				final String onField,
				final int modulo) {
			return partitionBuilder().withModuloPartitioning(onField, modulo);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				final int modulo,
				final String... onFields) {
			return partitionBuilder().withModuloPartitioning(modulo, onFields);
		}

		@Override
		public ICanHaveSpecialPartitioningRule<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> withPartitioningOn(final String field) {
			return partitionBuilder().withPartitioningOn(field);
		}


		/**
		 * Commits the partial and the provider before delegating to the cube builder.
		 */
		@Override
		public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
			return end().withEpochDimension();
		}


	}

	/**
	 * First stage of a partial, allowing name, type, properties and one kind of restriction. A
	 * measure restriction returns a wrapper that offers only hierarchy restrictions next; a
	 * hierarchy restriction returns one that offers only measure restrictions next.
	 */
	protected static class DelegatingPartialBuilder<DescriptionT>
			implements PartialBuilder<DescriptionT>, TypedPartialBuilder<DescriptionT>, PropertiedPartialBuilder<DescriptionT> {

		protected final PartialBuilderBase<DescriptionT> base;

		/**
		 * Apart from the type, the partial starts with no name, empty properties, no measures,
		 * levels or filters, both flags false and no partitioning.
		 */
		public DelegatingPartialBuilder(final ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> parent) {
			// Partial providers default to the "LEAF" type
			this(new PartialBuilderBase<>(parent, null, "LEAF", Empty.map(), null, null, null, false, false, null));
		}

		/**
		 * Also used by withName, withType and withProperty, so those calls stay in this first
		 * stage.
		 */
		public DelegatingPartialBuilder(final PartialBuilderBase<DescriptionT> base) {
			this.base = base;
		}

		/**
		 * The returned stage offers hierarchy restrictions, filters, partitioning or closing, but
		 * no second measure list.
		 */
		@Override
		public PartialWithMeasuresRestrictionBuilder<DescriptionT> includingOnlyMeasures(final String... measures) {
			return new DelegatingPartialWithMeasuresRestrictionBuilder<>(this.base.includingOnlyMeasures(measures));
		}

		@Override
		public PartialWithMeasuresRestrictionBuilder<DescriptionT> excludingMeasures(final String... measures) {
			return new DelegatingPartialWithMeasuresRestrictionBuilder<>(this.base.excludingMeasures(measures));
		}

		/**
		 * The returned stage offers measure restrictions, filters, partitioning or closing, but no
		 * second hierarchy restriction.
		 */
		@Override
		public PartialWithHierarchiesRestrictionBuilder<DescriptionT> includingOnlyLevels(final LevelIdentifier... levels) {
			return new DelegatingPartialWithHierarchiesRestrictionsBuilder<>(this.base.includingOnlyLevels(levels));
		}

		@Override
		public PartialWithHierarchiesRestrictionBuilder<DescriptionT> includingOnlyHierarchies(final HierarchyIdentifier... hierarchies) {
			return new DelegatingPartialWithHierarchiesRestrictionsBuilder<>(this.base.includingOnlyHierarchies(hierarchies));
		}

		@Override
		public PartialWithHierarchiesRestrictionBuilder<DescriptionT> excludingLevels(final LevelIdentifier... levels) {
			return new DelegatingPartialWithHierarchiesRestrictionsBuilder<>(this.base.excludingLevels(levels));
		}

		@Override
		public PartialWithHierarchiesRestrictionBuilder<DescriptionT> excludingHierarchies(final HierarchyIdentifier... hierarchies) {
			return new DelegatingPartialWithHierarchiesRestrictionsBuilder<>(this.base.excludingHierarchies(hierarchies));
		}

		@Override
		public LevelListBuilder<PartialWithHierarchiesRestrictionBuilder<DescriptionT>> includingOnlyLevel(
				final String dimension,
				final String hierarchy,
				final String level) {
			return includingOnlyLevel(new HierarchyIdentifier(dimension, hierarchy), level);
		}

		/**
		 * The list's end wraps the result in the hierarchy-restricted stage, so a list-based
		 * restriction leads to the same stage as includingOnlyLevels.
		 */
		private LevelListBuilder<PartialWithHierarchiesRestrictionBuilder<DescriptionT>> includingOnlyLevel(
				final HierarchyIdentifier hierarchy,
				final String level) {
			return new SimpleLevelListBuilder<>(
					levels -> new DelegatingPartialWithHierarchiesRestrictionsBuilder<>(this.base.includingOnlyLevels(levels)),
					Immutable.map(hierarchy, level));
		}

		@Override
		public LevelListBuilder<PartialWithHierarchiesRestrictionBuilder<DescriptionT>> includingOnlyLevel(
				final LevelIdentifier level) {
			return includingOnlyLevel(level.getHierarchy(), level.getLevelName());
		}

		@Override
		public LevelListBuilder<PartialWithHierarchiesRestrictionBuilder<DescriptionT>> includingOnlyHierarchy(
				final HierarchyIdentifier hierarchy) {
			// A null level selects the hierarchy as a whole.
			return includingOnlyLevel(hierarchy, null);
		}

		@Override
		public LevelListBuilder<PartialWithHierarchiesRestrictionBuilder<DescriptionT>> excludingLevel(
				final String dimension,
				final String hierarchy,
				final String level) {
			return excludingLevel(new HierarchyIdentifier(dimension, hierarchy), level);
		}

		/**
		 * Exclude counterpart of the private includingOnlyLevel helper; it also lands in the
		 * hierarchy-restricted stage.
		 */
		private LevelListBuilder<PartialWithHierarchiesRestrictionBuilder<DescriptionT>> excludingLevel(
				final HierarchyIdentifier hierarchy,
				final String level) {
			return new SimpleLevelListBuilder<>(
					levels -> new DelegatingPartialWithHierarchiesRestrictionsBuilder<>(this.base.excludingLevels(levels)),
					Immutable.map(hierarchy, level));
		}

		@Override
		public LevelListBuilder<PartialWithHierarchiesRestrictionBuilder<DescriptionT>> excludingLevel(
				final LevelIdentifier level) {
			return excludingLevel(level.getHierarchy(), level.getLevelName());
		}

		@Override
		public LevelListBuilder<PartialWithHierarchiesRestrictionBuilder<DescriptionT>> excludingHierarchy(
				final HierarchyIdentifier hierarchy) {
			return excludingLevel(hierarchy, null);
		}

		/**
		 * withName, withType and withProperty return narrower interface types, which limits the
		 * calls a chain can make next.
		 */
		@Override
		public PartialBuilder<DescriptionT> withName(final String name) {
			return new DelegatingPartialBuilder<>(this.base.withName(name));
		}

		@Override
		public TypedPartialBuilder<DescriptionT> withType(final String type) {
			return new DelegatingPartialBuilder<>(this.base.withType(type));
		}

		@Override
		public PropertiedPartialBuilder<DescriptionT> withProperty(final String key, final String value) {
			return new DelegatingPartialBuilder<>(this.base.withProperty(key, value));
		}

	}

	/**
	 * Stage reached after a measure restriction. Its hierarchy restrictions return
	 * PartialBuilderBase directly as the buildable stage, so this type offers no second measure
	 * restriction.
	 */
	protected static class DelegatingPartialWithMeasuresRestrictionBuilder<DescriptionT>
			implements PartialWithMeasuresRestrictionBuilder<DescriptionT> {

		protected final PartialBuilderBase<DescriptionT> base;

		public DelegatingPartialWithMeasuresRestrictionBuilder(final PartialBuilderBase<DescriptionT> base) {
			this.base = base;
		}

		/**
		 * The result is the base builder itself, typed as the buildable provider stage.
		 */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> includingOnlyLevels(final LevelIdentifier... levels) {
			return this.base.includingOnlyLevels(levels);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> includingOnlyHierarchies(final HierarchyIdentifier... hierarchies) {
			return this.base.includingOnlyHierarchies(hierarchies);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> excludingLevels(final LevelIdentifier... levels) {
			return this.base.excludingLevels(levels);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> excludingHierarchies(final HierarchyIdentifier... hierarchies) {
			return this.base.excludingHierarchies(hierarchies);
		}

		/**
		 * When the level list ends, the collected map goes straight to base.includingOnlyLevels.
		 */
		@Override
		public LevelListBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> includingOnlyLevel(
				final String dimension,
				final String hierarchy,
				final String level) {
			return new SimpleLevelListBuilder<>(
					this.base::includingOnlyLevels,
					Immutable.map(new HierarchyIdentifier(dimension, hierarchy), level));
		}

		@Override
		public LevelListBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> includingOnlyLevel(
				final LevelIdentifier level) {
			return new SimpleLevelListBuilder<>(
					this.base::includingOnlyLevels,
					Immutable.map(level.getHierarchy(), level.getLevelName()));
		}

		@Override
		public LevelListBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> includingOnlyHierarchy(
				final HierarchyIdentifier hierarchy) {
			return new SimpleLevelListBuilder<>(
					this.base::includingOnlyLevels,
					Immutable.map(hierarchy, null));
		}

		@Override
		public LevelListBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> excludingLevel(
				final String dimension,
				final String hierarchy,
				final String level) {
			return new SimpleLevelListBuilder<>(
					this.base::excludingLevels,
					Immutable.map(new HierarchyIdentifier(dimension, hierarchy), level));
		}

		@Override
		public LevelListBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> excludingLevel(
				final LevelIdentifier level) {
			return new SimpleLevelListBuilder<>(
					this.base::excludingLevels,
					Immutable.map(level.getHierarchy(), level.getLevelName()));
		}

		@Override
		public LevelListBuilder<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> excludingHierarchy(
				final HierarchyIdentifier hierarchy) {
			return new SimpleLevelListBuilder<>(
					this.base::excludingLevels,
					Immutable.map(hierarchy, null));
		}

		/**
		 * Filters are accepted on a partial, unlike the provider-level filteredOn, which always
		 * throws.
		 */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> filteredOn(final Map<LevelIdentifier, Object> filters) {
			return this.base.filteredOn(filters);
		}

		/**
		 * Closes the partial through the wrapped base; every cube-level method in this wrapper
		 * depends on it.
		 */
		protected ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> end() {
			return this.base.end();
		}

		@Override
		public PartialBuilder<DescriptionT> withPartialProvider() {
			return end().withPartialProvider();
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
			return end().withoutAutoFactlessHierarchies();
		}

		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
				final Function<IAggregationProceduresBuilder, IAggregationProceduresBuilder> builderConsumer) {
			return end().withAggregationProcedures(builderConsumer);
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
			return end().withDrillthroughExecutor();
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
			return end().withQueryExecutor();
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
			return end().withAggregatesContinuousQueryEngine();
		}

		@Override
		public AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
			return end().withAggregatesCache();
		}

		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(
				final String... measures) {
			return end().withDefaultMeasures(measures);
		}

		@Override
		public DescriptionT build() {
			return end().build();
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(
				final IContextValue value) {
			return end().withSharedContextValue(value);
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(
				final IContextValue... values) {
			return end().withSharedContextValues(values);
		}

		@Override
		public IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
			return end().withSharedMdxContext();
		}

		@Override
		public IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
			return end().withSharedDrillthroughProperties();
		}

		@Override
		public IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
			return end().withSharedSubCubeProperties();
		}

		@Override
		public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(
				final ICondition condition) {
			return end().withFactFilter(condition);
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(
				final IAggregateProviderDefinition definition) {
			return end().withAggregateProvider(definition);
		}

		@Override
		public AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
			return end().withAggregateProvider();
		}

		@Override
		public IDataCubeDescriptionBuilder asDataCube() {
			return end().asDataCube();
		}

		/**
		 * Commits the partial, then sets the selector on the enclosing provider builder.
		 */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withNumaSelector(final String pluginKey) {
			return end().withNumaSelector(pluginKey);
		}

		/**
		 * Partitioning goes to the base, which rebuilds the partial without committing it.
		 */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withPartitioning(final String partitioning) {
			return this.base.withPartitioning(partitioning);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withValuePartitioningOn(final String onField) {
			return this.base.withValuePartitioningOn(onField);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				final String onField,
				final int modulo) {
			return this.base.withModuloPartitioning(onField, modulo);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				final int modulo,
				final String... onFields) {
			return this.base.withModuloPartitioning(modulo, onFields);
		}

		@Override
		public ICanHaveSpecialPartitioningRule<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> withPartitioningOn(final String field) {
			return this.base.withPartitioningOn(field);
		}

		@Override
		public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
			return end().withEpochDimension();
		}

	}

	/**
	 * Stage reached after a hierarchy restriction. It offers measure restrictions, filters,
	 * partitioning or closing, and each restriction returns the base as the buildable stage.
	 */
	protected static class DelegatingPartialWithHierarchiesRestrictionsBuilder<DescriptionT>
			implements PartialWithHierarchiesRestrictionBuilder<DescriptionT> {

		protected final PartialBuilderBase<DescriptionT> base;

		public DelegatingPartialWithHierarchiesRestrictionsBuilder(final PartialBuilderBase<DescriptionT> base) {
			this.base = base;
		}

		/**
		 * The result is the base builder itself, so no further restriction stage follows.
		 */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> includingOnlyMeasures(final String... measures) {
			return this.base.includingOnlyMeasures(measures);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> excludingMeasures(final String... measures) {
			return this.base.excludingMeasures(measures);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> filteredOn(final Map<LevelIdentifier, Object> filters) {
			return this.base.filteredOn(filters);
		}

		/**
		 * Closes the partial through the wrapped base; the cube-level methods in this wrapper call
		 * it first.
		 */
		protected ParentReferenceAggregateProviderDefinitionBuilder<DescriptionT> end() {
			return this.base.end();
		}

		@Override
		public PartialBuilder<DescriptionT> withPartialProvider() {
			return end().withPartialProvider();
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies() {
			return end().withoutAutoFactlessHierarchies();
		}

		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withAggregationProcedures(
				final Function<IAggregationProceduresBuilder, IAggregationProceduresBuilder> builderConsumer) {
			return end().withAggregationProcedures(builderConsumer);
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withDrillthroughExecutor() {
			return end().withDrillthroughExecutor();
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withQueryExecutor() {
			return end().withQueryExecutor();
		}

		@Override
		public IPluginDescriptionBuilder<ICanBuildCubeDescription<DescriptionT>> withAggregatesContinuousQueryEngine() {
			return end().withAggregatesContinuousQueryEngine();
		}

		@Override
		public AggregatesCacheDescriptionBuilder<DescriptionT> withAggregatesCache() {
			return end().withAggregatesCache();
		}

		@Override
		public ICanBuildCommonCubeDescription<DescriptionT> withDefaultMeasures(
				final String... measures) {
			return end().withDefaultMeasures(measures);
		}

		@Override
		public DescriptionT build() {
			return end().build();
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValue(
				final IContextValue value) {
			return end().withSharedContextValue(value);
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withSharedContextValues(
				final IContextValue... values) {
			return end().withSharedContextValues(values);
		}

		@Override
		public IMdxContextBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedMdxContext() {
			return end().withSharedMdxContext();
		}

		@Override
		public IDrillthroughPropertiesBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedDrillthroughProperties() {
			return end().withSharedDrillthroughProperties();
		}

		@Override
		public IEmptyBuilder<ICanBuildCubeDescription<DescriptionT>> withSharedSubCubeProperties() {
			return end().withSharedSubCubeProperties();
		}

		@Override
		public ICanBuildCubeDescription<IActivePivotInstanceDescription> withFactFilter(
				final ICondition condition) {
			return end().withFactFilter(condition);
		}

		@Override
		public ICanBuildCubeDescription<DescriptionT> withAggregateProvider(
				final IAggregateProviderDefinition definition) {
			return end().withAggregateProvider(definition);
		}

		@Override
		public AggregateProviderBuilder<DescriptionT> withAggregateProvider() {
			return end().withAggregateProvider();
		}

		@Override
		public IDataCubeDescriptionBuilder asDataCube() {
			return end().asDataCube();
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withNumaSelector(final String pluginKey) {
			return end().withNumaSelector(pluginKey);
		}

		@Override
		public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
			return end().withEpochDimension();
		}

		/**
		 * Partitioning goes to the base, so it applies to this partial and leaves it open.
		 */
		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withPartitioning(final String partitioning) {
			return this.base.withPartitioning(partitioning);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withValuePartitioningOn(final String onField) {
			return this.base.withValuePartitioningOn(onField);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				final String onField,
				final int modulo) {
			return this.base.withModuloPartitioning(onField, modulo);
		}

		@Override
		public IBuildableAggregateProviderDescriptionBuilder<DescriptionT> withModuloPartitioning(
				final int modulo,
				final String... onFields) {
			return this.base.withModuloPartitioning(modulo, onFields);
		}
		@Override
		public ICanHaveSpecialPartitioningRule<IBuildableAggregateProviderDescriptionBuilder<DescriptionT>> withPartitioningOn(final String field) {
			return this.base.withPartitioningOn(field);
		}
	}

	/**
	 * Collects hierarchy-to-level entries one at a time. end hands the map to the callback chosen
	 * when the list was opened, which decides include or exclude and which stage comes next.
	 */
	protected static class SimpleLevelListBuilder<ParentT> implements LevelListBuilder<ParentT> {

		/**
		 * Receives the finished map; it is set once by whichever restriction method opened the
		 * list.
		 */
		protected final Function<ImmutableMap<HierarchyIdentifier, String>, ParentT> resultConsumer;
		/**
		 * Every opening method passes a one-entry map, so this holds at least one entry.
		 */
		protected final ImmutableMap<HierarchyIdentifier, String> levels;

		public SimpleLevelListBuilder(
				final Function<ImmutableMap<HierarchyIdentifier, String>, ParentT> resultConsumer,
				final ImmutableMap<HierarchyIdentifier, String> levels) {
			this.resultConsumer = resultConsumer;
			this.levels = levels;

		}

		@Override
		public LevelListBuilder<ParentT> and(
				final String dimension,
				final String hierarchy,
				final String level) {
			return and(new HierarchyIdentifier(dimension, hierarchy), level);
		}

		@Override
		public LevelListBuilder<ParentT> and(final LevelIdentifier level) {
			return and(level.getHierarchy(), level.getLevelName());
		}

		/**
		 * Each hierarchy may appear only once. For example,
		 * includingOnlyLevel("D","H","L1").and("D","H","L2") throws IllegalArgumentException,
		 * while the vararg path through convert throws IllegalStateException instead.
		 */
		private LevelListBuilder<ParentT> and(final HierarchyIdentifier hierarchy, final String level) {
			if (this.levels.containsKey(hierarchy)) {
				throw new IllegalArgumentException("The hierarchy is already defined: " + hierarchy);
			}

			return new SimpleLevelListBuilder<>(this.resultConsumer, this.levels.put(hierarchy, level));
		}

		@Override
		public LevelListBuilder<ParentT> and(final HierarchyIdentifier hierarchy) {
			// A null level selects the hierarchy as a whole, as includingOnlyHierarchy does.
			return and(hierarchy, null);
		}

		/**
		 * Each call applies the callback to the current map; calling end twice applies it twice.
		 */
		@Override
		public ParentT end() {
			return this.resultConsumer.apply(this.levels);
		}

	}
	/**
	 * Commits the provider, then delegates to the cube builder.
	 */
	@Override
	public IEpochDimensionBuilder<DescriptionT> withEpochDimension() {
		return end().withEpochDimension();
	}

	/**
	 * Collectors.toMap throws IllegalStateException when two levels share a hierarchy, and
	 * NullPointerException when a level name is null. An empty array yields an empty map.
	 */
	static ImmutableMap<HierarchyIdentifier, String> convert(final LevelIdentifier... levels) {
		final Map<HierarchyIdentifier, String> map =
				Stream.of(levels).collect(Collectors.toMap(LevelIdentifier::getHierarchy, LevelIdentifier::getLevelName));

		return ImmutableHashMap.of(map);
	}

	/**
	 * A HashMap accepts null values, so each hierarchy maps to null. A repeated hierarchy
	 * collapses into one entry without error, and an empty array yields an empty map.
	 */
	static ImmutableMap<HierarchyIdentifier, String> convert(final HierarchyIdentifier... hierarchies) {
		final Map<HierarchyIdentifier, String> map = new HashMap<>(hierarchies.length);
		for (final HierarchyIdentifier hierarchy : hierarchies) {
			map.put(hierarchy, null);
		}

		return ImmutableHashMap.of(map);
	}

}
