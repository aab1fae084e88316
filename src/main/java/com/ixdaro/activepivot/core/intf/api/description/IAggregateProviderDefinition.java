package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;

import java.util.List;

/**
 * Defines an Aggregate Storage Provider.
 *
 */
public interface IAggregateProviderDefinition extends IPluginDefinition, IClone<IAggregateProviderDefinition> {

  /** Provider type: just in time. */
  String JIT_PLUGIN_TYPE = "JUST_IN_TIME";

  /** Provider type: bitmap. */
  String BITMAP_PLUGIN_TYPE = "BITMAP";

  /** Provider type: leaf (intermediate storage). */
  String LEAF_PLUGIN_TYPE = "LEAF";

  /** Property of the range sharing size. */
  @Deprecated(forRemoval = true, since = "6.1.16")
  String RANGE_SHARING = "rangeSharing";

  /** Default range sharing size. */
  int DEFAULT_RANGE_SHARING = 1_000_000;

  /** Property of the chunk sharing size. */
  String CHUNK_SIZE = "chunkSize";

  /** Property of the vector blocks size. */
  String VECTOR_BLOCK_SIZE = "vectorsBlockSize";

  /** Property of the rebuild of cube during processing. */
  String REBUILD_LIMIT = "rebuildLimit";

  /**
   * The name of the unique {@link IPartialProviderDefinition} for {@link
   * AggregateProviderDefinition}.
   */
  String GLOBAL_PROVIDER_NAME = "GLOBAL_PROVIDER";

  /** @return The partitioning configuration associated with this aggregates provider. */
  List<IPartialProviderDefinition> getPartialProviders();

  /**
   * @return The {@link IPartitioningDescription} used for performing {@link IStoreRecord} dispatch
   *     to {@link IPartialProviderDefinition partial aggregate providers}.
   */
  IPartitioningDescription getPartitioningDescription();

  /**
   * @return the range sharing size.
   */
  Integer getRangeSharingLimit();

  /**
   * @return filters for defining fields that contribute to the global provider aggregations.
   */
  IPartialProviderDefinition.IPartialProviderFilters getFilters();

  /**
   * Every aggregate provider definition reports the same fixed name, so a global provider cannot
   * be told apart by name; partial providers carry their own definitions.
   */
  default String getName() {
    // Kept identical to GLOBAL_PROVIDER_NAME, which names the single global provider.
    return GLOBAL_PROVIDER_NAME;
  }
}
