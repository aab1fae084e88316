/*
 * Runs a logical plan without rewriting it. It logs the plan, installs the metadata provider, and
 * has Calcite build and run the physical plan. It then builds field descriptions from the plan's
 * field origins and the schema. Finally it wraps the converted rows together with the parsed query
 * and both plans.
 */
package com.ixdaro.activepivot.sql.internal;

import com.ixdaro.activepivot.sql.private_.calcite.LogicalPlanWithFieldOrigins;
import com.ixdaro.activepivot.sql.private_.calcite.PhysicalPlanWithResult;
import com.ixdaro.activepivot.sql.private_.calcite.SqlBridgeLoggerConstants;

import java.util.List;

import org.apache.calcite.sql.SqlNode;

/**
 * Default strategy.
 */
public class DefaultStrategy extends AStrategy {

    @Override
    public QueryResultWithPlans execLogicalPlan(
      LogicalPlanWithFieldOrigins logicalPlanWithFieldOrigins,
      SqlNode parsedQuery,
      StrategyContext context) {
        // The message is built in a lambda, so the plan is printed only when info logging is
        // enabled.
        SqlBridgeLoggerConstants.SQL_BRIDGE_LOGGER.atInfo()
          .log(() -> printPlan("Logical plan", logicalPlanWithFieldOrigins.logicalPlan()));
        this.setMetadataProvider(logicalPlanWithFieldOrigins, context);
        final PhysicalPlanWithResult physicalPlanWithResult = this.execLogicalPlanByCalcite(
          logicalPlanWithFieldOrigins,
          context
        );
        final List<FieldDescription> fieldDescriptions = generateFieldDescriptions(
          logicalPlanWithFieldOrigins,
          context.schema()
        );
        return new QueryResultWithPlans(
          parsedQuery,
          convertToQueryResult(fieldDescriptions, physicalPlanWithResult.result()),
          logicalPlanWithFieldOrigins.logicalPlan(),
          physicalPlanWithResult.physicalPlan()
        );
    }

}
