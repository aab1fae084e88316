/*
 * Copies the value of a single underlying measure from fixed source members onto the members being
 * queried, on one or more hierarchies. init resolves the source members, either from explicit
 * paths keyed by hierarchy name or by looking up member names across the cube's hierarchies. It
 * records, for each copied hierarchy, its location index and its source path. The CopyPrefetcher
 * then reads the underlying measure at the queried location moved onto those source paths, with
 * the query filter lifted on the copied hierarchies. compute moves each retrieved point back onto
 * the queried paths and writes it only where the query filter intersected with the target scope
 * allows it.
 */
package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.copper.internal.exception.UserErrorException;
import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.AAdvancedPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.AUnderlyingMeasuresPrefetcher;
import com.ixdaro.activepivot.core.impl.api.contextvalues.subcube.CubeFilter;
import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.impl.internal.contextvalues.subcube.CubeFilterUtil;
import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.InternalHierarchiesUtil;
import com.ixdaro.activepivot.core.impl.internal.location.InternalLocationUtil;
import com.ixdaro.activepivot.core.impl.private_.location.ModifiedLocation;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilterBuilder;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationPattern;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.ISubCubeTree;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.chunks.api.types.ContentType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.internal.util.ArrayUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.IntStream;

public final class CopyPostProcessor extends AAdvancedPostProcessor {

	private static final Logger LOGGER = Logger.getLogger(CopyPostProcessor.class.getName());

	/**
	 * Key of the property for Post Processor definition.
	 */
	public static final String PLUGIN_KEY = "Copper.COPY";

	/**
	 * SOURCE maps a hierarchy name to a member path, TARGET holds an ICubeFilter and MEMBER_NAMES
	 * holds a set of member names, as cast in init.
	 */
	public static final String SOURCE = "Source";
	public static final String TARGET = "Target";
	public static final String MEMBER_NAMES = "MemberNames";

	private static final String COPY_PREFETCHER_NAME = "Copper.COPY.Prefetcher";

	/**
	 * Infos of the hierarchies of the cube
	 */
	private final List<? extends IHierarchyInfo> hierarchyInfo;
	/**
	 * Set to false in init when a member name matches no hierarchy. After that
	 * initializePrefetchers registers nothing, levelInfos is empty and compute returns without
	 * writing.
	 */
	private boolean shouldCompute = true;

	/**
	 * The indexes of the copied hierarchies
	 */
	private int[] hierarchyIndexes;
	/**
	 * Parallel to hierarchyIndexes: entry i is the source member path on the hierarchy at location
	 * index hierarchyIndexes[i].
	 */
	private Object[][] sourceMemberPaths;
	/**
	 * Limits where copied values may be written; compute intersects it with the query's own
	 * filter.
	 */
	private ICubeFilter targetScope;

	/**
	 * All levels of every copied hierarchy, removed from the partitioning levels in
	 * setPartitioningLevels.
	 */
	private List<ILevelInfo> levelInfos;

	/**
	 * Constructor.
	 *
	 * @param name the name of the post-processor
	 * @param creationContext the creation context of the post-processor
	 */
	public CopyPostProcessor(
			final String name,
			final IPostProcessorCreationContext creationContext) {
		super(name, creationContext);
		// Unlike location indexes, this list is indexed by ordinal and so includes the measure
		// hierarchy. That is why computeFilter adds 1 to a hierarchy index before looking it up.
		this.hierarchyInfo = InternalHierarchiesUtil.getHierarchyInfo(getActivePivot().getHierarchies());
	}

	@Override
	public void init(Properties properties) throws IxdaRoException {
		@SuppressWarnings("unchecked")
		final Map<String, Object[]> source = (Map<String, Object[]>)properties.get(SOURCE);
		@SuppressWarnings("unchecked")
		final Set<String> memberNames = (Set<String>)properties.get(MEMBER_NAMES);
		this.targetScope = (ICubeFilter)properties.get(TARGET);

		// One slot per copied hierarchy, explicit sources first and then member names. If the
		// member loop breaks early, the remaining slots stay 0 and null.
		this.hierarchyIndexes = new int[source.size() + memberNames.size()];
		this.sourceMemberPaths = new Object[source.size() + memberNames.size()][];
		int i = 0;

		final Map<Integer, String> usedHierarchiesIndexes = new HashMap<>();

		for (final Map.Entry<String, Object[]> entry : source.entrySet()) {
			// Index of the hierarchy in locations, which do not contain the measure hierarchy
			final String hierarchyName = entry.getKey();
			this.hierarchyIndexes[i] = HierarchiesUtil.getHierarchy(pivot, hierarchyName).getOrdinal() - 1;
			final Object[] path = entry.getValue();
			this.sourceMemberPaths[i] = path;
			// Records which hierarchies already have a source, keyed by location index and naming
			// the last path element, so the member-name loop can detect a second source on the
			// same hierarchy.
			usedHierarchiesIndexes.put(this.hierarchyIndexes[i], path[path.length - 1].toString());
			i++;
		}

		// Retrieve the indexed hierarchies
		final List<IAxisHierarchy> indexedHierarchies = new ArrayList<>();
		final List<IAxisHierarchy> nonIndexedHierarchies = new ArrayList<>();
		// Splits the non-measure hierarchies by whether their members are indexed by name. Members
		// are looked up in indexed hierarchies first, and the others are only searched as a
		// fallback that logs a warning.
		for (IHierarchy hierarchy : this.pivot.getHierarchies()) {
			if (!HierarchiesUtil.isMeasureHierarchy(hierarchy)) {
				if (InternalHierarchiesUtil.areMembersIndexedByName(hierarchy.getHierarchyInfo())) {
					indexedHierarchies.add((IAxisHierarchy)hierarchy);
				} else {
					nonIndexedHierarchies.add((IAxisHierarchy)hierarchy);
				}
			}
		}

		for (final String memberName : memberNames) {
			IAxisMember member = retrieveMemberInHierarchies(memberName, indexedHierarchies);
			if (member == null) {
				member = retrieveMemberInHierarchies(memberName, nonIndexedHierarchies);
				if (member == null) {
					LOGGER.warning(() -> "Could not find member " + memberName);
					this.shouldCompute = false;
					// One unresolved name disables the whole post-processor, so the remaining
					// names are not looked up.
					break;
				} else {
					final IAxisMember finalMember = member;
					LOGGER.warning(() -> "Could not find member '" + memberName
							+ "' in indexed hierarchies. Consider indexing the hierarchy: " + finalMember.getHierarchyInfo());
				}
			}

			this.hierarchyIndexes[i] = member.getHierarchyInfo().getOrdinal() - 1;
			// Map.put returns the earlier name on this hierarchy, if there is one. Two member
			// names, or a member name plus an explicit source, on the same hierarchy are rejected.
			final String previousMemberName = usedHierarchiesIndexes.put(this.hierarchyIndexes[i], memberName);
			if (previousMemberName != null) {
				throw new UserErrorException("At least two members where found on the same hierarchy: "
						+ member.getHierarchyInfo() + " with the names " + previousMemberName + " and " + memberName);
			}
			this.sourceMemberPaths[i] = member.getObjectPath();
			i++;
		}

		// Adding 1 undoes the ordinal shift. For example, location index 2 selects the hierarchy
		// at position 3 of getHierarchies(), and all of its levels are collected.
		this.levelInfos = this.shouldCompute
				? IntStream.of(this.hierarchyIndexes)
				.map(index -> index + 1)
				.mapToObj(this.pivot.getHierarchies()::get)
				.flatMap(h -> h.getLevels().stream())
				.toList()
				: List.of();

		// Called only after shouldCompute and the paths are set, because the overridden
		// initializePrefetchers reads shouldCompute.
		super.init(properties);
	}

	/**
	 * Returns the first match in list order, or null when no hierarchy in the list has the name.
	 */
	private static IAxisMember retrieveMemberInHierarchies(String memberName, List<IAxisHierarchy> hierarchies) {
		for (IAxisHierarchy hierarchy : hierarchies) {
			IAxisMember member = hierarchy.retrieveMember(memberName, true);
			if (member != null) {
				return member;
			}
		}
		return null;
	}

	@Override
	public void setPartitioningLevels(
			ILocation location,
			Collection<ILevelInfo> partitioningLevels) {
		super.setPartitioningLevels(location, partitioningLevels);
		// A result at one member of a copied hierarchy is read from a different member of that
		// hierarchy, so its levels are taken out of the partitioning levels.
		partitioningLevels.removeAll(this.levelInfos);
	}

	@Override
	public void compute(final ILocation location, final IAdvancedAggregatesRetriever retriever)
			throws IxdaRoException {
		if (!this.shouldCompute) {
			return;
		}

		// Retrieve the aggregates fetched by the copy prefetcher
		final IAggregatesRetrievalResult result = retriever.retrieveAggregates(COPY_PREFETCHER_NAME);
		// No source data means no point is written for this location.
		if (result == null || result.isEmpty()) {
			return;
		}

		// The paths of the queried location on the copied hierarchies
		final Object[][] pathsBeforeShift = copyUnshiftedPaths(location);
		final boolean hasRange = hasRange(pathsBeforeShift);

		final IContext context = getContext();
		final ICubeFilter queryCubeFilter = context.get(ICubeFilter.class);
		// With the query filter ICubeFilter A and targetScope T, points are written only inside A
		// ∩ T. Without a query filter, T alone applies.
		final ICubeFilter ppFilter = createPpFilter(queryCubeFilter);

		final int[] measureIds = result.getMeasureIds(this.underlyingMeasures);
		// The measureId of the single underlying updatable measure
		final int measureId = measureIds[0];
		// The filter in the context is swapped for the duration of the writes, and the finally
		// block always puts the query's filter back, even if writing throws.
		context.set(ICubeFilter.class, ppFilter);
		final ContentType type = ContentType.fromType(getOutputType());
		try {
			// Put the copy result of one point.
			result.forEachPoint(measureIds, (readLocation, readRowId) -> {
				// For example, with a query on EUR and a source of USD on the same hierarchy, each
				// point read at USD is written at EUR, with the other coordinates unchanged.
				final ILocation writeLocation = shiftLocation(readLocation, pathsBeforeShift);

				if (!hasRange) {
					// A non-negative result means the write location lies inside the combined
					// filter. Points outside it are skipped.
					final int granted = CubeFilter.getUnderlyingSubCube(ppFilter).isLocationGranted(this.hierarchyInfo,
							writeLocation);
					if (granted >= 0) {
						retriever.write(retriever.addPoint(writeLocation), result.read(readRowId, measureId));
					}
				} else {
					// When a queried path holds a range, the write location is expanded into each
					// concrete location it covers, and the value is copied to each of them.
					final ILocationPattern writeLocationPattern = writeLocation.createRangeCoordPattern();
					final InternalLocationUtil.Expander expander = new InternalLocationUtil.Expander(this.pivot, writeLocationPattern);
					while (expander.hasNext()) {
						transfer(result, readRowId, retriever, retriever.addPoint(expander.next()), type, measureId);
					}
				}
				// Returning true keeps forEachPoint iterating over the remaining points.
				return true;
			});
		} finally {
			// Reset the query filter
			context.set(ICubeFilter.class, queryCubeFilter);
		}
	}

	/**
	 * Creates the filter for the post-processor. Intersects between the query filter and the target
	 * scope.
	 *
	 * @param queryCubeFilter the query filter.
	 * @return the filter for the post-processor.
	 */
	private ICubeFilter createPpFilter(final ICubeFilter queryCubeFilter) {
		return queryCubeFilter == null ? this.targetScope : queryCubeFilter.intersect(this.targetScope);
	}

	/**
	 * Shift provided location.
	 * @param retrievalLocation location to shift
	 * @param pathsToShift shift to apply
	 * @return a modified location of the passed location
	 */
	private ILocation shiftLocation(final ILocation retrievalLocation, Object[][] pathsToShift) {
		// Replaces the coordinates on every hierarchy listed in hierarchyIndexes with the matching
		// path in pathsToShift, and keeps all other hierarchies as they are.
		return ModifiedLocation.createModifiedLocation(
				retrievalLocation,
				this.hierarchyIndexes,
				pathsToShift);
	}

	/**
	 * Copies the paths of the provided location on the copied hierarchies.
	 *
	 * @param location location to read
	 * @return the paths of the location, one per copied hierarchy
	 */
	private Object[][] copyUnshiftedPaths(final ILocation location) {
		final Object[][] initialPaths = new Object[this.hierarchyIndexes.length][];
		for (int i = 0; i < this.hierarchyIndexes.length; i++) {
			final int hierarchyIdx = this.hierarchyIndexes[i];
			// Reads as many levels as the location's depth on that hierarchy, so a shallower query
			// yields a shorter path.
			final int lvlCount = location.getLevelDepth(hierarchyIdx);
			initialPaths[i] = new Object[lvlCount];
			for (int lvlId = 0; lvlId < lvlCount; lvlId++) {
				initialPaths[i][lvlId] = location.getCoordinate(hierarchyIdx, lvlId);
			}
		}
		return initialPaths;
	}

	/**
	 * Utility method that returns true if one of the paths contains a range between coordinates
	 *
	 * @param memberPaths path to check
	 * @return {@code true} if one of the path as a range coordinate, {@code false} otherwise
	 */
	private static boolean hasRange(final Object[][] memberPaths) {
		for (final Object[] memberPath : memberPaths) {
			if (LocationUtil.isRange(memberPath)) {
				return true;
			}
		}
		return false;
	}

	@Override
	protected List<IPrefetcher<?>> initializePrefetchers(final Properties properties) {
		if (this.shouldCompute) {
			// Only the copy prefetcher is registered, and compute retrieves its result by
			// COPY_PREFETCHER_NAME.
			return ArrayUtil.mutableList(new IPrefetcher<?>[] {new CopyPrefetcher()});
		}
		return new ArrayList<>();
	}

	/**
	 * Prefetcher retrieving the underlying measures at the source locations, without the query
	 * filters on the copied hierarchies.
	 */
	private final class CopyPrefetcher extends AUnderlyingMeasuresPrefetcher {

		private final CopyPostProcessor postProcessor;

		private CopyPrefetcher() {
			super(
					CopyPostProcessor.COPY_PREFETCHER_NAME,
					CopyPostProcessor.this.measuresProvider,
					CopyPostProcessor.this.underlyingMeasures);
			// Keeps a direct reference to the enclosing post-processor, whose paths, indexes and
			// hierarchy infos the overrides below read.
			this.postProcessor = CopyPostProcessor.this;
		}

		@Override
		protected Collection<ILocation> computeLocations(final ILocation location) {
			// Exactly one location is fetched: the queried location moved onto the source member
			// paths.
			return Collections.singletonList(this.postProcessor.shiftLocation(location, this.postProcessor.sourceMemberPaths));
		}

		@Override
		protected ICubeFilter computeFilter(final ICubeFilter queryFilter) {
			// The query filter could exclude the source members themselves. For each copied
			// hierarchy that the filter restricts, that restriction is cleared so the source
			// values can still be read, and the target-side check in compute applies the filter
			// instead.
			final ICubeFilterBuilder cubeFilterBuilder = queryFilter.edit();
			for (final int hierarchyIndex : this.postProcessor.hierarchyIndexes) {
				final IHierarchyInfo hierarchy = this.postProcessor.hierarchyInfo.get(hierarchyIndex + 1);
				final ISubCubeTree subCubTree = CubeFilterUtil.getSubCubeTree(
						CubeFilter.getUnderlyingSubCube(queryFilter),
						hierarchy.getDimensionInfo().getName(),
						hierarchy.getName());
				if (subCubTree != null) {
					cubeFilterBuilder.clear(hierarchy.getIdentifier());
				}
			}
			return cubeFilterBuilder.build();
		}
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	private static void transfer(final ITable reader, final int readRowId,
			final IArrayWriter writer, final int writeRowId,
			final ContentType cellType, final int measureId) {
		// The five primitive content types use matching typed reads and writes. Every other type
		// goes through the generic object read and write.
		switch (cellType) {
		case BOOLEAN:
			writer.writeBoolean(writeRowId, reader.readBoolean(readRowId, measureId));
			break;
		case DOUBLE:
			writer.writeDouble(writeRowId, reader.readDouble(readRowId, measureId));
			break;
		case FLOAT:
			writer.writeFloat(writeRowId, reader.readFloat(readRowId, measureId));
			break;
		case INTEGER:
			writer.writeInt(writeRowId, reader.readInt(readRowId, measureId));
			break;
		case LONG:
			writer.writeLong(writeRowId, reader.readLong(readRowId, measureId));
			break;
		default:
			writer.write(writeRowId, reader.read(readRowId, measureId));
			break;
		}
	}

}
