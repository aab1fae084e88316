/*
 * Runs a drillthrough on the pivot version and converts its header and rows into Calcite rows. The
 * drillthrough executes synchronously inside submitQuery, so it sees the cube filter that
 * AQueryRunner applies only while submission lasts, and the returned PendingSubQuery just hands
 * back the finished rows.
 */
package com.ixdaro.activepivot.sql.private_.calcite.runner;

import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotQueryRunner;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlQueryException;
import com.ixdaro.activepivot.sql.private_.calcite.AtotiQueryParameters;
import com.ixdaro.activepivot.sql.private_.calcite.DrillthroughResultUtil;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.function.Function;

import org.apache.calcite.linq4j.Enumerable;

class DrillthroughQueryRunner extends AQueryRunner {

	DrillthroughQueryRunner(
			AtotiQueryParameters queryParameters,
			IActivePivotVersion pivotVersion,
			Function<String, ILevelInfo> levelInfoRetriever
	) {
		super(queryParameters, pivotVersion, levelInfoRetriever);
	}

	/**
	 * Run the drillthrough synchronously; the returned sub-query only hands out the already computed rows.
	 */
	@Override
	PendingSubQuery submitQuery(ActivePivotQueryRunner pivotQueryRunner) {
		try {
			// Header and rows are both read from the same pivot version, with the query's offset
			// and limit passed to the pivot.
			final DrillthroughResultUtil.DrillthroughResult atotiResult = new DrillthroughResultUtil.DrillthroughResult(
					pivotQueryRunner.runDrillthroughHeader(pivotVersion),
					pivotQueryRunner.runDrillthrough(
							pivotVersion,
							queryParameters.getOffset(),
							queryParameters.getLimit(),
							false
					)
			);
			final Enumerable<Object[]> result = DrillthroughResultUtil.generateCalciteResultFromDrillthrough(
					atotiResult,
					queryParameters,
					levelInfoRetriever
			);
			// Nothing remains to await, so with several filters AQueryRunner simply concatenates
			// and deduplicates these ready rows.
			return () -> result;
		} catch (QueryException e) {
			// Thrown at submission time rather than deferred to awaitRows, carrying the SQL text
			// and pivot id.
			throw new UnsupportedSqlQueryException(
					queryParameters.getSqlQuery(),
					ErrorCode.EXTERNAL_ERROR,
					"Failed to execute SQL query on pivot " + pivotVersion.getId(),
					e
			);
		}
	}
}
