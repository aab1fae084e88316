package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.observability.alternate;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl.alternate.observability.ALoggableJfrEvent;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import jdk.jfr.Category;
import jdk.jfr.DataAmount;
import jdk.jfr.Label;
import jdk.jfr.Name;
import jdk.jfr.Threshold;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

/** Event produced during a drilldown operation on a hierarchy holding an alternate mapping. */
@Label("Shared members drilldown monitoring")
@Name(AlternateMappingDrilldownJfrEvent.NAME)
@Category({"IxdaRo", "Pivot", "Alternate"})
@Threshold("5 s")
@EqualsAndHashCode(callSuper = false)
@Getter
public class AlternateMappingDrilldownJfrEvent extends ALoggableJfrEvent {

	// Stable JFR event name that recordings and filters match on; renaming it breaks existing
	// event configurations.
	public static final String NAME =
			"atoti.pivot.cube.hierarchy.alternate.AlternateMappingDrilldown";

	/** Dimension name. */
	@Label("Dimension name")
	public final String dimensionName;
	/** Hierarchy name. */
	@Label("Hierarchy name")
	public final String hierarchyName;
	/** Number of levels in the hierarchy. */
	@Label("Level count")
	public final int levelCount;
	/** Shallow heap size in bytes of the alternate mapping drilldown. */
	@Label("Shallow heap footprint")
	@DataAmount
	@Setter
	public long shallowHeapFootPrint = 0;
	/** Number of created contribution tasks. */
	@Label("Number of created contribution tasks during the drilldown")
	@Setter
	public int contributionTaskCreated = 0;

	/**
	 * Default constructor.
	 *
	 * @param hierarchy Hierarchy impacted by the drilldown.
	 * @param levelCount Number of levels in the hierarchy.
	 */
	public AlternateMappingDrilldownJfrEvent(
			final HierarchyIdentifier hierarchy, final int levelCount) {
		// Timing starts here, because the inherited time monitor is set up at construction.
		super();
		this.dimensionName = hierarchy.getDimensionName();
		this.hierarchyName = hierarchy.getHierarchyName();
		this.levelCount = levelCount;
	}

	/** Increments the {@link AlternateMappingDrilldownJfrEvent#contributionTaskCreated} attribute. */
	public void recordContributionTask() {
		// Not atomic, so the count is exact only when tasks are recorded from a single thread.
		this.contributionTaskCreated++;
	}

	// The summary is followed by the inherited total time, for example "... Contribution tasks: 3.
	// Total time: 12 ms".
	@Override
	public String toString() {
		return "Alternate mapping drilldown contribution event for hierarchy "
				+ this.hierarchyName
				+ "@"
				+ this.dimensionName
				+ " having "
				+ this.levelCount
				+ " levels; Shallow heap footprint: "
				+ this.shallowHeapFootPrint
				+ ". Contribution tasks: "
				+ this.contributionTaskCreated
				+ ". "
				+ super.toString();
	}
}
