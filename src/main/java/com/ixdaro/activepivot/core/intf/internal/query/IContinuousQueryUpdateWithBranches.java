package com.ixdaro.activepivot.core.intf.internal.query;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivotVersion;
import com.ixdaro.activepivot.core.intf.api.query.realtime.IVersionedContinuousQueryUpdate;
import com.ixdaro.tech.mvcc.api.IHeadInfo;

import java.util.Map;

/**
 * Internal extended {@link IVersionedContinuousQueryUpdate} API for multi branch
 * {@link IContinuousQuery continuous queries}.
 */
public interface IContinuousQueryUpdateWithBranches<R> extends IVersionedContinuousQueryUpdate<R> {

    /** @return the head info indexed by the branch names. */
    Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();
}
