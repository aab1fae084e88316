package com.ixdaro.activepivot.core.impl.private_.cellset.impl;

import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.records.api.IRecordReader;

/**
 * A positional reader on transformed values that are computed before being read:
 * call {@link #setTransformedValue(int, IPointLocationReader, IRecordReader)} before reading
 * the desired transformed value.
 * 
 */
public interface ITransformedReader extends IPositionalReader {

	/**
	 * Compute and set the transformed value of the given position.
	 * 
	 * @param position The target position.
	 * @param pointReader Wrapper around the current scope to allow access to underlying measures.
	 * @param values Wrapper around the current value record to allow access to underlying measures.
	 * @return the outcome of the computation.
	 */
	boolean setTransformedValue(
			int position,
			IPointLocationReader pointReader,
			IRecordReader values);
	
}
