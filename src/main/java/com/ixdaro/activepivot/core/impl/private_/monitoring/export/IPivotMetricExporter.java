package com.ixdaro.activepivot.core.impl.private_.monitoring.export;

import com.ixdaro.tech.observability.internal.metrics.IMetricExporter;

/**
 * Metric exporter for the metrics of a cube.
 *
 * @see IMetricExporter
 */
public interface IPivotMetricExporter extends IMetricExporter {

  //////////////////// EPOCH CONSTANTS
  /** Name for the value of the current epoch */
  String CUBE_EPOCH_CURRENT = "cube.epoch.current";

  /** Name for the value of the oldest epoch */
  String CUBE_EPOCH_OLDEST = "cube.epoch.oldest";

  /** Name for the value of the number of live epochs */
  String CUBE_EPOCH_LIVE = "cube.epoch.live";

  /** Name for the value of the number of epoch added */
  String CUBE_EPOCH_ADDED = "cube.epoch.added";

  /** Name for the value of the counter of the number of epochs deleted */
  String CUBE_EPOCH_DELETED = "cube.epoch.deleted";

  /** Name for the value of the number of epoch released */
  String CUBE_EPOCH_RELEASED = "cube.epoch.released";

  /** Name of the rebuild duration */
  String CUBE_REBUILD = "cube.rebuild";

  /** Cube start duration metric name. */
  String CUBE_START = "cube.start";

  /** Cube stop duration metric name. */
  String CUBE_STOP = "cube.stop";

  //////////////////// DISTRIBUTION CONSTANTS
  /** counter for unload members on distributed query nodes */
  String DISTRIBUTION_UNLOAD_MEMBERS_HIT =
      "distribution.unload_members_from_data_node.hit";

  /** timer for unload members on distributed query nodes */
  String DISTRIBUTION_UNLOAD_MEMBERS_TIME =
      "distribution.unload_members_from_data_node.time";

  /** counter for mask members on distributed query nodes */
  String DISTRIBUTION_MASK_MEMBERS_HIT =
      "distribution.mask_members_to_query_node.hit";

  /** timer for mask members on distributed query nodes */
  String DISTRIBUTION_MASK_MEMBERS_TIME =
      "distribution.mask_members_to_query_node.time";

  /** counter for unmask members on distributed query nodes */
  String DISTRIBUTION_UNMASK_MEMBERS_HIT =
      "distribution.unmask_members_to_query_node.hit";

  /** timer for unmask members on distributed query nodes */
  String DISTRIBUTION_UNMASK_MEMBERS_TIME =
      "distribution.unmask_members_to_query_node.time";

  //////////////////// AGGREGATE PROVIDER CONSTANTS
  /** The number of records in the store supporting the aggregate provider, at the current epoch. */
  String AGG_PROVIDER_SIZE = "agg_provider.size";

  /**
   * The size of the index for the aggregate provider, at the current epoch.
   */
  String AGG_PROVIDER_INDEX_SIZE = "agg_provider.index.size";

  /**
   * The memory footprint of the index for the aggregate provider, at the current epoch, in bytes.
   */
  String AGG_PROVIDER_INDEX_MEMORY_FOOTPRINT = "agg_provider.index.memory_footprint";

  /**
   * The number of records stored in heap memory for the aggregate provider, at the current epoch.
   */
  String AGG_PROVIDER_ON_HEAP_SIZE = "agg_provider.on_heap.size";

  /**
   * The number of records stored off-heap for the aggregate provider, at the current epoch.
   */
  String AGG_PROVIDER_OFF_HEAP_SIZE = "agg_provider.off_heap.size";

  /**
   * The number of records in a partition of the store supporting the aggregate provider, at the current epoch.
   */
  String AGG_PROVIDER_PARTITION_SIZE = "agg_provider.partition.size";

  /**
   * The size of the index for a partition of the aggregate provider, at the current epoch.
   */
  String AGG_PROVIDER_PARTITION_INDEX_SIZE = "agg_provider.partition.index.size";

  /**
   * The memory footprint of the index for  a partition of the aggregate provider, at the current epoch, in bytes.
   */
  String AGG_PROVIDER_PARTITION_INDEX_MEMORY_FOOTPRINT = "agg_provider.partition.index.memory_footprint";

  /**
   * The number of records stored in heap memory for a partition of the aggregate provider, at the current epoch.
   */
  String AGG_PROVIDER_PARTITION_ON_HEAP_SIZE = "agg_provider.partition.on_heap.size";

  /**
   * The number of records stored off-heap for a partition of the aggregate provider, at the current epoch.
   */
  String AGG_PROVIDER_PARTITION_OFF_HEAP_SIZE = "agg_provider.partition.off_heap.size";


  /**
   * The memory footprint for the bitmap part of the aggregate provider, at the current epoch, in bytes.
   */
  String AGGREGATE_PROVIDER_BITMAP_MEMORY_FOOTPRINT = "agg_provider.bitmap.memory_footprint";

  /**
   * The memory footprint for the data part of the aggregate provider, at the current epoch, in bytes.
   */
  String AGGREGATE_PROVIDER_BITMAP_DATA_MEMORY_FOOTPRINT = "agg_provider.bitmap.data.memory_footprint";

  /**
   * The memory footprint of the bitmap index for a partition of the aggregate provider, at the current epoch, in bytes.
   */
  String AGGREGATE_PROVIDER_PARTITION_BITMAP_INDEX_SIZE = "agg_provider.partition.bitmap.memory_footprint";

  /**
   * The memory footprint for the data part of a partition of the aggregate provider, at the current epoch, in bytes.
   */
  String AGGREGATE_PROVIDER_PARTITION_BITMAP_DATA_INDEX_SIZE = "agg_provider.partition.bitmap.data.memory_footprint";


  //////////////////// LABELS CONSTANTS

  /** Name of the cube in the labels */
  String CUBE_NAME = "cube.name";

  /** Name of the aggregate provider in the labels */
  String AGG_PROVIDER_NAME = "agg_provider.name";

  /** Name of the aggregate provider type in the labels */
  String AGG_PROVIDER_TYPE = "agg_provider.type";

  /** Name of the partition id in the labels */
  String AGGREGATE_PROVIDER_PARTITION_ID = "agg_provider.partition.id";

  //////////////////// CONTINUOUS QUERY CONSTANTS
  /** Name for the continuous query metrics */
  String CONTINUOUS_QUERY_METRIC_NAME = "query.continuous";

  /** Name for the total continuous query times. */
  String CONTINUOUS_QUERY_TOTAL_METRIC_NAME = "query.continuous.total";

  /** Name for the registered continuous query times. */
  String CONTINUOUS_QUERY_REGISTERED_METRIC_NAME = "query.continuous.registered";

  /**
   * Updates the meters.
   */
  default void updateMeters() {
    // Nothing by default
  }

  /** Initializes the meters. */
  void initializeMeters();

}
