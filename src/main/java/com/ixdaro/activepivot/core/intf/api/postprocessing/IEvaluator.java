package com.ixdaro.activepivot.core.intf.api.postprocessing;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.Properties;

/** Computes the value of a post-processed measure on a point from its underlying aggregates. */
public interface IEvaluator extends IExtendedPluginValue {

	/**
	 * @param properties the properties of the post-processor
	 * @throws IxdaRoException if a property is missing or wrong
	 */
	void init(Properties properties) throws IxdaRoException;

	/**
	 * @param location the point
	 * @param aggregatedMeasures the underlying aggregates on the point
	 * @param resultCell receives the value
	 */
	void evaluate(ILocation location, IRecordReader aggregatedMeasures, IWritableCell resultCell);

}
