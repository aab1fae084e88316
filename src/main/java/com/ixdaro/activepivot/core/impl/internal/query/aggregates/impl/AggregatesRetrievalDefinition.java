package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAggregatesRetrievalDescription;

import java.util.Collection;
import java.util.Collections;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The aggregates of some measures at a location under a cube filter, as a value: two definitions
 * with the same location, filter and measures are equal.
 */
@Getter
@ToString
@EqualsAndHashCode
public final class AggregatesRetrievalDefinition implements IAggregatesRetrievalDescription {

	/** The location of the aggregates. */
	private final ILocation location;

	/** The filter the aggregates are computed under. */
	private final ICubeFilter filter;

	/** The measures of the aggregates. */
	private final Collection<? extends IMeasureMember> measures;

	/**
	 * Arguments are stored as given, with no checks and no copy, so later changes to the passed
	 * measure collection show in equality, hashing and toString.
	 */
	public AggregatesRetrievalDefinition(
			final ILocation location,
			final ICubeFilter filter,
			final Collection<? extends IMeasureMember> measures) {
		this.location = location;
		this.filter = filter;
		this.measures = measures;
	}

	public AggregatesRetrievalDefinition(final ILocation location, final ICubeFilter filter, final IMeasureMember measure) {
		// The single measure is wrapped in a one-element set, so this equals a definition built
		// from any other set holding just that measure.
		this(location, filter, Collections.singleton(measure));
	}
}
