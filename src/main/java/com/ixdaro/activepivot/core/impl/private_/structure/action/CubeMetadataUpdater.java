package com.ixdaro.activepivot.core.impl.private_.structure.action;

import com.ixdaro.activepivot.core.impl.internal.cube.CubeInfoBuilder;
import com.ixdaro.activepivot.core.impl.internal.impl.MultiVersionActivePivot;
import com.ixdaro.activepivot.core.impl.private_.cube.impl.MultiVersionCube;
import com.ixdaro.activepivot.core.intf.api.description.IActivePivotDescription;
import com.ixdaro.activepivot.core.intf.internal.contribution.IPivotSelectionSession;
import com.ixdaro.activepivot.core.intf.internal.cube.CubeInfo;
import com.ixdaro.activepivot.core.intf.internal.transaction.StructuralTransactionMetadataConfig;
import com.ixdaro.tech.mvcc.internal.structure.impl.BaseRewriteContext;

import lombok.RequiredArgsConstructor;

/**
 * Responsible for updating the {@link CubeInfo} of a {@link MultiVersionActivePivot}.
 *
 */
@RequiredArgsConstructor
public final class CubeMetadataUpdater {

  /** The {@link IPivotSelectionSession} used to create the new {@link CubeInfo}. */
  private final IPivotSelectionSession newPivotSelectionSession;

  /**
   * Update cube metadata from the new {@link MultiVersionActivePivot} description
   *
   * @param pivotToUpdate the pivot that will be updated
   * @param newDescription the new description
   * @param baseRewriteContext the base rewrite context to use
   * @param avoidInPlaceUpdate whether an in-place update of the base should be avoided
   */
  public void rewriteWithNewMetadata(
      final MultiVersionActivePivot pivotToUpdate,
      final IActivePivotDescription newDescription,
      final BaseRewriteContext baseRewriteContext,
      final boolean avoidInPlaceUpdate) {
    // The new metadata is built from the new description together with the selection session given
    // at construction.
    final String pivotId = pivotToUpdate.getId();
    final CubeInfo newCubeInfo =
        CubeInfoBuilder.createCubeInfo(pivotId, newDescription, this.newPivotSelectionSession);

    // Get the current state of the cube
    final MultiVersionCube multiVersionCube = pivotToUpdate.getBase().getCube();
    // The flag travels with the metadata so the cube rewrite can decide whether its base may be
    // modified in place.
    final StructuralTransactionMetadataConfig config =
        new StructuralTransactionMetadataConfig(newCubeInfo, avoidInPlaceUpdate);

    // Only registers the rewrite in the context; the pivot reference itself is not replaced here.
    multiVersionCube.rewriteBaseWithNewMetadata(baseRewriteContext, config);
  }
}
