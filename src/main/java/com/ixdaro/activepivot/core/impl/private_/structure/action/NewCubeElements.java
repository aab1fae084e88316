package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.intf.internal.cube.dimension.IMultiVersionDimension;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMultiVersionHierarchy;
import com.ixdaro.activepivot.core.intf.internal.cube.provider.multi.IPartialAggregateProvider;

import java.util.Collection;

/**
 * A record that contains new {@link IMultiVersionHierarchy} and {@link IMultiVersionDimension} to
 * feed in the current {@link MultiVersionCube}.
 *
 */
public record NewCubeElements(Collection<IMultiVersionHierarchy> newHierarchiesInExistingDimensions,
                              Collection<IMultiVersionDimension<? extends IMultiVersionHierarchy>> newDimensions,
                              Collection<IPartialAggregateProvider> newProviders) {

}
