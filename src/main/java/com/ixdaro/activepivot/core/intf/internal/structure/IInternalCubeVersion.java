package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.internal.multiversion.squash.ISquashableCubeVersion;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

/**
 * Cube version that also supports version tree rewriting, with access to its multiversion base.
 */
public interface IInternalCubeVersion extends ISquashableCubeVersion, IVersionTreeRewriting {

    /**
     * The object representing the MultiVersion information over which this version is built.
     */
    Object getBase();
}
