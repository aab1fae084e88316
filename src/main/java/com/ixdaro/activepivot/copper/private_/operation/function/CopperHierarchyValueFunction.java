package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.records.api.IRecordReader;

import lombok.EqualsAndHashCode;

/**
 * Implementation of {@link ICopperFunction} that provides the value of the hierarchy.
 */
@EqualsAndHashCode(exclude = {"hierarchyIndex", "slicing"})
public class CopperHierarchyValueFunction extends ACopperFunction {

	private static final long serialVersionUID = 60005L;

	/** Identifier of the output type of the function. */
	private final int outputType;

	/** Represents the hierarchy to load the value from. */
	private final HierarchyIdentifier hierarchyIdentifier;

	/** Hierarchy ordinal in the location, init by {@link CopperHierarchyValueFunction#init(IActivePivot)}. */
	private int hierarchyIndex = -1;

	/**
	 * If true, will allow requests at the all level, and send the empty coordinate in this case.
	 * Set in {@link CopperHierarchyValueFunction#init(IActivePivot)}
	 */
	private boolean slicing;

	/**
	 * Constructor.
	 *
	 * @param type outputType of the function.
	 * @param hierarchyIdentifier identifier of the hierarchy to load the value from
	 */
	public CopperHierarchyValueFunction(final int type, final HierarchyIdentifier hierarchyIdentifier) {
		this.outputType = type;
		this.hierarchyIdentifier = hierarchyIdentifier;
	}

	@Override
	public void init(final IActivePivot pivot) {
		final IHierarchy hierarchy = HierarchiesUtil.getHierarchy(pivot, this.hierarchyIdentifier);
		// The ordinal is converted to a zero-based location index. The assertion in evaluate
		// relies on init having replaced the initial -1.
		this.hierarchyIndex = hierarchy.getOrdinal() - 1;
		// When the hierarchy has no all member, depth 1 is a real coordinate, so it must still be
		// returned rather than null.
		this.slicing = !HierarchiesUtil.isAllMember(hierarchy);
	}

	@Override
	public int getOutputType() {
		return this.outputType;
	}

	@Override
	public void evaluate(final ILocation location,
			final IRecordReader values,
			final IContext context,
			final IWritableCell resultCell) {
		// The real content is locationCoord minus 1rst level "all".
		assert this.hierarchyIndex >= 0 : "Hierarchy index is negative, init() should be called by the post-processor";

		// Reads the deepest coordinate expressed for this hierarchy in the location.
		resultCell.write(readCoordinate(location));
	}

	@Override
	public boolean canBeDistributedWithoutReduction(final ILocation location) {
		return true;
	}

	// At depth 1 (levelIndex 0) in a hierarchy with an all member, the location is at the all
	// level and null is written. Any deeper level returns its coordinate.
	private Object readCoordinate(final ILocation location) {
		final int levelIndex = location.getLevelDepth(this.hierarchyIndex) - 1;
		// return null for all level, or ALL coordinate
		return levelIndex <= 0 && !this.slicing
				? null
				: location.getCoordinate(this.hierarchyIndex, levelIndex);
	}
}
