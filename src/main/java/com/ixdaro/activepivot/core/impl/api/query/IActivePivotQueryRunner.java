package com.ixdaro.activepivot.core.impl.api.query;

import com.ixdaro.activepivot.core.impl.internal.query.impl.ActivePivotQueryRunner;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.query.result.ICellSet;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughHeader;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughRow;
import com.ixdaro.tech.core.api.query.QueryException;

import java.util.List;
import java.util.concurrent.CompletionStage;

/**
 * Fluent runner of a query on one location of a cube version: first the coordinates of the
 * location ({@link IHasPivot}), then the measures ({@link IHasCoordinates}), then the options
 * and the run ({@link ICanRun}).
 *
 * <pre>
 * IActivePivotQueryRunner.create().withWildcardCoordinate("City").forMeasures("pnl.SUM").run(version);
 * </pre>
 */
public interface IActivePivotQueryRunner {

	/**
	 * @return a new runner, with no coordinate and no measure
	 */
	static IHasPivot create() {
		// Each call gives a new runner with no coordinate and no measure. The step types fix the
		// call order: a coordinate step returns IHasCoordinates, which still accepts more
		// coordinates because it extends IHasPivot, while forMeasures returns ICanRun, which takes
		// only more measures, options and a run. No coordinate can be given after the first
		// measure, and a run is reachable only after at least one forMeasures call.
		return new ActivePivotQueryRunner();
	}

	/** The step where the coordinates of the queried location are given. */
	interface IHasPivot {

		/**
		 * Restricts the location to one member of a level, given by its name.
		 *
		 * @param level the name of the level
		 * @param coordinate the member
		 * @return the runner
		 */
		IHasCoordinates withCoordinate(String level, Object coordinate);

		/**
		 * Restricts the location to one member of a level.
		 *
		 * @param level the level
		 * @param coordinate the member
		 * @return the runner
		 */
		IHasCoordinates withCoordinate(LevelIdentifier level, Object coordinate);

		/**
		 * Expands the location on every member of a level, given by its name.
		 *
		 * @param level the name of the level
		 * @return the runner
		 */
		IHasCoordinates withWildcardCoordinate(String level);

		/**
		 * Expands the location on every member of a level.
		 *
		 * @param level the level
		 * @return the runner
		 */
		IHasCoordinates withWildcardCoordinate(LevelIdentifier level);

		/**
		 * Expands the location on every member of each level, given by their names.
		 *
		 * @param levels the names of the levels
		 * @return the runner
		 */
		IHasCoordinates withWildcardCoordinates(String... levels);

		/**
		 * Expands the location on every member of each level.
		 *
		 * @param levels the levels
		 * @return the runner
		 */
		IHasCoordinates withWildcardCoordinates(LevelIdentifier... levels);

		/**
		 * Keeps the default members of the hierarchies (the top location).
		 *
		 * @return the runner
		 */
		IHasCoordinates withDefaultCoordinates();
	}

	/** The step where the queried measures are given. */
	interface IHasCoordinates extends IHasPivot {

		/**
		 * Adds measures to query.
		 *
		 * @param measures the names of the measures
		 * @return the runner
		 */
		ICanRun forMeasures(String... measures);
	}

	/** The last step: options of the query and its execution. */
	interface ICanRun {

		/**
		 * Adds measures to query.
		 *
		 * @param measures the names of the measures
		 * @return the runner
		 */
		ICanRun forMeasures(String... measures);

		/**
		 * Limits the duration of the query.
		 *
		 * @param limit the limit, in seconds
		 * @return the runner
		 */
		ICanRun withTimeLimit(int limit);

		/**
		 * Restricts the query to the members a cube filter grants.
		 *
		 * @param filter the filter
		 * @return the runner
		 */
		ICanRun withCubeFilter(ICubeFilter filter);

		/**
		 * Adds context values to apply while the query runs; a value replaces an earlier one of the
		 * same context interface.
		 *
		 * @param values the context values
		 * @param <T> the type of the context values
		 * @return the runner
		 */
		@SuppressWarnings("unchecked")
		<T extends IContextValue> ICanRun withContextValues(T... values);

		/**
		 * Runs the aggregates query on a cube version.
		 *
		 * @param pivot the cube version
		 * @return the aggregated values
		 * @throws QueryException if the query fails
		 */
		ICellSet run(IActivePivotVersion pivot) throws QueryException;

		/**
		 * Runs the aggregates query on a cube version without waiting for its result.
		 *
		 * @param pivot the cube version
		 * @return the future aggregated values
		 * @throws QueryException if the query cannot start
		 */
		CompletionStage<ICellSet> runAsync(IActivePivotVersion pivot) throws QueryException;

		/**
		 * Runs a drillthrough query on the location: the facts that contribute to it.
		 *
		 * @param pivot the cube version
		 * @return the rows of facts
		 * @throws QueryException if the query fails
		 */
		List<IDrillthroughRow> runDrillthrough(IActivePivotVersion pivot) throws QueryException;

		/**
		 * Runs a drillthrough headers query on the location: the columns of its drillthrough.
		 *
		 * @param pivot the cube version
		 * @return the headers of the columns
		 * @throws QueryException if the query fails
		 */
		List<IDrillthroughHeader> runDrillthroughHeader(IActivePivotVersion pivot) throws QueryException;
	}
}
