/*
 * Turns the row cursors that each drillthrough partition delivers into one list of materialized
 * rows. Every `onResult` call converts one partition's records into arrays, with one value per
 * header, and stores them under the partition ID in a shared sorted map. `complete` must run after
 * all partitions have reported. It concatenates the partitions in ascending ID order, skips
 * `firstRow` rows, and caps or rejects the result against `maxRows`. `completeExceptionally`
 * stores a failure, and `getDrillthroughRows` then rethrows it instead of returning the merged
 * rows.
 */
package com.ixdaro.activepivot.core.impl.private_.query.impl;

import com.ixdaro.activepivot.core.impl.api.query.drillthrough.DrillthroughExecutor;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.IDrillthroughProperties;
import com.ixdaro.activepivot.core.intf.api.query.DrillthroughMaxRowsException;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughColumn;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.tech.chunks.api.types.TypeValues;
import com.ixdaro.tech.concurrency.api.interrupt.CancellationUtils;
import com.ixdaro.tech.concurrency.api.interrupt.IInterruptor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.records.api.ICursor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A partition acceptor that will gather all the returned drillthrough partitions into a single
 * materialized drillthrough result.
 */
public class DrillthroughPartitionAcceptor implements DrillthroughExecutor.IDrillthroughPartitionAcceptor {
	/**
	 * With a mask of 127, the test in `onResult` is true once every 128 rows (on the 128th, 256th,
	 * ...), which keeps interruption checks cheap.
	 */
	public static final int INTERRUPTION_MASK = (1 << 7) - 1;

	/** Logger */
	public static final Logger LOGGER = Logger.getLogger(DrillthroughPartitionAcceptor.class.getName());

	/** Value used to indicate that no entry (column) were found for one column ID. */
    protected static final int NO_ENTRY = -1;

    /** The drillthrough columns to use. */
    protected final IDrillthroughHeader[] drillthroughColumns;

    /** The formatters to use while materialising the resulting cursor. */
    protected final IFormatter[] formatters;

    /** The maximum number of rows that can be fetched by drillthrough queries. */
    protected final int maxRows;

    /** The index of the first row in this drillthrough cursor. */
    protected final int firstRow;

    /** Flag to indicate that the resulting rows should be checked for it to contain less than {@link #maxRows} rows. */
    protected final boolean checkMaxRows;

    /** Drillthrough behavior. */
    protected final IDrillthroughProperties.DrillthroughBehavior dtBehavior;

    /** Rows by partition IDs, sorted by partition ID. */
    protected final SortedMap<Integer, List<Object[]>> rowsByPartition = new TreeMap<>();

    /** Throwable saved in case an exception occurs in the drillthrough of this partition acceptor. */
    protected Throwable exception;

    /** The rows merged by {@link #complete()}. */
    protected List<Object[]> mergedRows;

    /**
     * The headers are copied into an array so their iteration order fixes the column order of
     * every row. The `formatters` array, when non-null, is read with the same indexes, so it must
     * have at least one entry per header.
     */
    public DrillthroughPartitionAcceptor(final Collection<IDrillthroughHeader> headers,
                                         final IFormatter[] formatters,
                                         final int firstRow,
                                         final int maxRows,
                                         final boolean checkMaxRows,
                                         final IDrillthroughProperties.DrillthroughBehavior dtBehavior) {
        this.drillthroughColumns = headers.toArray(new IDrillthroughHeader[0]);
        this.formatters = formatters;
        this.maxRows = maxRows;
        this.checkMaxRows = checkMaxRows;
        this.firstRow = firstRow;
        this.dtBehavior = dtBehavior;
    }

    @Override
    public void onResult(final int partitionId, final ICursor partitionResult) {
        // A partition whose cursor is empty returns here and leaves no entry in `rowsByPartition`.
        if (!partitionResult.hasNext()) {
			return;
		}

        // The interruptor is fetched only when the first check is reached, so a partition with
        // fewer than 128 rows never looks it up.
        IInterruptor interruptor = null;
        int iteration = 0;
        final List<Object[]> partitionRows = new ArrayList<>();
        while (partitionResult.next()) {

			// Check interruption every INTERRUPTION_MASK+1 iterations
            if ((iteration++ & INTERRUPTION_MASK) == INTERRUPTION_MASK) {
                if (interruptor == null) {
					interruptor = CancellationUtils.getCurrentInterruptor();
				}

                interruptor.checkInterruption();
            }

            // The whole record is copied into a tuple, with nulls for null fields, so each column
            // can compute its value from the same array.
            final Object[] tuple = DrillthroughUtils.tuple(partitionResult.getRecord());

            final Object[] drillthroughRow = new Object[drillthroughColumns.length];
            IDrillthroughColumn column = null;
            for (int i = 0; i < drillthroughColumns.length; i++) {
                try {
                    // A missing header or a header without a column yields the global default
                    // value instead of failing.
                    if (drillthroughColumns[i] == null || drillthroughColumns[i].getColumn() == null) {
                    	drillthroughRow[i] = TypeValues.GLOBAL_DEFAULT_OBJECT;
					} else {
	                    column = drillthroughColumns[i].getColumn();

	                    Object value = column.compute(tuple);
	                    if (formatters != null) {
	                        try {
								value = formatters[i].format(value);
							} catch (final RuntimeException e) {
	                            throw new IxdaRoRuntimeException(
	                                e,
	                                "Exception while applying the formatter {0} on the value {1}.",
	                                formatters[i],
	                                value
	                            );
	                        }
						}
	                    drillthroughRow[i] = value;
					}
                } catch (final Exception e) {
                    // `WARN` has no `break`, so it logs the exception and then falls through to
                    // `SILENT`, which writes "ERROR" into the cell. Only `THROW` aborts the whole
                    // partition.
                    switch (dtBehavior) {
                        case WARN:
                            DrillthroughPartitionAcceptor.LOGGER.log(Level.WARNING, "", e);
                        case SILENT:
                            drillthroughRow[i] = "ERROR";
                            break;
                        case THROW:
                            throw new IxdaRoRuntimeException("RuntimeException on column " + column + " on tuple " + Arrays.toString(tuple), e);
                        default:
                            throw new IxdaRoRuntimeException("Impossible behavior " + dtBehavior);
                    }
                }
            }
            partitionRows.add(drillthroughRow);
        }

        // `TreeMap` is not thread-safe, so the put is serialized in case several partitions report
        // concurrently.
        synchronized (rowsByPartition) {
        	rowsByPartition.put(partitionId, partitionRows);
        }
    }

	@Override
	public void complete() {
        // Merge the rows.
        final List<Object[]> rows = new ArrayList<>();

		// A `firstRow` of 0 or `Integer.MAX_VALUE` means no rows are skipped.
		final int from = firstRow == 0 || firstRow == Integer.MAX_VALUE ?0:firstRow;

		// Partitions are appended in ascending ID order, and the limits are checked after each
		// one. For example, with from=10, maxRows=5 and partitions of 8 and 9 rows, there are 17
		// rows after the second partition. If `checkMaxRows` is set, 17-10 >= 5 throws. Otherwise,
		// 17 >= 15 keeps rows 10 to 14.
		for(final List<Object[]> value: rowsByPartition.values()) {
			rows.addAll(value);
            // check before maxRows condition
            if(checkMaxRows && (rows.size() - from) >= maxRows) {
                // The message reports `maxRows - 1` because `getMaxRowRecord` sets the limit to
                // one above the global maximum when it enables checking. Reaching `maxRows`
                // therefore means the global maximum was exceeded.
                throw new IxdaRoRuntimeException(
                    new DrillthroughMaxRowsException(
                        null,
                        "The maximum number of authorized rows ({0}) has been exceeded by a drillthrough",
                        maxRows - 1
                    )
                );
            } else if (maxRows != NO_ENTRY && rows.size() >= from + maxRows) {
				// Already have enough rows
				mergedRows = new ArrayList<>(rows.subList(from, Math.min(maxRows + from, rows.size())));
				// Returning early skips the remaining partitions once enough rows have been
				// collected. A `maxRows` equal to `NO_ENTRY` (-1) never takes this branch.
				return;
            }
		}

		// If fewer rows than `from` were gathered, `min` clamps the start and the result is an
		// empty list.
		if (from != 0) {
			mergedRows = new ArrayList<>(rows.subList(Math.min(from, rows.size()), rows.size()));
		} else {
			mergedRows = rows;
		}
	}

	@Override
	public void completeExceptionally(final Throwable ex) {
		exception = ex;
	}

    @Override
    public List<Object[]> getDrillthroughRows() {
    	// A stored failure takes precedence over any rows. Before `complete` runs and without a
    	// failure, `mergedRows` is still null.
    	if (exception != null) {
    		throw new IxdaRoRuntimeException(exception);
    	}

    	return mergedRows;
    }
}
