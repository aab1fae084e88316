package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.tech.records.api.IRecordReader;

public class DrillthroughUtils {

	/**
	 * Converts the arguments from the inclusive drillthrough query to local
	 * drillthrough (partition drillthrough) arguments.
	 *
	 * @param globalMaxRows
	 *            The maximum number of rows of the drillthrough.
	 * @param maxResults
	 *            The maximum number of elements for drillthrough.
	 * @return pair of maxResults to set for a ahead query and a flag to tell if
	 *         the number of rows resulting from the drillthrough should be check
	 *         against globalMaxRows
	 */
	public static MaxRowsRecord getMaxRowRecord(final int globalMaxRows, int maxResults) {
		boolean checkMaxRows = false;
        // -1 means the global limit is disabled, so maxResults is returned unchanged.
        if (globalMaxRows != -1) {
            // A local limit that is unset or larger than the global one is replaced: the query
            // asks for one extra row so that going over the limit can be detected. For example, a
            // global limit of 1000 asks for 1001 rows with checking on.
            if (maxResults == -1 || maxResults > globalMaxRows) {
                // Adding one to Integer.MAX_VALUE would overflow, so that value is kept as it is
                // and no check is done.
                if (globalMaxRows != Integer.MAX_VALUE) {
                    maxResults = globalMaxRows + 1;
                    checkMaxRows = true;
                } else {
                    maxResults = Integer.MAX_VALUE;
                }
            }
		}
		return new MaxRowsRecord(checkMaxRows, maxResults);
	}

	/**
	 * The local drillthrough arguments computed from the global ones.
	 *
	 * @param checkMaxRows
	 *            Whether the number of resulting rows must be checked against the global limit.
	 * @param maxRows
	 *            The maximum number of rows to fetch.
	 */
	public record MaxRowsRecord(boolean checkMaxRows, int maxRows) {}

	private DrillthroughUtils() {
		// Prevent instantiation
	}

	/**
	 * Returns an Object[] containing every fields of the RecordReader, null for
	 * unavailable fields.
	 * @param recordReader
	 *          a record reader
	 * @return
	 *          an array containing every field of the record reader
	 */
	public static Object[] tuple(final IRecordReader recordReader) {
		return doTuple(recordReader, recordReader.getFormat().getFieldCount());
	}

	/**
	 * Returns an Object[] containing numFields fields of the RecordReader, null for
	 * unavailable fields.
	 * @param recordReader
	 *          a record reader
	 * @param numFields
	 *          number of fields to copy from the reader
	 * @return
	 *          an array containing that number of fields from the reader
	 */
	protected static Object[] doTuple(final IRecordReader recordReader, final int numFields) {
		final Object[] tuple = new Object[numFields];
		for (int f = 0; f < numFields; f++) {
			// A null field is stored explicitly as null rather than through read(f).
			if (recordReader.isNull(f)) {
				tuple[f] = null;
			} else {
				tuple[f] = recordReader.read(f);
			}
		}
		return tuple;
	}


}
