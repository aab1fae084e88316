package com.ixdaro.activepivot.core.intf.internal.structure.action;

import com.ixdaro.activepivot.core.intf.internal.structure.UnsupportedCubeAlterationOperation;

/**
 * Indicates that an unsupported update operation is done.
 *
 *
 */
public interface IUnsupportedCubeAlterationAction extends IUpdatePivotAction {

    /**
     * @return The unsupported operation exception.
     */
    UnsupportedCubeAlterationOperation getException();

}
