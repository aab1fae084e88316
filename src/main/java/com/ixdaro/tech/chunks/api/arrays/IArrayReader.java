package com.ixdaro.tech.chunks.api.arrays;

/**
 * Reads an array as a sequence of positions, with a known total size.
 */
public interface IArrayReader extends IPositionalReader {
	
	/**
	 * @return the size of the array
	 */
	int size();

}
