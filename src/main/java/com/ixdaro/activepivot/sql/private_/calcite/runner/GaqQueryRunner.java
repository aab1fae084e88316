package com.ixdaro.activepivot.sql.private_.calcite.runner;

import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotQueryRunner;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.internal.query.IFutureQueryResult;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalActivePivotVersion;
import com.ixdaro.activepivot.sql.internal.QueryInterrupter;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiQueryParameters;
import com.ixdaro.activepivot.sql.private_.calcite.GaqResultUtil;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.function.Function;

import org.apache.calcite.linq4j.Enumerable;

/**
 * Runs SQL queries as GAQ queries on the pivot and turns the cell set into rows.
 */
class GaqQueryRunner extends AQueryRunner {

	GaqQueryRunner(
			AtotiQueryParameters queryParameters,
			IActivePivotVersion pivotVersion,
			Function<String, ILevelInfo> levelInfoRetriever
	) {
		super(queryParameters, pivotVersion, levelInfoRetriever);
	}

	/** Submit the GAQ query asynchronously and convert its result once the rows are requested. */
	@Override
	PendingSubQuery submitQuery(ActivePivotQueryRunner pivotQueryRunner) {
		final QueryInterrupter interrupter = queryParameters.getInterrupter();
		try {
			// Submitted while the filter is applied; only the wait and conversion are deferred, so
			// several filtered sub-queries can run together.
			final IFutureQueryResult<ICellSet> future = pivotQueryRunner.runAsync(
					(IInternalActivePivotVersion) pivotVersion,
					interrupter
			);
			return () -> convertCellSetToEnumerable(awaitFuture(future));
		} catch (QueryException e) {
			// The failure is translated now, while the interrupter state reflects the submission,
			// but thrown only when rows are requested, so other filters' sub-queries are still all
			// submitted first.
			final RuntimeException translated = translateQueryException(e, interrupter);
			return () -> { throw translated; };
		}
	}

	/**
	 * Convert the given {@link ICellSet} to an {@link Enumerable}.
	 *
	 * @param result the result of the run
	 * @return the result of the query as an {@link Enumerable}
	 */
	private Enumerable<Object[]> convertCellSetToEnumerable(final ICellSet result) {
		return GaqResultUtil.generateCalciteResultFromGaq(result, queryParameters, levelInfoRetriever);
	}
}
