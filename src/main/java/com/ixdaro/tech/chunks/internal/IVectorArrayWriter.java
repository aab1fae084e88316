package com.ixdaro.tech.chunks.internal;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.arrays.IArrayWriter;

/**
 * {@link IArrayWriter} that also exposes the {@link IAllocationSettings allocation settings} used by the array for the data and whether the array created during the recording is transient.
 * 
 * 
 *
 */
public interface IVectorArrayWriter extends IArrayWriter {

	/**
	 * Returns whether the array that will be created during the recording mark his blocks are transient or not, i.e. if the array and its blocks needs to be de-allocated on close.
	 * 
	 * @return <code>true</code> if blocks are transient, <code>false</code> otherwise.
	 */
	public boolean isTransient();

	/**
	 * Returns the allocation settings used by this writer.
	 * 
	 * @return The allocation settings of the application during the recording.
	 */
	public IAllocationSettings getAllocationSettings();
}
