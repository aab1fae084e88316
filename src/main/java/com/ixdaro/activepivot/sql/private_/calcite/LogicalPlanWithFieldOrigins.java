package com.ixdaro.activepivot.sql.private_.calcite;

import java.util.List;

import org.apache.calcite.rel.RelNode;

/**
 * Container that holds a {@link org.apache.calcite.rel.RelNode} corresponding to the logical plan
 * of a query and the origins of every field of this plan.
 *
 * @param logicalPlan the logical plan of a query
 * @param fieldOrigins the list of origins of each field of {@link #logicalPlan}
 */
public record LogicalPlanWithFieldOrigins(RelNode logicalPlan, List<List<String>> fieldOrigins) {}
