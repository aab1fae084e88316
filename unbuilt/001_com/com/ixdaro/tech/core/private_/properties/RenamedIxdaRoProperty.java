/*
 * Turns a fixed table of old keys and their replacement properties into legacy entries, one per
 * old key. IxdaRoPropertyChecker looks each entry up by its old key through getKey, logs
 * warningMessage when a value is found, and stores that value under asProperty, so a setting
 * written under an old name reaches the new property. The warning names both keys, reading the new
 * one from the target property. Entries hold no mutable state and are rebuilt on every values()
 * call.
 */
package com.ixdaro.tech.core.private_.properties;

import static com.ixdaro.tech.core.api.properties.IxdaRoProperty.*;
import static java.util.Map.entry;
import static lombok.AccessLevel.PRIVATE;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.experimental.FieldDefaults;

/** {@link ILegacyIxdaRoProperty} that has been renamed from an old key to a new one. */
@FieldDefaults(makeFinal = true, level = PRIVATE)
@RequiredArgsConstructor(access = PRIVATE)
public class RenamedIxdaRoProperty implements ILegacyIxdaRoProperty {

  /**
   * Several old keys can point to the same new property, for example both max cross join and max
   * lookups on primary map to MAX_LOOKUPS_ON_UNIQUE_INDEX, and both netty size keys map to
   * NETTY_MAX_SIZE_PROPERTY. Map.ofEntries rejects duplicate old keys at class load, so each old
   * key must appear only once. Because the iteration order of this map is unspecified, when two
   * old keys for one property are both set, which value ends up in the checker's result is not
   * fixed. An entry may also target a property that DeprecatedIxdaRoProperty lists, such as
   * PARSING_REPORT_ENABLED, so the old key's value is kept under that deprecated property.
   */
  public static final Map<String, IxdaRoProperty> RENAMED_PROPERTY_KEYS =
      Map.ofEntries(
          entry("qfs.distribution.netty.message.maxSize", NETTY_MAX_SIZE_PROPERTY),
          entry("ixdaro.datastore.query.maxCrossJoinOnPrimary", MAX_LOOKUPS_ON_UNIQUE_INDEX),
          entry(
              "ixdaro.datastore.query.maxCrossJoinOnSecondary", MAX_LOOKUPS_ON_SECONDARY_INDEX),
          entry("ixdaro.i18config.file.encoding", INTERNATIONALIZATION_ENCODING),
          entry("ixdaro.datastore.query.maxLookupsOnPrimary", MAX_LOOKUPS_ON_UNIQUE_INDEX),
          entry("contentServer.remote.import.timeout", IMPORT_TIMEOUT_PROPERTY),
          entry("qfs.handler.stored.maxSize", MAX_IMPACT_SIZE_PROPERTY),
          entry("qfs.mmap.threshold", MMAP_THRESHOLD_PROPERTY),
          entry("qfs.compression.chunkset.disable", DISABLE_CHUNKSET_COMPRESSION_PROPERTY),
          entry("qfs.stream.configuration.gc.delay", GARBAGE_COLLECT_STREAM_CONFIG_DELAY_PROPERTY),
          entry("qfs.mdx.formula.callStackDepthLimit", MAX_CALL_STACK_DEPTH_PROPERTY),
          entry("completer.log.suppressed", LOG_SUPPRESSED_PROPERTY),
          entry("qfs.contentservice.root", ROLE_ROOT_PROPERTY),
          entry("nativeMemoryCacheRatio", NATIVE_MEMORY_CACHE_RATIO_PROPERTY),
          entry("qfs.slab.memory.allocation.strategy", NATIVE_MMAPING_PROPERTY),
          entry("defaultChunkSize", DEFAULT_CHUNK_SIZE_PROPERTY),
          entry("minimalChunkSize", MINIMAL_CHUNK_SIZE_PROPERTY),
          entry("chunkGarbageCollectionFactor", CHUNK_GARBAGE_COLLECTION_FACTOR_PROPERTY),
          entry("qfs.vectors.defaultBlockSize", DEFAULT_BLOCK_SIZE_PROPERTY),
          entry("qfs.vectors.garbageCollectionFactor", GARBAGE_COLLECTION_FACTOR_PROPERTY),
          entry("qfs.vectors.allocator.pool.size", VECTOR_ALLOCATOR_POOL_SIZE_PROPERTY),
          entry("qfs.vectors.swap.directory.numberFiles", SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY),
          entry("vectorDelimiter", VECTOR_PARSER_DELIMITER_PROPERTY),
          entry("queries.continuous.primitive.fullFork", PRIMITIVE_FULL_FORK_PROPERTY),
          entry(
              "postprocessor.partitionOnRangeLevelsByDefault",
              DEFAULT_PARTITIONING_ON_RANGE_LEVELS_PROPERTY),
          entry("qfs.distribution.gossip.router.port", GOSSIP_PORT_PROPERTY),
          entry("qfs.distribution.gossip.router.enable", GOSSIP_ENABLE_PROPERTY),
          entry("logicalAddress", MESSENGER_LOGICAL_ADDRESS_PROPERTY),
          entry("protocolPath", MESSENGER_PROTOCOL_PATH_PROPERTY),
          entry("qfs.distribution.netty.externalAddress", NETTY_CURRENT_MACHINE_ADDRESS_PROPERTY),
          entry("qfs.distribution.netty.portRange", NETTY_PORT_RANGE_PROPERTY),
          entry("nettyMessageMaxSize", NETTY_MAX_SIZE_PROPERTY),
          entry("qfs.distribution.netty.bindAddress", NETTY_BIND_ADDRESS_PROPERTY),
          entry("qfs.streaming.MDX.attemptLimit", MDX_ATTEMPT_LIMIT_PROPERTY),
          entry("qfs.streaming.GET_AGGREGATES.attemptLimit", AGGREGATES_ATTEMPT_LIMIT_PROPERTY),
          entry("xmlaDiscoveryApproxCardinality", DISCOVERY_APPROX_CARDINALITY_PROPERTY),
          entry("qfs.pool.policy", NUMA_POLICY_PROPERTY),
          entry("qfs.pool.size", POOL_SIZE_PROPERTY),
          entry("qfs.pool.scheduler.size", SCHEDULER_SERVICE_SIZE_PROPERTY),
          entry("quartet.property.separator", BASE_SEPARATOR_PROPERTY),
          entry("qfs.branch.master", MASTER_BRANCH_NAME_PROPERTY),
          entry("qfs.pool.nodes", ALLOWED_NODES_PROPERTY),
          entry("qfs.pool.procs", ALLOWED_PROCESSORS_PROPERTY),
          entry("qfs.activepivot.expiredqueries.polling", EXPIRED_QUERIES_POLLING_PROPERTY),
          entry("qfs.streaming.initialPublicationMode", INITIAL_PUBLICATION_MODE_PROPERTY),
          entry("qfs.exportservice.rootpath", EXPORT_SERVICE_ROOT_PATH_PROPERTY),
          entry("duringThreadNumber", DURING_THREAD_NUMBER_PROPERTY),
          entry("maxDuringThreadNumber", MAX_DURING_THREAD_NUMBER_PROPERTY),
          entry("qfs.distribution.remote.pool.size", REMOTE_POOL_SIZE_PROPERTY),
          entry("qfs.distribution.log.size.threshold", THRESHOLD_MESSAGE_SIZE_PROPERTY),
          entry("qfs.distribution.maxPendingDiscoveries", MAX_PENDING_DISCOVERIES_PROPERTY),
          entry("qfs.conflation.maxQueueSize", MAX_TRANSACTIONAL_EVENTS_QUEUE_SIZE_PROPERTY),
          entry("qfs.conflation.maxDelayTime", MAX_TRANSACTIONAL_EVENTS_DELAY_TIME_PROPERTY),
          entry("repository.cache.isolated_transactions", ISOLATED_TRANSACTIONS_PROPERTY),
          entry("repository.poll.period", REPOSITORY_POLL_PERIOD_PROPERTY),
          entry("repository.poll.period.max", REPOSITORY_MAX_POLL_PERIOD_PROPERTY),
          entry("repository.poll.log.threshold", REPOSITORY_LOGGING_THRESHOLD_PROPERTY),
          entry("repository.daemon.waitStableDistribution", REPOSITORY_WAIT_STABLE_DISTRIBUTION_PROPERTY),
          entry("sentinel.poll.period", ACTIVEMONITOR_POLL_PERIOD_PROPERTY),
          entry("sentinel.poll.period.max", ACTIVEMONITOR_MAX_POLL_PERIOD_PROPERTY),
          entry("sentinel.poll.log.threshold", ACTIVEMONITOR_LOGGING_THRESHOLD_PROPERTY),
          entry("sentinel.daemon.waitStableDistribution", ACTIVEMONITOR_WAIT_STABLE_DISTRIBUTION_PROPERTY),
          entry("sentinel.periodicExecutors.poolSize", EXECUTOR_POOL_SIZE_PROPERTY),
          entry("activepivot.snl.url", ACTIVEMONITOR_AGENT_URL_PROPERTY),
          entry("live.snl.url", ACTIVEMONITOR_AGENT_LIVE_URL_PROPERTY),
          entry("continuousQueryMonitoring", CONTINUOUS_QUERY_MONITORING_PROPERTY),
          entry("qfs.selection.listener.catchUpMaxTime", CATCH_UP_MAX_TIME_PROPERTY),
          entry("com.ixdaro.json.strongPrimitiveParsing", JSON_STRONG_PRIMITIVE_PARSING),
          entry("com.ixdaro.msg.reporting.enabled", PARSING_REPORT_ENABLED),
          entry("chunkAllocatorClass", CHUNK_ALLOCATOR_KEY_PROPERTY),
          entry("ixdaro.chunkAllocatorClass", CHUNK_ALLOCATOR_KEY_PROPERTY),
          entry("activepivot.license", LICENSE_SYSTEM_PROPERTY));

  /**
   * The legacy key exactly as written in the map entry. getKey returns this rather than the new
   * property's key, so a resolver fetch looks for the outdated name; for example, the entry built
   * from "qfs.pool.size" has oldKey "qfs.pool.size" and newProperty POOL_SIZE_PROPERTY.
   */
  String oldKey;

  /**
   * Target property for the old key; Lombok exposes it as getNewProperty, and asProperty returns
   * the same reference. Several instances can share one target, such as the two entries for
   * CHUNK_ALLOCATOR_KEY_PROPERTY.
   */
  @Getter IxdaRoProperty newProperty;

  /**
   * Retrieve all the renamed {@link IxdaRoProperty}.
   *
   * @return the {@link List} of renamed {@link ILegacyIxdaRoProperty}.
   */
  public static List<RenamedIxdaRoProperty> values() {
    // Builds a fresh, unmodifiable list on each call with one instance per map entry, in the map's
    // unspecified iteration order. With the current table, "chunkAllocatorClass" and
    // "ixdaro.chunkAllocatorClass" yield two separate instances that point to the same property.
    return RENAMED_PROPERTY_KEYS.entrySet().stream()
        .map(entry -> new RenamedIxdaRoProperty(entry.getKey(), entry.getValue()))
        .toList();
  }

  @Override
  public String getKey() {
    // Returning oldKey instead of newProperty.getKey() is what makes the checker probe the
    // outdated name; returning the new key would make renamed entries match current settings and
    // log a rename warning for them.
    return oldKey;
  }

  @Override
  public String warningMessage() {
    // For "qfs.pool.policy" this reads: IxdaRo Property 'qfs.pool.policy' has been renamed. Use
    // '<key of NUMA_POLICY_PROPERTY>' instead. The new key is read from the target property at
    // call time, so the message follows whatever key that property reports.
    return "IxdaRo Property '"
        + oldKey
        + "' has been renamed. Use '"
        + newProperty.getKey()
        + "' instead.";
  }

  @Override
  public IxdaRoProperty asProperty() {
    // The checker uses this as the key in its EnumMap result, so when two old keys with the same
    // target are both set, the value stored last overwrites the earlier one.
    return newProperty;
  }
}
