package com.ixdaro.activepivot.copper.internal.pivot.pp;

import com.ixdaro.activepivot.core.ext.api.postprocessing.fwk.ADynamicAggregationPostProcessor;
import com.ixdaro.activepivot.core.ext.api.postprocessing.impl.HierarchyComparator;
import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ICellTransformProcedure;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IIterableAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessedRetrievalResultWriter;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessorCreationContext;
import com.ixdaro.activepivot.dist.impl.api.postprocessing.IDistributedPostProcessor;
import com.ixdaro.tech.core.api.cell.IReadableCell;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.private_.ordering.NaturalOrderComparator;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

/**
 * Post Processor that finds a Top/Bottom member, related to a specific measure (specifying its name as an input).
 * It also takes as input a {@link #ASCENDING_PROPERTY ascending} boolean parameter to find Top or Bottom members.
 * It relies on a {@link com.ixdaro.activepivot.core.ext.api.postprocessing.impl.HierarchyComparator HierarchyComparator} in order to order the members.
 * If the top members have the same measure value, the one which is first in the hierarchy is selected.
 */
public class ExtremaMemberPostProcessor extends ADynamicAggregationPostProcessor implements IDistributedPostProcessor {

	/**
	 * Plugin key for the Extrema Member post processor.
	 */
	public static final String TYPE = "CopperII.ExtremaMember";

	/**
	 * Property name for whether to select the top or bottom member.
	 */
	public static final String ASCENDING_PROPERTY = "Ascending";

	/**
	 * The comparator used to find the top/bottom members. The {@link MemberAndValue} comparison depends on their natural order and the {@code ascending} option.
	 */
	private Comparator<MemberAndValue> memberAndValueComparator;

	/**
	 * Constructor.
	 *
	 * @param name    the plugin key
	 * @param context creation context
	 */
	public ExtremaMemberPostProcessor(final String name,
			final IPostProcessorCreationContext context) {
		super(name, context);
	}

	@Override
	public void init(final Properties properties) throws IxdaRoException {
		super.init(properties);

		// The default is ascending when the property is absent. Any value other than "true",
		// ignoring case, selects descending.
		boolean ascending = Boolean.parseBoolean(properties.getProperty(ASCENDING_PROPERTY, "true"));
		// This needs hierarchiesInfo and the cube's hierarchies, so it is called after super.init.
		memberAndValueComparator = getMemberAndValueComparator(ascending);
	}

	@Override
	public String getType() {
		return TYPE;
	}

	@Override
	protected void reduceLeavesAndContribute(final ILocation location,
			final IAdvancedAggregatesRetriever retriever, final IIterableAggregatesRetrievalResult leafResult) {
		final int[] measureIds = leafResult.getMeasureIds(underlyingMeasures);
		// Leaves are reduced to one MemberAndValue per cell. The transform then replaces it with
		// the member of the single leaf level.
		retriever.mapReduceTransformAndContribute(leafResult,
				measureIds,
				getAggregationFunction(),
				createLeafEvaluationProcedure(leafResult, measureIds),
				new ExtractExtremaMemberCellTransformProcedure(getLeafLevelsInfo().get(0)));
	}

	@Override
	public void reduce(ILocation location,
			List<IAggregatesRetrievalResult> partialResults,
			IPostProcessedRetrievalResultWriter writer) {
		writer.contributeAll(partialResults);
	}

	@Override
	public void setPartitioningLevels(final ILocation location, final Collection<ILevelInfo> partitioningLevels) {
		super.setPartitioningLevels(location, partitioningLevels);
		// Exactly one leaf level is expected. This assertion only runs when assertions are
		// enabled.
		assert this.leafLevelsInfo.size() == 1 :
			this.leafLevelsInfo;

		// Above the leaf level, partitioning on it would split a reduction that must see every
		// member. It is therefore dropped.
		if (LocationUtil.isAboveLevel(location, leafLevelsInfo.get(0))) {
			// the location is above the level required for evaluating => remove this
			// level from the partitioning levels
			partitioningLevels.remove(this.leafLevelsInfo.get(0));
		}
	}

	@Override
	public boolean canBeDistributed(final ILocation location, final Collection<ILevelInfo> distributingLevels) {
		if (distributingLevels.isEmpty()) {
			// single node context
			return true;
		}
		assert this.leafLevelsInfo.size() == 1 :
			this.leafLevelsInfo;

		// Distribution requires the location to be at or below the leaf level and at or below
		// every distributing level.
		return LocationUtil.isAtOrBelowLevel(location, this.leafLevelsInfo.get(0))
				&& distributingLevels.stream()
				.allMatch(level -> LocationUtil.isAtOrBelowLevel(location, level));
	}

	@Override
	protected void evaluateLeaf(
			final ILocation leafLocation, final IRecordReader underlyingValues, final IWritableCell resultCell) {
		final IHierarchyInfo hierarchy = hierarchiesInfo.get(0);
		final ILevelInfo levelInfo = leafLevelsInfo.get(0);

		final int hierarchyIndex = hierarchy.getOrdinal() - 1;
		// The path has one entry per depth from 1 to the leaf ordinal. Depth 0 is skipped. For
		// example, ordinal 3 fills path[0..2] from depths 1, 2 and 3.
		int depth = levelInfo.getOrdinal();
		final Object[] memberPath =  new Object[depth];
		for (; depth > 0 ; depth--) {
			memberPath[depth - 1] = leafLocation.getCoordinate(hierarchyIndex, depth);
		}
		// Only the first underlying measure value is compared.
		resultCell.write(new MemberAndValue(memberPath, underlyingValues.read(0), this.memberAndValueComparator));
	}

	/**
	 * Method to create a {@link Comparator} object for our {@link MemberAndValue} objects.
	 * The {@link MemberAndValue} comparison depends on their natural order and the {@code ascending} option.
	 * <p><strong>Note :</strong> The total members are excluded when sorting the member paths.
	 *
	 * @param ascending if {@code true}, then the smallest measure value is smallest in the ordering
	 * @return a Comparator for {@link MemberAndValue} objects.
	 */
	private Comparator<MemberAndValue> getMemberAndValueComparator(final boolean ascending) {

		// The hierarchy is found by name, not by identifier. orElseThrow raises
		// NoSuchElementException if none matches.
		final IHierarchy hierarchy = getActivePivot()
				.getHierarchies()
				.stream()
				.filter(h -> h.getName().equals(hierarchiesInfo.get(0).getName()))
				.findFirst()
				.orElseThrow();
		final HierarchyComparator hierarchyComparator =
				new HierarchyComparator(
						hierarchiesInfo.get(0),
						hierarchy
								.getLevels()
								.stream()
								.filter(l -> !l.getName().equals("ALL"))
								.collect(Collectors.toList()));

		final Comparator<MemberAndValue> memberComparator =
				Comparator.comparing(MemberAndValue::getPath, hierarchyComparator);

		final Comparator<MemberAndValue> valueComparator =
				Comparator.comparing(MemberAndValue::getValue, new NaturalOrderComparator());

		// Only the value order is reversed. Equal values are always ordered by hierarchy order, so
		// ties resolve the same way in both directions.
		return ascending ? valueComparator.thenComparing(memberComparator) :
				valueComparator.reversed().thenComparing(memberComparator);
	}

	/**
	 * Cell transform procedure converting the {@link MemberAndValue} input cell to the member at a given level info.
	 */
	protected static class ExtractExtremaMemberCellTransformProcedure implements ICellTransformProcedure {
		/**
		 * The index of the interest level.
		 */
		private final int depth;

		/**
		 * Constructor.
		 *
		 * @param levelInfo the {@link ILevelInfo} of the hierarchy we need the member from.
		 */
		protected ExtractExtremaMemberCellTransformProcedure(final ILevelInfo levelInfo) {
			// The path index is the ordinal minus one. For example, ordinal 3 reads path[2], the
			// coordinate at depth 3 written by evaluateLeaf.
			this.depth = levelInfo.getOrdinal() - 1;
		}

		@Override
		public void doTransform(final IPointLocationReader pointReader,
				final IReadableCell inputCell,
				final IWritableCell resultCell) {
			resultCell.write(((MemberAndValue) inputCell.read()).getPath()[this.depth]);
		}
	}

}
