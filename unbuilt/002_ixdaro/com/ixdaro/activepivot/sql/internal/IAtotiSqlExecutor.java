package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;

import java.util.List;
import java.util.Map;

/** Executes SQL from a {@link IActivePivotManager} and {@link AdditionalSchema additionalSchemas}. */
public interface IAtotiSqlExecutor {

  /**
   * Executes a SQL Query using the SQL dialect and the additional schemas that are configured and
   * without any code timeout or context snapshot.
   *
   * @param sqlQuery The SQL Query to run.
   * @return The result of the query
   */
  default QueryResultWithPlans execSql(String sqlQuery) {
    // Runs with no snapshots, parameters or context values, and with a fresh interrupter that
    // nothing else holds.
    return execSql(sqlQuery, Map.of(), List.of(), Map.of(), new QueryInterrupter());
  }

  /**
   * Executes a SQL Query using the SQL dialect and the additional schemas that are configured and
   * with the given context snapshots.
   *
   * @param sqlQuery The SQL Query to run.
   * @param contextSnapshots A map associating the location of a snapshot to the actual snapshot.
   * @param parameters Parameters to be injected in the query.
   * @param contextValues The context values to make available to the cube.
   * @param queryInterrupter The QueryInterrupter that should be used to interrupt the query.
   * @return The result of the query
   */
  QueryResultWithPlans execSql(
      String sqlQuery,
      Map<String, IContextSnapshot> contextSnapshots,
      List<Object> parameters,
      Map<String, Object> contextValues,
      QueryInterrupter queryInterrupter);

  /**
   * Prepares a SQL Query using the SQL dialect and the additional schemas that are configured and
   * returns a description of the results of the query, given the current tables state.
   *
   * @param sqlQuery The SQL Query to run.
   * @param paramTypes The type of the parameters in the query.
   * @return A description of the results of the query
   */
  List<FieldDescription> resultDescription(String sqlQuery, List<String> paramTypes);

  /**
   * Whether the complete name or the shortest name should be used as the name of level members.
   */
  enum LevelNameMode {
    /**
     * Choice between complete and shortest level names. It also decides the field names
     * FieldIndexTracker registers, so the same mode must be used when building the executor.
     */
    COMPLETE,
    SHORTEST,
  }
}
