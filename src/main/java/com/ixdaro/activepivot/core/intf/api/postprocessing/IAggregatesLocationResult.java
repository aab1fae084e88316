package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.records.api.IWritableRecord;

import java.util.List;
import java.util.Set;

/**
 * The aggregates retrieved on one point location: the values are read by measure id.
 */
public interface IAggregatesLocationResult extends IPositionalReader {

	/** @return the scope location of the retrieval */
	ILocation getLocation();

	/** @return the mapping of the retrieval */
	IHierarchicalMapping getHierarchicalMapping();

	/** @return the names of the measures retrieved */
	Set<String> getMeasures();

	/**
	 * @param measure a measure name
	 * @return its id, a negative value if it was not retrieved
	 */
	int getMeasureId(String measure);

	/**
	 * @param measureNames measure names
	 * @return their ids, in the same order
	 * @throws IllegalArgumentException if one was not retrieved
	 */
	int[] getMeasureIds(List<String> measureNames) throws IllegalArgumentException;

	/**
	 * Writes the values of some measures into a record.
	 *
	 * @param measureIds ids of the measures, the ith going into the ith field of the record
	 * @param writableRecord the record
	 */
	void transferValues(int[] measureIds, IWritableRecord writableRecord);

}
