package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.impl.api.description.impl.NativeMeasureDescription;
import com.ixdaro.activepivot.core.intf.api.description.INativeMeasureDescription;
import com.ixdaro.tech.aggregation.api.IAggregationFunction;
import com.ixdaro.tech.aggregation.api.IGenericAggregationFunction;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.api.registry.Registry;

/**
 * Class for the internally set "contributors.COUNT" measure.
 */
public class ContributorsCountMeasure extends AggregatedMeasure {

	/** Serialization UID. */
	private static final long serialVersionUID = 60_000L;

	/**
	 * Constructor using default values for measure name, field and type.
	 */
	public ContributorsCountMeasure() {
		// With field "contributors" and function "COUNT", getAggregationOnField returns
		// "contributors.COUNT", which matches the measure name.
		super(
				"contributors",
				Types.TYPE_LONG,
				"contributors.COUNT",
				Types.TYPE_LONG,
				(IAggregationFunction) Registry.getPlugin(IGenericAggregationFunction.class).valueOf("COUNT"));
	}

	/**
	 * Constructor using data from a {@link INativeMeasureDescription} to construct a {@link AggregatedMeasure}.
	 *
	 * @param nativeMeasureDescription  The measure description containing information about the measure visibility, formatter, group, etc
	 */
	public ContributorsCountMeasure(final INativeMeasureDescription nativeMeasureDescription) {
		super(
				"contributors",
				new int[] {Types.TYPE_LONG},
				"contributors.COUNT",
				Types.TYPE_LONG,
				(IAggregationFunction) Registry.getPlugin(IGenericAggregationFunction.class).valueOf("COUNT"),
				nativeMeasureDescription.getFolder(),
				nativeMeasureDescription.getFormatter(),
				nativeMeasureDescription.getGroup(),
				nativeMeasureDescription.isVisible());
	}

	@Override
	public AggregatedMeasure clone() {
		// Copies the display settings into a description so the clone is a
		// ContributorsCountMeasure, not a plain AggregatedMeasure.
		final INativeMeasureDescription nativeMeasureDescription = new NativeMeasureDescription();
		nativeMeasureDescription.setFolder(this.getFolder());
		nativeMeasureDescription.setFormatter(this.getDefaultFormatter());
		nativeMeasureDescription.setGroup(this.getGroup());
		nativeMeasureDescription.setVisible(this.isVisible());
		final AggregatedMeasure clone = new ContributorsCountMeasure(nativeMeasureDescription);
		// The Properties object is shared with the original, not copied.
		clone.setProperties(this.getProperties());
		clone.setLevelInfo(this.getLevelInfo());
		return clone;
	}
}
