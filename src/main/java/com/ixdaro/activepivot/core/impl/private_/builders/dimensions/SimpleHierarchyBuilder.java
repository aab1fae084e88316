/*
 * Collects the settings of one hierarchy in an immutable fluent builder and turns them into axis
 * or analysis hierarchy description stubs. Each setter returns a new SimpleHierarchyBuilder that
 * copies every field and replaces one, so earlier instances stay unchanged and can be reused.
 * Defining levels hands off to DelegatingBuildableHierarchyBuilder, starting from an empty level
 * list. fromStore hands off to DelegatingFromStoreHierarchyBuilder. The factless flag is a
 * nullable Boolean: null means neither factless nor notFactless was called, and fromStore requires
 * that.
 */
package com.ixdaro.activepivot.core.impl.private_.builders.dimensions;

import com.ixdaro.activepivot.core.impl.api.description.impl.AnalysisHierarchyDescription;
import com.ixdaro.activepivot.core.impl.api.description.impl.AxisHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanBeFactless;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.ICanStartBuildingLevel;
import com.ixdaro.activepivot.core.intf.api.description.builder.dimension.IHierarchyBuilder;
import com.ixdaro.tech.core.internal.collections.ImmutableMap;
import com.ixdaro.tech.core.internal.collections.impl.Empty;

/** Implementation of {@link IHierarchyBuilder}. */
final class SimpleHierarchyBuilder implements IHierarchyBuilder {

	/** Parent dimension. */
	protected final SimpleDimensionBuilder parent;
	/** Name of the hierarchy. */
	protected final String hierarchyName;
	/** Display folder of the hierarchy. */
	protected final String folder;
	/** Whether the hierarchy is the default hierarchy. */
	protected final boolean isDefaultHierarchy;
	/** Whether the hierarchy is visible. */
	protected final boolean visible;
	/** Properties of the hierarchy. */
	protected final ImmutableMap<String, Object> properties;
	/** Whether the hierarchy is factless or not. */
	protected final Boolean factless;
	/** Whether the hierarchy is slicing or not. */
	protected final boolean slicing;
	/** Whether the hierarchy is virtual or not. */
	protected final boolean virtual;
	/**
	 * Aggregation procedure carried unchanged through every copy; only setAggregationProcedure
	 * replaces it, and neither description stub receives it.
	 */
	private final IAnalysisAggregationProcedureDescription aggregationProcedure;

	/**
	 * Constructor.
	 */
	public SimpleHierarchyBuilder(
			final SimpleDimensionBuilder parent,
			final String hierarchyName,
			final String folder,
			final boolean isDefaultHierarchy,
			final boolean visible,
			final Boolean factless,
			final boolean slicing,
			final boolean virtual,
			final ImmutableMap<String, Object> properties,
			final IAnalysisAggregationProcedureDescription aggregationProcedure) {
		// Values are stored as given; the copies made by the setters share the same parent and
		// properties map.
		this.parent = parent;
		this.hierarchyName = hierarchyName;
		this.folder = folder;
		this.isDefaultHierarchy = isDefaultHierarchy;
		this.visible = visible;
		this.factless = factless;
		this.slicing = slicing;
		this.virtual = virtual;
		this.properties = properties;
		this.aggregationProcedure = aggregationProcedure;
	}

	/**
	 * Creates a {@link AxisHierarchyDescription} stub with the properties of this builder.
	 *
	 * @return A {@link AxisHierarchyDescription}
	 */
	protected AxisHierarchyDescription createDescriptionStub() {
		final AxisHierarchyDescription result = new AxisHierarchyDescription(hierarchyName);
		result.setFolder(folder);
		result.setDefaultHierarchy(isDefaultHierarchy);
		result.setVisible(visible);
		// Properties are set only when the map has entries, so an empty map leaves the description
		// with whatever it holds by default.
		if (properties.isNotEmpty()) {
			result.setProperties(properties.toProperties());
		}
		// factless may be null here when neither factless nor notFactless was called, and it is
		// passed through as is.
		result.setFactless(factless);
		// Slicing is stored inverted as the all-members flag. After slicing() the value is true,
		// so the description gets allMembersEnabled false; the default false gives true.
		result.setAllMembersEnabled(!slicing);
		result.setVirtual(virtual);
		return result;
	}

	/**
	 * Creates a {@link AnalysisHierarchyDescription} stub with the properties of this builder.
	 *
	 * @param pluginKey Plugin key of the analysis hierarchy.
	 *
	 * @return A {@link AnalysisHierarchyDescription}
	 */
	protected AnalysisHierarchyDescription createAnalysisDescriptionStub(final String pluginKey) {
		// Only the name, folder, default flag, visibility, properties and all-members flag reach
		// the analysis stub; factless, virtual and the aggregation procedure are not copied into
		// it.
		final AnalysisHierarchyDescription result = new AnalysisHierarchyDescription(pluginKey, hierarchyName);
		result.setFolder(folder);
		result.setDefaultHierarchy(isDefaultHierarchy);
		result.setVisible(visible);
		if (properties.isNotEmpty()) {
			result.setProperties(properties.toProperties());
		}
		result.setAllMembersEnabled(!slicing);
		return result;
	}

	/**
	 * Exposes the aggregation procedure kept with the hierarchy settings, since neither stub
	 * carries it.
	 */
	public IAnalysisAggregationProcedureDescription getAggregationProcedureDescription() {
		return aggregationProcedure;
	}

	@Override
	public SimpleHierarchyBuilder slicing() {
		// Returns a copy with slicing set to true; this instance keeps its previous value.
		return new SimpleHierarchyBuilder(
				parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, true, virtual, properties,
				aggregationProcedure);
	}

	@Override
	public SimpleHierarchyBuilder virtual() {
		return new SimpleHierarchyBuilder(
				parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, slicing, true, properties,
				aggregationProcedure);
	}

	/**
	 * @param aggregationProcedure the aggregation procedure to apply
	 *
	 * @return an updated hierarchy builder
	 */
	protected SimpleHierarchyBuilder setAggregationProcedure(final IAnalysisAggregationProcedureDescription aggregationProcedure) {
		// The parameter shadows the field, so the copy takes the new procedure while every other
		// value is kept.
		return new SimpleHierarchyBuilder(
				parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, slicing, virtual, properties,
				aggregationProcedure);
	}

	@Override
	public SimpleBuildableLevelBuilder withLevel(final String levelName, final String selectionField) {
		// Each level chain starts from a fresh DelegatingBuildableHierarchyBuilder that wraps this
		// builder with an empty level list, then adds the first level to it.
		return new DelegatingBuildableHierarchyBuilder(this, Empty.list()).withLevel(levelName, selectionField);
	}

	@Override
	public ICanStartBuildingLevel.ICanBuildLevelBuilder withLevelOfSameName() {
		// Uses the hierarchy name as the level name through the single-argument withLevel.
		return withLevel(hierarchyName);
	}

	@Override
	public IHierarchyBuilder factless() {
		// factless and notFactless both make the flag non-null, and after that fromStore throws.
		return asFactless(true);
	}

	@Override
	public IHierarchyBuilder notFactless() {
		return asFactless(false);
	}

	@Override
	public ICanBeFactless.FromStoreHierarchyBuilder fromStore(final String storeName) {
		// Rejects any explicit factless choice, true or false, before switching to the store-based
		// path.
		if (this.factless != null) {
			throw new IllegalStateException(String.format(
					"The hierarchy %s cannot be created. A hierarchy defined using fromStore cannot "
							+ "have called the builder methods 'factless' nor 'notFactless'.",
					this.hierarchyName));
		}
		// The copy records the store under the storeName property and keeps factless null; the
		// returned DelegatingFromStoreHierarchyBuilder carries on the chain.
		return new DelegatingFromStoreHierarchyBuilder(new SimpleHierarchyBuilder(
				parent,
				hierarchyName,
				folder,
				isDefaultHierarchy,
				visible,
				null,
				slicing,
				virtual,
				properties.put("storeName", storeName),
				aggregationProcedure));
	}

	@Override
	public SimpleHierarchyBuilder withinFolder(final String newFolder) {
		return new SimpleHierarchyBuilder(parent, hierarchyName, newFolder, isDefaultHierarchy, visible, factless, slicing, virtual, properties, aggregationProcedure);
	}

	@Override
	public SimpleHierarchyBuilder asDefaultHierarchy() {
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, true, visible, factless, slicing, virtual, properties, aggregationProcedure);
	}

	@Override
	public SimpleHierarchyBuilder isVisible(final boolean visibility) {
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, isDefaultHierarchy, visibility, factless, slicing, virtual, properties, aggregationProcedure);
	}

	protected SimpleHierarchyBuilder asFactless(final boolean factless) {
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, slicing, virtual, properties, aggregationProcedure);
	}

	@Override
	public SimpleHierarchyBuilder withHierarchyProperty(final String key, final String value) {
		return new SimpleHierarchyBuilder(parent, hierarchyName, folder, isDefaultHierarchy, visible, factless, slicing, virtual, properties.put(key, value), aggregationProcedure);
	}
}
