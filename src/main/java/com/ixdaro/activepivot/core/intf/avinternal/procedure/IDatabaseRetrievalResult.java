package com.ixdaro.activepivot.core.intf.avinternal.procedure;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.tech.chunks.api.table.ITable;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.records.api.IRecordFormat;

import java.util.List;

/**
 * The result of a {@link DatabasePrefetchRequest}: a row per distinct combination of the requested
 * fields (its point), a column per measure.
 */
public interface IDatabaseRetrievalResult extends ITable {

	/** @return whether the result holds no row */
	boolean isEmpty();

	/** @return the store of the points and aggregates */
	IPointAggregateStore getStore();

	/**
	 * @param measure a measure
	 * @param partition the partition it is removed from
	 * @return whether the result held the measure
	 */
	boolean removeMeasure(IMeasureMember measure, int partition);

	/**
	 * @param measure a measure name
	 * @return its column, a negative value if the result does not hold it
	 */
	int getMeasureId(String measure);

	/** @return the format of the points, with dictionarized values */
	IRecordFormat getRecordFormat();

	/**
	 * @param fieldExpression a requested field
	 * @return the dictionary of its values, {@code null} if it has none
	 */
	IDictionary<Object> getFieldDictionary(String fieldExpression);

	/** @return the expressions of the requested fields, in the order of the points */
	List<String> getFields();

	/**
	 * @param parameterFields the fields whose values select the rows
	 * @param returnedFields the fields whose values are returned for each row
	 * @return a query looking rows up by the values of the parameter fields
	 */
	ICompiledQuery compileQuery(String[] parameterFields, String[] returnedFields);

	/** A lookup of the rows of a result by the values of some fields. */
	interface ICompiledQuery {

		/** @return the result queried */
		IDatabaseRetrievalResult getFullResult();

		/**
		 * Runs the procedure on the rows whose parameter fields have the given values.
		 *
		 * @param parameters a value per parameter field
		 * @param procedure the procedure
		 */
		void forEach(Object[] parameters, ICompiledQueryProcedure procedure);

		/**
		 * Runs the procedure on the rows whose parameter fields have the given dictionarized values.
		 *
		 * @param parameters a dictionarized value per parameter field
		 * @param procedure the procedure
		 */
		void forEach(int[] parameters, ICompiledQueryProcedure procedure);
	}

	/** Procedure run on the rows matched by an {@link ICompiledQuery}. */
	@FunctionalInterface
	interface ICompiledQueryProcedure {

		/**
		 * @param result the result
		 * @param row the row matched
		 * @param returnedFieldValues the dictionarized values of the returned fields on that row
		 * @return {@code false} to stop
		 */
		boolean accept(IDatabaseRetrievalResult result, int row, int[] returnedFieldValues);
	}

}
