package com.ixdaro.activepivot.core.intf.api.query.result;

import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.ILocationList;
import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;

import java.io.Serializable;
import java.util.Set;

/**
 * Read only abstraction of the result of an aggregate query. To obtain the aggregated result, user
 * can invoke methods getCellValue(ILocation,String) or getCellValue(int,String).
 *
 * <p>A row ID will be assigned to each point of the query result. The key feature of a {@link
 * ICellSet} is that the indices of the points are dense integers (between 0 and the number of
 * points minus one).
 *
 */
public interface ICellSet extends ILocationList, Serializable {

	/**
	 * Executes a <code>ICellProcedure</code> on each measure of every point of the {@link
	 * ICellSet result} to add it in the result.
	 *
	 * @param proc The procedure to be applied.
	 */
	void forEachCell(ICellProcedure proc);

	/**
	 * Executes a <code>ICellProcedure</code> on the specified measures of every point of the {@link
	 * ICellSet result} to add it in the result.
	 *
	 * @param proc The procedure to be applied.
	 * @param measures measures names.
	 */
	void forEachCell(ICellProcedure proc, String... measures);

	/**
	 * Executes a <code>ICellProcedure</code> on the specified measures of every point of the {@link
	 * ICellSet result}.
	 *
	 * @param proc The procedure to be applied.
	 * @param measures measures names.
	 */
	void forEachLocation(ICellSetProcedure proc, String... measures);

	/**
	 * Executes a procedure on every point of the {@link ICellSet result} that has a value for one
	 * of the specified measures, the values being read by position in the measure selection.
	 *
	 * @param proc The procedure to be applied.
	 * @param measures measures names.
	 */
	default void forEachLocationWithReader(final ICellSetReaderProcedure proc, final String... measures) {
		forEachLocation((location, rowId, values) -> proc.execute(location, rowId, reader(values)), measures);
	}

	/**
	 * @param values boxed values
	 * @return a reader of the values, by position
	 */
	private static IPositionalReader reader(final Object[] values) {
		return new IPositionalReader() {

			@Override
			public boolean isNull(final int position) {
				return values[position] == null;
			}

			@Override
			public Object read(final int position) {
				return values[position];
			}
		};
	}

	/** @return <code>true</code> if this cell set is empty. */
	boolean isEmpty();

	/** @return the list of locations dependent of this result */
	Set<ILocation> getLocations();

	/**
	 * Returns the value of the measure denoted by the specified name on the
	 * specific cell pointed by the {@link ILocation} or <code>null</code> if the vector is not
	 * contained in this result at that row id.
	 *
	 * @param vector The Location of the cell where to get the aggregated value.
	 * @param measureName The name of the measure.
	 * @return the aggregated value
	 */
	Object getCellValue(ILocation vector, String measureName);

	/**
	 * Returns the value of the measure denoted by the specified name on the
	 * specific cell pointed by the row id.
	 *
	 * @param rowId The rowId of the cell where to get the aggregated value.
	 * @param measureName The name of the measure.
	 * @return the aggregated value of the measure denoted by the measureName on the point pointed by
	 *     rowId
	 */
	Object getCellValue(int rowId, String measureName);

	/** @return the vector location at the corresponding row id */
	@Override
	ILocation getLocation(int row);

	/**
	 * Look for the row id corresponding to the <code>location</code>.
	 *
	 * @param location the location to lookup for
	 * @return -1 if not found, the row id else
	 */
	int getRowId(ILocation location);

	/** @return the cellIdUpperBound. */
	int getRowIdUpperBound();

	/** @return available measures if any */
	String[] availableMeasures();

}
