package com.ixdaro.database.internal.schema;

import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.numa.INumaSelectorDescription;

import java.util.Optional;

/**
 * An interface for updating {@link IPartitioningDescription}.
 */
public interface IPartitioningUpdater {

  /**
   * @return <code>true</code> if the content server has a numa selector, <code>false</code>
   *     otherwise.
   */
  boolean hasNumaSelector();

  /**
   * Update the existing numa selector and the {@link IPartitioningDescription}.
   *
   * @param fieldName The field name of the NumaSelector to update.
   * @param numaSelector The new numa selector.
   */
  void updateNumaSelector(String fieldName, INumaSelectorDescription numaSelector);

  /**
   * Returns the matching active partitioning description in a store.
   *
   * @param storeName the store name
   * @return the partitioning description
   */
  Optional<IPartitioningDescription> getPartitioningDescription(String storeName);
}
