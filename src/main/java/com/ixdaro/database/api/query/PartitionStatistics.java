package com.ixdaro.database.api.query;

import lombok.Value;
import lombok.experimental.PackagePrivate;

/**
 * The statistics of a partition.
 */
@Value
public class PartitionStatistics {
  /**
   * The ID of the considered partition in the table.
   */
  @PackagePrivate long partitionId;

  /** Number of rows in this part of the partition. */
  @PackagePrivate long size;
  /**
   * Maximum row ID in the referenced batch.
   */
  @PackagePrivate long maxRowId;
}
