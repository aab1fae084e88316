package com.ixdaro.activepivot.core.impl.internal.cube.provider.multi.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.SubCubeProperties;
import com.ixdaro.activepivot.core.impl.api.location.Location;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.MeasuresUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures.SimpleMeasuresProvider;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl.ScopeLocation;
import com.ixdaro.activepivot.core.impl.internal.query.aggregates.plan.impl.APrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.multi.impl.PartialExpandLocation;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.partition.impl.AggregateProviderPartitionSelector;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.NoOpPrimitiveAggregatesRetrieval;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl.PartialProviderRetrievalInfo;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ISubCubeProperties;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IOlapElement;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.cellset.IInternalAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IAggregatedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IAggregateProviderExecutionContext;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IGlobalAggregateProviderVersion;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.IMultiVersionGlobalAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;
import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregateRetrievalInfo;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IAggregatesRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IExecutionPlan;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPartialProviderRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrieval;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IScopeLocation;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubTask;
import com.ixdaro.tech.chunks.internal.pool.impl.ATasksPerNumaNode;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;
import com.ixdaro.tech.core.internal.monitoring.IMonitoredComponent;
import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;
import com.ixdaro.tech.core.private_.ordering.NaturalOrderComparator;

import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * Maps a global mapping to a <em>partial mapping</em>, which indexes a subset of the provided
 * hierarchies.
 */
public class PartialAggregateProvider implements IPartialAggregateProvider, IMonitoredComponent {

	/** Name. */
	protected final String name;

	/**
	 * Hierarchical mapping of the parent (underlying, is actually the generic) of this partial
	 * mapping.
	 */
	protected final IInternalHierarchicalMapping parentMapping;

	/**
	 * The index <em>i</em> is the ordinal of a dimension in the parent mapping, and the value at the
	 * index <em>i</em> is the ordinal of the corresponding dimension in the child mapping. If {@code
	 * parentToChild[i]} has a value of <em>-1</em> it means that child mapping excludes the dimension
	 * associated with the parent's index <em>i</em>.
	 */
	protected final int[] parentToChild;

	/** The deepest parent level depth for partial provider matching. */
	protected final int[] parentLeafRestriction;

	/** the total nb of parent levels **/
	protected final int totalNbOfParentLevels;

	/**
	 * The index <em>i</em> is the ordinal of a dimension in the child mapping and the value at the
	 * index <em>i</em> is the ordinal of the matching dimension in the parent mapping.
	 */
	protected final int[] childToParent;

	/** Coordinates on the global provider */
	protected final int[] partialCoordinates;

	/**
	 * Set of hierarchies expressed as linear map: first key is the {@link IDimensionInfo#getName
	 * dimension name}, second key is the {@link IHierarchyInfo#getName hierarchy name}. Map value is
	 * the {@link IHierarchy#getMaxActiveDepth depth} of this hierarchy
	 */
	protected final Map<String, Map<String, Integer>> partialHierarchies;

	/**
	 * The associated aggregate provider for which this partial mapping is applied by this provider.
	 */
	protected final IMultiVersionGlobalAggregateProvider delegate;

	protected final IInternalMeasuresProvider measuresProvider;

	/** The filters for the partial provider. */
	protected final IPartialProviderDefinition.IPartialProviderFilters filters;

	/** The filters converted to a SubCubeProperties object. */
	protected final ISubCubeProperties filtersAsSubCube;

	/**
	 * Constructs a partial mapping of the specified parent mapping.
	 *
	 * @param name Name
	 * @param parentMapping The parent mapping.
	 * @param delegate The parent provider with which this partial provider is associated to.
	 * @param filters The filters of the partial provider.
	 */
	public PartialAggregateProvider(
			final String name,
			final IInternalHierarchicalMapping parentMapping,
			final IMultiVersionGlobalAggregateProvider delegate,
			final IPartialProviderDefinition.IPartialProviderFilters filters) {
		// The fields read by getMapping and createMeasuresProvider (delegate, parentMapping) are
		// assigned first, so these assignments must stay ahead of those calls.
		this.name = name;
		this.delegate = delegate;
		this.parentMapping = parentMapping;
		this.filters = filters;
		final IHierarchicalMapping childMapping = getMapping();

		this.parentLeafRestriction = new int[parentMapping.getHierarchyCount()];
		this.parentLeafRestriction[0] = -1;

		// First iteration: initialize partial hierarchies as all delegate hierarchies
		this.partialHierarchies = new LinkedHashMap<>();
		// Ordinal 0 is the Measures hierarchy, so it is skipped. A null depth stands for "all
		// levels"; the third pass overwrites it with a depth when the child hierarchy is shallower
		// than the parent one.
		for (int i = 1; i < childMapping.getHierarchyCount(); i++) {
			final IHierarchyInfo childHierarchy = childMapping.getHierarchy(i);
			InternalHierarchiesUtil.addToMap(
					partialHierarchies,
					childHierarchy.getDimensionInfo().getName(),
					childHierarchy.getName(),
					null);
		}

		// This depends only on delegate and parentMapping, which are already set, so it can run
		// before the index arrays are built.
		this.measuresProvider = createMeasuresProvider();

		final int[] parentDepth = new int[parentMapping.getHierarchyCount()];
		parentDepth[0] = 1; // only the AllMember level for the Measures dimension
		// Second iteration: check that no slicer hierarchy is omitted
		for (int i = 1; i < parentMapping.getHierarchyCount(); i++) {
			final IHierarchyInfo originalHierarchy = parentMapping.getHierarchy(i);
			parentDepth[i] = parentMapping.getLevels(i).size();
			// A parent hierarchy whose first level is not an ALL level is treated as a slicer. It
			// has no aggregate-over-everything member, so every such hierarchy must also exist in
			// the child mapping, or construction fails.
			if (!ILevelInfo.ClassificationType.ALL.equals(parentMapping.getLevels(i).get(0).getClassificationType())) {
				// slicer hierarchy: no ALL level
				final String dimension = originalHierarchy.getDimensionInfo().getName();
				final String hierarchy = originalHierarchy.getName();
				final Map<String, Integer> partialByDim = this.partialHierarchies.get(dimension);
				if (partialByDim == null || !partialByDim.containsKey(hierarchy)) {
					throw new IllegalArgumentException(
							"Hierarchy "
									+ originalHierarchy.getName()
									+ " is a slicer hierarchy and cannot be "
									+ "omitted from a partial provider.");
				}
			}
		}
		// Third iteration: match the child hierarchies with the parent ones and record their
		// depth restriction
		final int hierarchiesCount = InternalHierarchiesUtil.countHierarchies(this.partialHierarchies) + 1;
		this.childToParent = new int[hierarchiesCount];
		this.childToParent[0] = 0;

		this.parentToChild = new int[parentMapping.getHierarchyCount()];
		this.parentToChild[0] = 0;
		// Every parent hierarchy the loop below does not match keeps -1, which marks it as
		// excluded from the partial provider.
		Arrays.fill(this.parentToChild, -1);

		for (int childOrdinal = 1; childOrdinal < childMapping.getHierarchyCount(); childOrdinal++) {
			final IHierarchyInfo childHierarchy = childMapping.getHierarchy(childOrdinal);
			final String childDimension = childHierarchy.getDimensionInfo().getName();
			final String childHier = childHierarchy.getName();
			for (int parentOrdinal = 1; parentOrdinal < parentMapping.getHierarchyCount(); parentOrdinal++) {
				final IHierarchyInfo parentHierarchy = parentMapping.getHierarchy(parentOrdinal);
				final String parentDimension = parentHierarchy.getDimensionInfo().getName();
				final String parentHier = parentHierarchy.getName();
				// Hierarchies are matched by the dimension name and hierarchy name pair, not by
				// ordinal, because the two mappings may order and number their hierarchies
				// differently.
				if (parentDimension.equals(childDimension) && parentHier.equals(childHier)) {
					this.parentToChild[parentOrdinal] = childOrdinal;
					// If both hierarchies have the same number of levels, -1 means there is no
					// restriction. Otherwise the value is the index of the deepest level the child
					// holds. Example: a parent with 4 levels (ALL plus 3) and a child with 2
					// levels gives 1, so only location depths up to 2 are accepted.
					this.parentLeafRestriction[parentOrdinal] =
							childMapping.getLevels(childOrdinal).size() == parentMapping.getLevels(parentOrdinal)
									.size() ? -1 : childMapping.getLevels(childOrdinal).size() - 1;
					this.childToParent[childOrdinal] = parentOrdinal;
					InternalHierarchiesUtil.addToMap(
							partialHierarchies,
							childDimension,
							childHier,
							-1 == this.parentLeafRestriction[parentOrdinal] ? null
									: this.parentLeafRestriction[parentOrdinal]);
					break;
				}
			}
		}
		// Each child coordinate is mapped to the parent coordinate for the same level index in the
		// matching parent hierarchy. This relies on child levels being a prefix of the parent
		// levels.
		this.partialCoordinates = new int[childMapping.getCoordinateCount()];
		for (int i = 0; i < childMapping.getCoordinateCount(); i++) {
			final int childHierarchy = childMapping.getHierarchyIndex(i);
			final int parentHierarchy = this.childToParent[childHierarchy];
			final int level = childMapping.getLevelIndex(i);
			final int parentCoordinate = parentMapping.getCoordinate(parentHierarchy, level);
			this.partialCoordinates[i] = parentCoordinate;
		}
		// Measures contributes 1 and every other hierarchy contributes its full level count. This
		// sum is the best score getLocationAffinity can return.
		this.totalNbOfParentLevels = IntStream.of(parentDepth).sum();
		this.filtersAsSubCube = convertFiltersToSubCubeProperties();
	}

	private IInternalMeasuresProvider createMeasuresProvider() {
		final Collection<String> definedMeasures = delegate.getMeasures();
		final List<IMeasureMember> measures = new ArrayList<>();
		// With a null measure list every aggregated measure of the parent is exposed. Otherwise
		// the parent's members are filtered by name, and names unknown to the parent are dropped.
		if (definedMeasures != null) {
			for (IAggregatedMeasure member : this.parentMapping.getAggregatedMeasureMembers()) {
				if (definedMeasures.contains(member.getName())) {
					measures.add(member);
				}
			}
		} else {
			measures.addAll(this.parentMapping.getAggregatedMeasureMembers());
		}
		return new SimpleMeasuresProvider(MeasuresUtil.indexMeasuresByName(measures));
	}

	@Override
	public IMeasuresProvider getMeasures() {
		return this.measuresProvider;
	}

	@Override
	public int[] getGlobalToPartialMapping() {
		return this.parentToChild;
	}

	@Override
	public IPartialProviderDefinition.IPartialProviderFilters getFilters() {
		return this.filters;
	}

	@Override
	public IMultiVersionGlobalAggregateProvider getDelegate() {
		return this.delegate;
	}

	@Override
	public String getName() {
		return this.name;
	}

	/**
	 * Gets this partial provider mapping.
	 *
	 * @return the mapping
	 */
	protected IHierarchicalMapping getMapping() {
		return this.delegate.getHierarchicalMapping();
	}

	/**
	 * Gets whether a provider with the specified {@code partialHierarchies} can support a {@link
	 * ILocation}.
	 *
	 * <p>It can only support it if the {@link ILocation} does not target another hierarchy than the
	 * ones allowed by the provider.
	 *
	 * @param parentLocation Location asked by the base cube
	 * @return True if a partial provider with the specified {@code partialHierarchies} can support
	 * this {@link ILocation}, {@code false} if it cannot be supported.
	 */
	protected boolean supports(ILocation parentLocation) {
		// Location hierarchy indexes omit the Measures hierarchy, so mapping ordinal d reads
		// location index d - 1.
		for (int d = 1; d < this.parentToChild.length; d++) {
			if (this.parentToChild[d] == -1) {
				final int levelDepth = parentLocation.getLevelDepth(d - 1);
				// An excluded hierarchy can only be accepted when the location leaves it at depth
				// 0 or pins it to the AllMember at depth 1.
				if (levelDepth > 1
						|| (levelDepth == 1 && !"AllMember".equals(parentLocation.getCoordinate(d - 1, 0)))) {
					return false;
				}
			} else {
				final int levelDepth = parentLocation.getLevelDepth(d - 1);
				// Depth counts the ALL level, so depth - 1 is the deepest level index asked for.
				// It must not go beyond the restricted leaf.
				if (this.parentLeafRestriction[d] != -1 // -1 means -> all leaves
						&& this.parentLeafRestriction[d] < levelDepth - 1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Restricts the {@link ILocation#getSubLocations() scope} of the specified {@link ILocation}s,
	 * i.e. keep only the {@link ILocation sub-locations} that matches the hierarchies of the input
	 * partial mapping.
	 *
	 * @param parentLocations {@link ILocation}s to limit
	 * @return Input {@link ILocation}s limited to the hierarchies of the input mapping
	 */
	protected Map<ILocation, ILocation> restrictScope(final Collection<ILocation> parentLocations) {
		final Map<ILocation, ILocation> restrictedResult = new HashMap<>(parentLocations.size());
		for (final ILocation parentLocation : parentLocations) {
			restrictedResult.put(parentLocation, restrictScope(parentLocation));
		}
		return restrictedResult;
	}

	public ILocation restrictScope(final ILocation parentLocation) {
		// The child location has no slot for the Measures hierarchy, hence one fewer entry than
		// childToParent.
		final Object[][] childArray = new Object[this.childToParent.length - 1][];
		for (int h = 1; h < this.childToParent.length; h++) {
			final int parentHier = this.childToParent[h];
			// the child hierarchy h is in the same position in the parent but is shifted
			// because in the partial mapping, missing hierarchies are not in the mapping
			childArray[h - 1] = LocationUtil.copyPath(parentLocation, parentHier - 1);
		}
		return new Location(childArray);
	}

	public ILocation expandScope(final ILocation childLocation) {
		return new PartialExpandLocation(childLocation, this.parentToChild);
	}

	/**
	 * Restricts {@link IHierarchy} objects on the parent mapping to a given mapping of the same
	 * dimension and shape.
	 *
	 * @param parentHierarchies List of hierarchies on the parent mapping.
	 * @return List of hierarchies on the child mapping.
	 */
	public <H extends IHierarchy> List<H> restrictHierarchies(final List<H> parentHierarchies) {
		final IHierarchicalMapping childMapping = getDelegate().getHierarchicalMapping();
		final List<H> childHierarchies = new ArrayList<>(childMapping.getHierarchies().size());
		for (final IHierarchyInfo hierarchy : childMapping.getHierarchies()) {
			// The ordinal reported by the child mapping's hierarchy info is used as the index into
			// the parent list.
			childHierarchies.add(parentHierarchies.get(hierarchy.getOrdinal()));
		}
		return childHierarchies;
	}

	@Override
	public Map<String, Map<String, Integer>> getPartialHierarchies() {
		return this.partialHierarchies;
	}

	/**
	 * Returns a score of how much a given parent location (global space) suits a given child mapping.
	 *
	 * <p>The score is the total number of parent levels by default, and
	 * subtracted by each missing level (note: the ALL level is counted as a missing level).
	 *
	 * <p>If the location targets a coordinate the child mapping does not cover, the location is not
	 * well formed for this mapping and {@code -1} is returned.
	 *
	 * @param parentLocation Location in space of parent mapping.
	 * @return Score of how much the given parent location suits the child mapping.
	 */
	@Override
	public int getLocationAffinity(final ILocation parentLocation) {
		// The location leaves out Measures, so it must hold exactly one hierarchy fewer than the
		// parent mapping.
		if (parentLocation.getHierarchyCount() != this.parentToChild.length - 1) {
			throw new IllegalArgumentException("Unexpected parent location length: " + parentLocation);
		}

		// The score starts at the maximum and loses one point per unqueried level of each included
		// hierarchy. Excluded hierarchies cost nothing. Example: a total of 8 levels, with an
		// unrestricted 4-level hierarchy queried at depth 2, scores 8 - 2 = 6.
		int affinity = this.totalNbOfParentLevels;
		for (int h = 1; h < this.parentToChild.length; h++) {
			final int levelDepth = parentLocation.getLevelDepth(h - 1);
			if (this.parentToChild[h] == -1) {
				if (levelDepth > 1
						|| (levelDepth == 1 && !"AllMember".equals(parentLocation.getCoordinate(h - 1, 0)))) {
					return -1; // This location has a coordinate the child mapping does not
					// cover, so wrong.
				}
			} else {
				if (this.parentLeafRestriction[h] != -1 // -1 means -> all leaves
						&& this.parentLeafRestriction[h] < levelDepth - 1) {
					return -1;
				}
				if (this.parentLeafRestriction[h] != -1) {
					// For a restricted hierarchy the available levels are restriction + 1.
					// Example: restriction 1 with a location at depth 1 subtracts 1.
					affinity -= (this.parentLeafRestriction[h] + 1 - levelDepth);
				} else {
					affinity -= (this.parentMapping.getLevels(h).size() - levelDepth);
				}
			}
		}
		return affinity;
	}

	public String[] getScopeDetail() {
		return calculateScope(this.partialHierarchies, getMapping());
	}

	/**
	 * Same as {@link #getScopeDetail()} but takes the raw data.
	 *
	 * @param partialHierarchies The partial hierarchies span of the target partial provider.
	 * @param mapping The associated mapping.
	 * @return The provider scope detail.
	 */
	public static String[] calculateScope(
			final Map<String, Map<String, Integer>> partialHierarchies,
			final IHierarchicalMapping mapping) {
		final Map<String, Set<String>> analysisHierarchies = getAnalysisHierarchies(mapping);
		final List<String> scopeDetails = new ArrayList<>();
		for (final Map.Entry<String, Map<String, Integer>> dimEntry : partialHierarchies.entrySet()) {
			final String dimName = dimEntry.getKey();
			// Hierarchies of analysis type are left out of the scope detail.
			final Set<String> filter = analysisHierarchies.getOrDefault(dimName, Collections.emptySet());
			for (final Map.Entry<String, Integer> hierEntry : dimEntry.getValue().entrySet()) {
				final String hierName = hierEntry.getKey();
				final Integer depth = hierEntry.getValue();
				if (!filter.contains(hierName)) {
					if (depth == null) {
						scopeDetails.add("Hierarchy " + hierName + "@" + dimName);
					} else {
						scopeDetails.add("Hierarchy " + hierName + "@" + dimName + " - Depth= " + depth);
					}
				}
			}
		}
		return scopeDetails.toArray(new String[scopeDetails.size()]);
	}

	/**
	 * Returns the analysis hierarchies of the given mapping.
	 *
	 * @param mapping The associated mapping.
	 * @return map of dimension name to the names of its analysis hierarchies
	 */
	protected static Map<String, Set<String>> getAnalysisHierarchies(final IHierarchicalMapping mapping) {

		final int standardCount = mapping.getStandardCoordinateCount();
		final int totalCount = mapping.getCoordinateCount();

		// Coordinates at or beyond the standard count belong to analysis hierarchies, so only that
		// range is grouped by dimension.
		if (standardCount < totalCount) {
			return IntStream.range(standardCount, totalCount)
					.boxed()
					.collect(Collectors.groupingBy(
							c -> {
								int hierarchyIdx = mapping.getHierarchyIndex(c);
								return mapping.getHierarchy(hierarchyIdx).getDimensionInfo().getName();
							},
							Collectors.mapping(
									c -> {
										int hierarchyIdx = mapping.getHierarchyIndex(c);
										return mapping.getHierarchy(hierarchyIdx).getName();
									},
									Collectors.toSet())));
		}
		return Collections.emptyMap();
	}

	public IPrimitiveRetrieval[] createRetrievals(
			final ISubTask<?>[] parents,
			final IExecutionPlan executionPlan,
			final IScopeLocation location,
			final IGlobalAggregateProviderVersion delegate,
			final IAggregateProviderExecutionContext delegateExecutionContext) {
		// Restrict the location to the hierarchies of the partial provider.
		final ILocation restrictedLoc = restrictScope(location);

		// We need to select the partitions to run on from the partitioning defined in the delegate.
		final TIntSet partitionsToRunOn = getPartitionsToRunOn(restrictedLoc, delegate);

		final int numParents = parents.length;
		final IPrimitiveRetrieval[] partialRetrievals = new IPrimitiveRetrieval[numParents];
		for (int i = 0; i < numParents; i++) {
			// The array stays aligned with parents: an unselected partition gets a no-op retrieval
			// instead of a gap, so index i always matches parents[i] and partition i.
			if (partitionsToRunOn.contains(i)) {
				partialRetrievals[i] = new PartialPrimitiveAggregatesRetrieval(
						parents[i],
						getName(),
						location,
						executionPlan,
						i,
						this.parentMapping);
			} else {
				partialRetrievals[i] = new NoOpPrimitiveAggregatesRetrieval(
						parents[i],
						location,
						executionPlan,
						i,
						this.parentMapping);
			}
		}

		// We transmit to the child provider the location with the hierarchies of the delegate.
		final IScopeLocation transmittedScope = new ScopeLocation(
				restrictedLoc,
				getDelegate().getHierarchicalMapping());
		// The delegate attaches its own retrievals as children of partialRetrievals, and
		// completeResult later reads them back.
		delegate.createRetrievals(partialRetrievals, executionPlan, transmittedScope, delegateExecutionContext);
		return partialRetrievals;
	}

	private TIntSet getPartitionsToRunOn(
			final ILocation location,
			final IGlobalAggregateProviderVersion delegate) {
		return new AggregateProviderPartitionSelector(
				delegate.getPartitioningSnapshot(),
				delegate.getHierarchicalMapping(),
				location)
				.getPartitionsToRunOn();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + getDelegate().getProviderCoordinate() + "]"
				+ " {included hierarchies= " + this.partialHierarchies.keySet() + "}";
	}

	public String getType() {
		return getDelegate().getType();
	}

	/**
	 * Build details measures of the partial provider (available measures, post processed measures),
	 * displaying only name.
	 *
	 * @return The measures detail: only name
	 */
	public Map<String, List<String>> getMeasuresDetail() {
		final List<String> availableMeasures = new ArrayList<>();
		final List<String> additionalMeasures = new ArrayList<>();
		measuresProvider.getAllMeasureNames().forEach(
				measure -> {
					if (measuresProvider.isAdditionalMeasure(measure)) {
						additionalMeasures.add(measure);
					} else {
						availableMeasures.add(measure);
					}
				});
		final List<String> postprocessedMeasures = measuresProvider.getAllPostProcessorsMeasures()
				.stream()
				.map(IOlapElement::getName)
				.toList();
		final Map<String, List<String>> result = new HashMap<>();
		result.put("availableMeasures", availableMeasures);
		result.put("additionalMeasures", additionalMeasures);
		result.put("postprocessedMeasures", postprocessedMeasures);
		return result;
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(
				new Property("ScopeDetail"),
				new Property("Measures details", "MeasuresDetail"),
				new Property("Type"));
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		// This provider exposes no operations.
		return null;
	}

	@Override
	public IStatistics getStatistics() {
		if (this.delegate != null) {
			return this.delegate.getStatistics();
		}
		return null;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		if (this.delegate != null) {
			return Collections.singletonMap("DelegateProvider", this.delegate);
		}
		return null;
	}

	/**
	 * {@link IPrimitiveRetrieval} used by partial aggregate providers. When the underlying has
	 * completed the work already, it expands the result.
	 */
	public static class PartialPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval
			implements IPartialProviderRetrieval {

		/** The parent's hierarchical mapping. */
		protected final IHierarchicalMapping parentMapping;

		/** Name of the partial provider holding this retrieval. */
		@Getter
		protected final String partialProviderName;

		/**
		 * Constructor.
		 *
		 * @param parent The retrievals parent.
		 * @param partialName Name of the partial provider holding this retrieval
		 * @param location The location on which to run the retrieval
		 * @param executionPlan The execution plan
		 * @param partition The partition on which it's meant to run on
		 * @param parentMapping The parent's hierarchical mapping
		 */
		public PartialPrimitiveAggregatesRetrieval(
				final ISubTask<?> parent,
				final String partialName,
				final IScopeLocation location,
				final IExecutionPlan executionPlan,
				final int partition,
				IHierarchicalMapping parentMapping) {
			super(parent, executionPlan, location, partition);
			this.parentMapping = parentMapping;
			this.partialProviderName = partialName;
		}

		@Override
		public int getPreferredCompletionPoolId() {
			// Completion follows the underlying retrieval's pool when there is one, so the
			// expansion runs where its result was produced.
			final IPrimitiveRetrieval underlyingRetrieval = getUnderlyingRetrieval();
			if (underlyingRetrieval == null) {
				return super.getPreferredCompletionPoolId();
			}
			return underlyingRetrieval.getPreferredCompletionPoolId();
		}

		@Override
		public IHierarchicalMapping getHierarchicalMapping() {
			return this.parentMapping;
		}

		@Override
		public boolean addMeasures(final Collection<? extends IMeasureMember> measures) {
			boolean changed = super.addMeasures(measures);
			// Measures added here are passed on to the delegate's child retrievals, which do the
			// actual aggregation.
			final List<ISubTask<?>> children = getChildren();
			if (children != null) {
				for (final ISubTask<?> child : children) {
					changed |= ((IPrimitiveRetrieval) child).addMeasures(measures);
				}
			}
			return changed;
		}

		/**
		 * Returns the only sub retrieval from children.
		 *
		 * @return {@code null} if there are no children
		 */
		protected IPrimitiveRetrieval getUnderlyingRetrieval() {
			if (getChildren().isEmpty()) {
				return null;
			}
			// Exactly one underlying retrieval is expected. More than one is a state error.
			if (getChildren().size() != 1) {

				throw new IllegalStateException(
						"PartialPrimitiveAggregatesRetrieval should have exactly one child,"
								+ " but has "
								+ getChildren().size());
			}
			return (IPrimitiveRetrieval) getChildren().get(0);
		}

		@Override
		protected void completeResult() throws Throwable {
			startElapsedTimer();
			// Without an underlying retrieval (for example, a partition that was not selected),
			// the result is null rather than an empty result.
			if (getChildren().isEmpty()) {
				// Nothing to be done to complete this retrieval.
				setRawResult(null);
				return;
			}
			final IInternalAggregatesRetrievalResult underlyingResult =
					getUnderlyingRetrieval().getResult();
			if (underlyingResult == null || underlyingResult.isEmpty()) {
				setRawResult(getEmptyResult());
			} else {
				// The underlying result is expressed in the delegate's hierarchies. It is expanded
				// back to this retrieval's parent-space location.
				setRawResult(underlyingResult.expandScope(this.location));
			}
		}

		@Override
		public Collection<IAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
			// Children are retrievals of the delegate provider
			return Collections.emptySet();
		}

		@Override
		public IAggregateRetrievalInfo buildRetrieval(
				int id,
				int filterId,
				long executionStartTime) {
			return PartialProviderRetrievalInfo.buildRetrievalInfo(
					this,
					this.partialProviderName,
					id,
					filterId,
					executionStartTime);
		}
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		return this.delegate.compress(destroyOnly);
	}

	@Override
	public ISubCubeProperties getFiltersAsSubCube() {
		return this.filtersAsSubCube;
	}

	private ISubCubeProperties convertFiltersToSubCubeProperties() {
		final SubCubeProperties subCubeProperties = new SubCubeProperties(true);
		this.filters.forEach((hierarchyId, levelFilters) -> {
			final IHierarchyInfo hierarchyInfo = getHierarchyInfo(hierarchyId.getHierarchyName());
			final List<LevelFilterInfo> levelFiltersForHierarchy = levelFilters.entrySet()
					.stream()
					.map(levelAndGrantedMembers -> {
						final int levelOrdinal = getLevelOrdinal(levelAndGrantedMembers.getKey(), hierarchyInfo);
						return LevelFilterInfo.of(levelOrdinal, levelAndGrantedMembers.getValue());
					})
					.sorted((o1, o2) -> new NaturalOrderComparator().compare(o1.ordinal, o2.ordinal)) // sorts in
					// ascending ordinal order
					.toList();

			getMemberPathsForFilters(levelFiltersForHierarchy)
					.forEach(memberPath -> subCubeProperties.grantMembers(
							hierarchyId.getDimensionName(),
							hierarchyId.getHierarchyName(),
							memberPath));
		});
		return subCubeProperties;
	}

	/**
	 * Returns the {@link ISubCubeProperties#grantMembers(String, String, List)} member paths for the
	 * specified level filters and their hierarchy.
	 *
	 * @param levelFilterInfos Level filters and their hierarchy to create the member paths for.
	 * @return Member paths granting all the allowed members of the per-level filters.
	 */
	private List<List<String>> getMemberPathsForFilters(final List<LevelFilterInfo> levelFilterInfos) {
		List<List<String>> memberPathsForLevelFilters = new ArrayList<>();

		// iteration starts from the finest (highest ordinal) level
		// 1st iter -> memberPathsForLevelFilters:
		// [[A]]
		// [[A], [B]]
		for (final String member : levelFilterInfos.get(levelFilterInfos.size() - 1).grantedMembers) {
			final var innerList = new ArrayList<>(List.of(member));
			memberPathsForLevelFilters.add(innerList);
		}

		if (levelFilterInfos.size() > 1) {
			// iteration continues with coarser levels
			// 2nd iter -> memberPathsForLevelFilters:
			// [[A, X]]
			// [[A, X], [A, Y]]
			// [[A, X], [A, Y], [B, X]]
			// [[A, X], [A, Y], [B, X], [B, Y])]
			for (int i = levelFilterInfos.size() - 2; i >= 0; i--) {
				final var newPaths = new ArrayList<List<String>>();
				for (final String grantedMember : levelFilterInfos.get(i).grantedMembers) {
					// Each coarser member is prepended to every existing path, producing the cross
					// product. Example: coarse {A, B} and fine {X, Y} give four paths.
					memberPathsForLevelFilters.forEach(path -> {
						final var newPath = new ArrayList<>(List.of(grantedMember));
						newPath.addAll(path);
						newPaths.add(newPath);
					});
				}
				memberPathsForLevelFilters = newPaths;
			}
		}
		// Member paths must start at the ALL level. When the coarsest filtered level is below it,
		// AllMember is prepended; unfiltered intermediate levels are not filled in.
		if (levelFilterInfos.get(0).ordinal > 0) {
			// the paths start below the first level
			// => ALL level needs to be included in member paths
			memberPathsForLevelFilters.forEach(path -> path.add(0, "AllMember"));
		}

		return memberPathsForLevelFilters;
	}

	private IHierarchyInfo getHierarchyInfo(final String hierarchyName) {
		return this.parentMapping.getHierarchies()
				.stream()
				.filter(h -> h.getName().equals(hierarchyName))
				.findFirst()
				.orElseThrow(
						() -> new IxdaRoRuntimeException("No hierarchy found in mapping with name: " + hierarchyName));
	}

	private int getLevelOrdinal(final String levelName, final IHierarchyInfo hierarchyInfo) {
		return this.parentMapping.getLevels(hierarchyInfo.getOrdinal())
				.stream()
				.filter(lvl -> lvl.getName().equals(levelName))
				.findFirst()
				.orElseThrow(
						() -> new IxdaRoRuntimeException(
								"No level found in hierarchy "
										+ hierarchyInfo.getName()
										+ " with name: "
										+ levelName))
				.getOrdinal();
	}

	@Getter
	@EqualsAndHashCode
	@ToString
	@AllArgsConstructor(access = AccessLevel.PRIVATE)
	private static class LevelFilterInfo {
		public final Collection<String> grantedMembers;
		public final int ordinal;

		public static LevelFilterInfo of(final int ordinal, final Object grantedMembers) {
			// A collection grants each element as a string. Any other value is granted as one
			// member from its toString.
			if (grantedMembers instanceof Collection) {
				return new LevelFilterInfo(
						((Collection<?>) grantedMembers).stream().map(String::valueOf).toList(),
						ordinal);
			}
			return new LevelFilterInfo(List.of(grantedMembers.toString()), ordinal);
		}
	}

	/**
	 * All index arrays and the filter subcube are recomputed against the new parent mapping. The
	 * delegate and filters are shared with this instance.
	 */
	public PartialAggregateProvider spawn(final IInternalHierarchicalMapping newMapping) {
		return new PartialAggregateProvider(this.name, newMapping, this.delegate, this.filters);
	}
}
