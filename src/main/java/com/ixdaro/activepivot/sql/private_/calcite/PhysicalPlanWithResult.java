/*
 * Holds a Calcite physical plan together with its result rows, each an Object array.
 */
package com.ixdaro.activepivot.sql.private_.calcite;

import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.rel.PhysicalNode;

public record PhysicalPlanWithResult(PhysicalNode physicalPlan, Enumerable<Object[]> result) {}
