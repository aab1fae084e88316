package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;

import java.util.Collection;

/** What a retrieval of aggregates asks: some measures on a location, under a filter. */
public interface IAggregatesRetrievalDescription {

	/** @return the location */
	ILocation getLocation();

	/** @return the measures */
	Collection<? extends IMeasureMember> getMeasures();

	/** @return the filter */
	ICubeFilter getFilter();

}
