/*
 * Joins the cube version API with squashable versioning, so that a cube version can be squashed
 * with versions of its own type.
 */
package com.ixdaro.activepivot.core.intf.internal.multiversion.squash;

import com.ixdaro.activepivot.core.intf.internal.cube.ICubeVersion;
import com.ixdaro.tech.mvcc.internal.ISquashableVersion;

/**
 * {@link ISquashableVersion} dedicated to cubes.
 *
 */
public interface ISquashableCubeVersion
    extends ICubeVersion, ISquashableVersion<ISquashableCubeVersion> {

  /**
   * Narrows the return type so callers get a holder version that can itself be squashed, with no
   * cast.
   */
  @Override
  ISquashableAggregateProviderHolderVersion getAggregateProviderHolder();
}
