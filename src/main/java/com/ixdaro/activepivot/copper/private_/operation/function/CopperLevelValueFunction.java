package com.ixdaro.activepivot.copper.private_.operation.function;

import com.ixdaro.activepivot.core.impl.api.cube.hierarchy.HierarchiesUtil;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.records.api.IRecordReader;

import lombok.EqualsAndHashCode;

/**
 * Implementation of {@link ICopperFunction} that provides the value of a level.
 */
@EqualsAndHashCode(exclude = {"hierarchyOrdinal", "levelOrdinal"})
public class CopperLevelValueFunction extends ACopperFunction {

	private static final long serialVersionUID = 5110L;

	protected final int outputType;

	protected final String dimension;

	protected final String hierarchy;

	protected final String level;

	// This field and levelOrdinal stay at -1 until init runs, and are excluded from equality
	// because they depend on the cube.
	protected int hierarchyOrdinal = -1;

	protected int levelOrdinal = -1;

	/**
	 * Constructor.
	 *
	 * @param type outputType of the function.
	 * @param dimension name of the dimension to load the coordinate from
	 * @param hierarchy name of the hierarchy to load the coordinate from
	 * @param level name of the level to load the coordinate from
	 */
	public CopperLevelValueFunction(final int type,
			final String dimension,
			final String hierarchy,
			final String level) {
		this.outputType = type;
		this.dimension = dimension;
		this.hierarchy = hierarchy;
		this.level = level;
	}

	@Override
	public void init(final IActivePivot pivot) {
		// The hierarchy ordinal is used minus one as the location index in evaluate. The level
		// ordinal is used as is.
		this.hierarchyOrdinal = HierarchiesUtil.getHierarchy(pivot, this.dimension, this.hierarchy).getOrdinal();
		this.levelOrdinal = HierarchiesUtil.getLevel(pivot, this.dimension, this.hierarchy, this.level).getOrdinal();
	}

	@Override
	public boolean canBeDistributedWithoutReduction(final ILocation location) {
		return true;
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
		assert this.hierarchyOrdinal >= 0 && this.levelOrdinal >= 0
				: "Ordinals are negative, init() should be called by the post-processor";

		// When the location is not as deep as the level, nothing is written, and the cell keeps
		// its prior content. Example: for depth 2 and level ordinal 2 no value is written.
		if (location.getLevelDepth(this.hierarchyOrdinal - 1) > this.levelOrdinal) {
			final Object levelValue = location.getCoordinate(this.hierarchyOrdinal - 1, this.levelOrdinal);
			resultCell.write(levelValue);
		}
	}
}
