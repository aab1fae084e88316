package com.ixdaro.activepivot.core.impl.internal.structure;

import com.ixdaro.activepivot.core.intf.api.description.IDistributedActivePivotInstanceDescription;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotStructureUpdatePlan;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NonNull;
import lombok.SneakyThrows;

/**
 * Distributed Pivot structure of a pivot that is distributed among multiple JVMs.
 *
 * <p>This does not contain structural information about a pivot, these are located in {@link
 * IActivePivotDescription}.
 */
@AllArgsConstructor
public class DistributedPivotStructure implements IPivotStructure {

  /** Description of this pivot. */
  @NonNull @Getter private IDistributedActivePivotInstanceDescription description;

  /**
   * Edits the current snapshot into a writable one. Changes must then be made on the returned
   * object.
   *
   * @param pivotUpdatePlan The update plan that will be applied
   * @param dictionaryProvider the provider to use to get the dictionaries
   * @return {@link WritableDistributedPivotStructure} on which the changes are to be made
   */
  @SneakyThrows
  public WritableDistributedPivotStructure edit(
      final IPivotStructureUpdatePlan pivotUpdatePlan,
      final IApplicationDictionaryProvider dictionaryProvider) {
    // The last argument is passed as false; the description is cast back to the distributed type
    // that clone returns.
    return new WritableDistributedPivotStructure(
        pivotUpdatePlan,
        dictionaryProvider,
        // Clone the underlying description so that in-place modifications do not affect this
        // snapshot.
        this.description.clone(),
        false);
  }
}
