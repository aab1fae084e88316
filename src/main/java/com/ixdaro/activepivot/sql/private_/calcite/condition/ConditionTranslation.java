package com.ixdaro.activepivot.sql.private_.calcite.condition;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;

import java.util.Map;

/**
 * Result statement produced by one condition translation branch.
 *
 * @param cubeFilter result statement for the branch
 * @param slicingCoordinates slicing coordinates selected or asserted by the branch
 * @param <TargetFilterT> target statement type
 */
public record ConditionTranslation<TargetFilterT>(TargetFilterT cubeFilter,
                                                  Map<LevelIdentifier, Object> slicingCoordinates) {
}
