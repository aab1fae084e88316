package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.impl.api.location.LocationUtil;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.cellset.IScopedAggregatesRetrievalResult;
import com.ixdaro.activepivot.core.intf.private_.formula.IOperandData;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.Arrays;
import java.util.List;

/**
 * This operand represents the formula <code>levelValue(hierarchyDimension)</code> function that
 * returns the level value of the cell to which the formula belongs for the specified positional
 * hierarchy dimension.<br>
 * If the position on the specified positional hierarchy dimension is above this level,
 * <code>null</code> is returned.
 * 
 */
public class OperandLevelValue extends AAxisDependentOperand {

	public static final String PLUGIN_TYPE = "levelValue";

	/**
	 * Builds an {@link OperandLevelValue}.
	 * 
	 * @param pivot
	 *            The pivot to which this operand belongs.
	 * @param measuresProvider
	 *            The provider of measures to which this operand must be notified.
	 * @param parameters
	 *            Description of the coordinate. This array can have 1 value:
	 *            <ul>
	 *            <li>The 1st is the name of the positional hierarchy dimension to extract.</li>
	 *            </ul>
	 * @throws IxdaRoException
	 *             If the positional hierarchy dimension cannot be accessed.
	 */
	public OperandLevelValue(final IActivePivot pivot,
			final IMeasuresProvider measuresProvider,
			final List<String> parameters) throws IxdaRoException {
		// The level must be given with the hierarchy; the constructor fails if it cannot be
		// parsed.
		super(pivot, measuresProvider, parameters.get(0), ParseLevelOption.REQUIRED);

	}

	@Override
	public IOperandData evaluate(final ILocation requiredLocation,
			final IScopedAggregatesRetrievalResult prefetchResults) throws IxdaRoException {
		// New data per call, but it holds only the hierarchy and level; the value is read from the
		// location in getValues.
		return new LevelOperandData(this.hierarchyInfo, this.levelInfo);
	}

	@Override
	public String getType() {
		return OperandLevelValue.PLUGIN_TYPE;
	}

	/**
	 * Returns the level value corresponding to the stored parameters for a {@link ILocation}
	 */
	protected static class LevelOperandData implements IOperandData {

		/**
		 * The level to take the value from
		 */
		protected final ILevelInfo levelInfo;

		/**
		 * The positional hierarchy
		 */
		protected final IHierarchyInfo hierarchyInfo;

		/**
		 * Constructor
		 *
		 * @param hierarchyInfo
		 *            The {@link IHierarchyInfo} corresponding to the hierarchy
		 * @param levelInfo
		 *            The {@link ILevelInfo} corresponding to the level
		 */
		public LevelOperandData(final IHierarchyInfo hierarchyInfo, final ILevelInfo levelInfo) {
			this.hierarchyInfo = hierarchyInfo;
			this.levelInfo = levelInfo;
		}

		@Override
		public List<Object> getValues(final ILocation location) {
			Object levelValue = null;
			// Any failed check, including a location above the level, gives a single null rather
			// than an empty list.
			if ((this.hierarchyInfo != null)
					&& (this.hierarchyInfo.getOrdinal() <= location.getHierarchyCount())
					&& (this.levelInfo != null)
					&& LocationUtil.isAtOrBelowLevel(location, this.levelInfo)) {
				levelValue = LocationUtil.getCoordinate(location, this.levelInfo);
			}
			// Arrays.asList keeps the null entry, so the result always has exactly one element.
			return Arrays.asList(levelValue);
		}

	}

}
