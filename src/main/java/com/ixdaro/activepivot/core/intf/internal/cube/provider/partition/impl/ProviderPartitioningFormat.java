/*
 * Turns a partitioning field index into a field name by finding the fact selection field of the
 * wrapped mapping at that position and returning its alias.
 */
package com.ixdaro.activepivot.core.intf.internal.cube.provider.partition.impl;

import com.ixdaro.activepivot.core.intf.internal.location.IInternalHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.selection.FieldFromSelection;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;
import com.ixdaro.tech.partitioning.internal.IFieldNameSupplier;

/**
 * Implement {@link IFieldNameSupplier} to allow a {@link IPartitioningManager} to extract partition
 * keys for providers.
 */
public class ProviderPartitioningFormat implements IFieldNameSupplier {

  /**
   * Searched again on every apply call, so later changes to its fact selection fields are seen;
   * nothing is cached.
   */
  protected final IInternalHierarchicalMapping mapping;

  /**
   * Constructor.
   *
   * @param mapping A {@link IInternalHierarchicalMapping}.
   */
  public ProviderPartitioningFormat(IInternalHierarchicalMapping mapping) {
    this.mapping = mapping;
  }

  @Override
  public String apply(int fieldIndex) {
    // Linear scan where the first field in list order with a matching position wins. An index with
    // no match, such as 1 when only positions 0 and 2 exist, throws BadArgumentException.
    return mapping.getFactSelectionFields().stream()
        .filter(f -> f.position() == fieldIndex)
        .findFirst()
        .map(FieldFromSelection::alias)
        .orElseThrow(() -> new BadArgumentException("No known field for index " + fieldIndex));
  }
}
