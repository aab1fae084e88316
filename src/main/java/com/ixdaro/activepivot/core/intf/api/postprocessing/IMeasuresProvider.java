package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;

import java.util.Collection;

/** Gives the measures of a cube (or of a query, with its additional measures) by name. */
public interface IMeasuresProvider {

	/**
	 * @param measureName a measure name
	 * @return the measure of that name, {@code null} if there is none
	 */
	IMeasureMember getMeasure(String measureName);

	/** @return the names of every measure */
	Collection<String> getAllMeasureNames();

	/**
	 * @param measureName a measure name
	 * @return whether a measure has that name
	 */
	boolean containsMeasure(String measureName);

	/** @return the descriptions of the measures added for a query only */
	Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions();

	/**
	 * @param measureName a measure name
	 * @return whether the measure was added for a query only
	 */
	boolean isAdditionalMeasure(String measureName);

	/**
	 * @param availableMeasures measure names
	 * @return a view of this provider giving only those measures
	 */
	IMeasuresProvider restrict(Collection<String> availableMeasures);

	/** @return the provider of the cube's own measures (this one if it adds none) */
	IMeasuresProvider getUnderlying();

}
