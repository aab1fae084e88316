package com.ixdaro.activepivot.core.impl.private_.cube.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

/**
 * Utility record to associate a hierarchy to a duration. Used to keep the hierarchies timers order
 * in {@link MultiVersionCube#logTimings(com.ixdaro.tech.mvcc.api.IEpoch, int)}.
 *
 */
record HierarchyTimer(HierarchyIdentifier identifier, long duration) {}
