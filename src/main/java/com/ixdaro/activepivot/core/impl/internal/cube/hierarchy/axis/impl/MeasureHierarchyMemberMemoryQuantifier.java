package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IMeasureHierarchyVersion;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.observability.internal.memory.IOnHeapMemoryQuantifier;

/**
 * {@link MeasureHierarchyMemberMemoryQuantifier Plugin} computing the heap memory footprint of the
 * members of a measure hierarchy.
 *
 *         <p>The size returned is an estimation based on the number of measures.
 */
public class MeasureHierarchyMemberMemoryQuantifier extends PluginValue implements
		IOnHeapMemoryQuantifier<IMeasureHierarchyVersion> {
	/** Estimated size of a measure member, in bytes. */
	protected final static int MEASURE_SIZE;

	static {
		// These two locals are not used; only MEASURE_SIZE enters the estimate.
		int aggregationSize = 48;
		int propertySize = 32;
		MEASURE_SIZE = 153;
	}

	@Override
	public String key() {
		return PLUGIN_KEY;
	}

	@Override
	public String description() {
		return "Plugin evaluating the on-heap size of a Measure level based on its number of members.";
	}

	@Override
	public long computeStatistics(final IMeasureHierarchyVersion inspected) {
		// The estimate depends only on the member count; the content of each member does not
		// affect it.
		return estimateSize(inspected.retrieveMembers().size());
	}

	/**
	 * @param nbMeasures The number of measures defined in the cube.
	 *
	 * @return The on-heap memory size taken by this structure and all its members in bytes, for the
	 *         given members.
	 */
	public static long estimateSize(final int nbMeasures) {
		// Shallow size
		return /* */ 28
				// Measure Members references | only keep the objects referenced inside the
				// PropertyMap
				+ /* ref to IMember (ApplicationMeasure) | One app measure is one measure
					 member */ nbMeasures
				// Measure Members
				+ (long) nbMeasures * MEASURE_SIZE;
	}

	/** Plugin key. */
	public static final String PLUGIN_KEY = "MEASURE_HIERARCHY_MEMBER";

}
