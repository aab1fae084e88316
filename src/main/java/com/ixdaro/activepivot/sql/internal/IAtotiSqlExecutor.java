package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextSnapshot;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.List;
import java.util.Map;
import java.util.SequencedMap;

/**
 * SQL query executor for ActivePivot.
 */
public interface IAtotiSqlExecutor {

    /**
     * Execute a query with the default interrupter with no context.
     *
     * @see #execSql(String, Map, List, Map, QueryInterrupter)
     */
    default QueryResultWithPlans execSql(final String sql) {
        // Uses empty snapshots, parameters and variables, plus a fresh interrupter that nothing
        // else can reach, so this call cannot be cancelled from outside.
        return this.execSql(sql, Map.of(), List.of(), Map.of(), new QueryInterrupter());
    }

    /**
     * Parses, plans and runs the query in a single call; the parameters are bound in order.
     */
    QueryResultWithPlans execSql(
            String sql,
            Map<String, IContextSnapshot> contextSnapshots,
            List<Object> parameters,
            Map<String, Object> contextVariables,
            QueryInterrupter interrupter);

    /**
     * Pre-plan an SQL query so that it can be executed repeatedly.
     *
     * @param sqlQuery
     *            SQL query to prepare
     * @param contextSnapshots
     *            Context snapshots for the different cubes targeted by the query.
     * @param contextVariables
     *            Context variables of the query.
     */
    IPreparedSql buildPreparedSql(
            String sqlQuery,
            Map<String, IContextSnapshot> contextSnapshots,
            Map<String, Object> contextVariables);

    /**
     * Execute a {@linkplain #buildPreparedSql pre-processed query}.
     *
     * @param parameters
     *            Query parameters, bound in order.
     * @param contextVariables
     *            Context variables of the query.
     */
    QueryResultWithPlans execPreparedSql(
            BasicPreparedSql preparedSql,
            List<Object> parameters,
            Map<String, Object> contextVariables,
            QueryInterrupter interrupter);

    /**
     * Controls how level columns are named when the cube metadata is exposed as columns.
     */
    enum LevelNameMode {
        /** Use the {@code [dimension][hierarchy][level]} path. */
        COMPLETE,
        /** Use the shortest path such that those level names are unique within a cube. */
        SHORTEST
    }

    /**
     * Extract virtual columns of dimension levels from the cube metadata.
     *
     * @return Map of level name -&gt; level info
     */
    SequencedMap<String, ILevelInfo> getLevels(String levelNameMode);

    /**
     * Extract virtual columns of measures from the cube metadata.
     *
     * @return Map of measure name -&gt; measure member
     */
    SequencedMap<String, IMeasureMember> getMeasures(String measureNameMode);
}
