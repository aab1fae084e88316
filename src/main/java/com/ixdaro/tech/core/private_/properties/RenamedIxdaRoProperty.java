/*
 * Maps legacy property keys to the IxdaRoProperty that replaces them, with one instance per entry
 * of RENAMED_PROPERTY_KEYS. The property checker fetches each instance by its old key. When a
 * value is found, it logs a rename warning and stores that value under the new property, so a
 * setting under an old name still reaches the current property. Several old keys share one target;
 * for example, both maxCrossJoinOnPrimary and maxLookupsOnPrimary lead to
 * MAX_LOOKUPS_ON_UNIQUE_INDEX. In that case the checker's EnumMap keeps only the value put last.
 */
package com.ixdaro.tech.core.private_.properties;

import static java.util.Map.entry;

import com.ixdaro.tech.core.api.properties.IxdaRoProperty;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Old IxdaRo system properties and their corresponding new {@link IxdaRoProperty}.
 */
@RequiredArgsConstructor(access = lombok.AccessLevel.PRIVATE)
public class RenamedIxdaRoProperty implements ILegacyIxdaRoProperty {

    /**
     * Map of the old IxdaRo system properties and their corresponding new {@link IxdaRoProperty}.
     */
    public static final Map<String, IxdaRoProperty> RENAMED_PROPERTY_KEYS = Map.ofEntries(
            entry("qfs.distribution.netty.message.maxSize", IxdaRoProperty.NETTY_MAX_SIZE_PROPERTY),
            entry("ixdaro.datastore.query.maxCrossJoinOnPrimary", IxdaRoProperty.MAX_LOOKUPS_ON_UNIQUE_INDEX),
            entry("ixdaro.datastore.query.maxCrossJoinOnSecondary", IxdaRoProperty.MAX_LOOKUPS_ON_SECONDARY_INDEX),
            entry("ixdaro.i18config.file.encoding", IxdaRoProperty.INTERNATIONALIZATION_ENCODING),
            entry("ixdaro.datastore.query.maxLookupsOnPrimary", IxdaRoProperty.MAX_LOOKUPS_ON_UNIQUE_INDEX),
            entry("contentServer.remote.import.timeout", IxdaRoProperty.IMPORT_TIMEOUT_PROPERTY),
            entry("qfs.handler.stored.maxSize", IxdaRoProperty.MAX_IMPACT_SIZE_PROPERTY),
            entry("qfs.mmap.threshold", IxdaRoProperty.MMAP_THRESHOLD_PROPERTY),
            entry("qfs.compression.chunkset.disable", IxdaRoProperty.DISABLE_CHUNKSET_COMPRESSION_PROPERTY),
            entry("qfs.stream.configuration.gc.delay", IxdaRoProperty.GARBAGE_COLLECT_STREAM_CONFIG_DELAY_PROPERTY),
            entry("qfs.mdx.formula.callStackDepthLimit", IxdaRoProperty.MAX_CALL_STACK_DEPTH_PROPERTY),
            entry("completer.log.suppressed", IxdaRoProperty.LOG_SUPPRESSED_PROPERTY),
            entry("qfs.contentservice.root", IxdaRoProperty.ROLE_ROOT_PROPERTY),
            entry("nativeMemoryCacheRatio", IxdaRoProperty.NATIVE_MEMORY_CACHE_RATIO_PROPERTY),
            entry("qfs.slab.memory.allocation.strategy", IxdaRoProperty.NATIVE_MMAPING_PROPERTY),
            entry("defaultChunkSize", IxdaRoProperty.DEFAULT_CHUNK_SIZE_PROPERTY),
            entry("minimalChunkSize", IxdaRoProperty.MINIMAL_CHUNK_SIZE_PROPERTY),
            entry("chunkGarbageCollectionFactor", IxdaRoProperty.CHUNK_GARBAGE_COLLECTION_FACTOR_PROPERTY),
            entry("qfs.vectors.defaultBlockSize", IxdaRoProperty.DEFAULT_BLOCK_SIZE_PROPERTY),
            entry("qfs.vectors.garbageCollectionFactor", IxdaRoProperty.GARBAGE_COLLECTION_FACTOR_PROPERTY),
            entry("qfs.vectors.allocator.pool.size", IxdaRoProperty.VECTOR_ALLOCATOR_POOL_SIZE_PROPERTY),
            entry("qfs.vectors.swap.directory.numberFiles", IxdaRoProperty.SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY),
            entry("vectorDelimiter", IxdaRoProperty.VECTOR_PARSER_DELIMITER_PROPERTY),
            entry("queries.continuous.primitive.fullFork", IxdaRoProperty.PRIMITIVE_FULL_FORK_PROPERTY),
            entry("postprocessor.partitionOnRangeLevelsByDefault", IxdaRoProperty.DEFAULT_PARTITIONING_ON_RANGE_LEVELS_PROPERTY),
            entry("qfs.distribution.gossip.router.port", IxdaRoProperty.GOSSIP_PORT_PROPERTY),
            entry("qfs.distribution.gossip.router.enable", IxdaRoProperty.GOSSIP_ENABLE_PROPERTY),
            entry("logicalAddress", IxdaRoProperty.MESSENGER_LOGICAL_ADDRESS_PROPERTY),
            entry("protocolPath", IxdaRoProperty.MESSENGER_PROTOCOL_PATH_PROPERTY),
            entry("qfs.distribution.netty.externalAddress", IxdaRoProperty.NETTY_CURRENT_MACHINE_ADDRESS_PROPERTY),
            entry("qfs.distribution.netty.portRange", IxdaRoProperty.NETTY_PORT_RANGE_PROPERTY),
            entry("nettyMessageMaxSize", IxdaRoProperty.NETTY_MAX_SIZE_PROPERTY),
            entry("qfs.distribution.netty.bindAddress", IxdaRoProperty.NETTY_BIND_ADDRESS_PROPERTY),
            entry("qfs.streaming.MDX.attemptLimit", IxdaRoProperty.MDX_ATTEMPT_LIMIT_PROPERTY),
            entry("qfs.streaming.GET_AGGREGATES.attemptLimit", IxdaRoProperty.AGGREGATES_ATTEMPT_LIMIT_PROPERTY),
            entry("xmlaDiscoveryApproxCardinality", IxdaRoProperty.DISCOVERY_APPROX_CARDINALITY_PROPERTY),
            entry("qfs.pool.policy", IxdaRoProperty.NUMA_POLICY_PROPERTY),
            entry("qfs.pool.size", IxdaRoProperty.POOL_SIZE_PROPERTY),
            entry("qfs.pool.scheduler.size", IxdaRoProperty.SCHEDULER_SERVICE_SIZE_PROPERTY),
            entry("quartet.property.separator", IxdaRoProperty.BASE_SEPARATOR_PROPERTY),
            entry("qfs.collectible.query.type", IxdaRoProperty.COLLECTIBLE_QUERY_TYPE_OPTION_PROPERTY),
            entry("qfs.branch.master", IxdaRoProperty.MASTER_BRANCH_NAME_PROPERTY),
            entry("qfs.pool.nodes", IxdaRoProperty.ALLOWED_NODES_PROPERTY),
            entry("qfs.pool.procs", IxdaRoProperty.ALLOWED_PROCESSORS_PROPERTY),
            entry("qfs.activepivot.expiredqueries.polling", IxdaRoProperty.EXPIRED_QUERIES_POLLING_PROPERTY),
            entry("qfs.streaming.initialPublicationMode", IxdaRoProperty.INITIAL_PUBLICATION_MODE_PROPERTY),
            entry("qfs.exportservice.rootpath", IxdaRoProperty.EXPORT_SERVICE_ROOT_PATH_PROPERTY),
            entry("duringThreadNumber", IxdaRoProperty.DURING_THREAD_NUMBER_PROPERTY),
            entry("maxDuringThreadNumber", IxdaRoProperty.MAX_DURING_THREAD_NUMBER_PROPERTY),
            entry("qfs.distribution.remote.pool.size", IxdaRoProperty.REMOTE_POOL_SIZE_PROPERTY),
            entry("qfs.distribution.log.size.threshold", IxdaRoProperty.THRESHOLD_MESSAGE_SIZE_PROPERTY),
            entry("qfs.distribution.maxPendingDiscoveries", IxdaRoProperty.MAX_PENDING_DISCOVERIES_PROPERTY),
            entry("qfs.conflation.maxQueueSize", IxdaRoProperty.MAX_TRANSACTIONAL_EVENTS_QUEUE_SIZE_PROPERTY),
            entry("qfs.conflation.maxDelayTime", IxdaRoProperty.MAX_TRANSACTIONAL_EVENTS_DELAY_TIME_PROPERTY),
            entry("repository.cache.isolated_transactions", IxdaRoProperty.ISOLATED_TRANSACTIONS_PROPERTY),
            entry("repository.poll.period", IxdaRoProperty.REPOSITORY_POLL_PERIOD_PROPERTY),
            entry("repository.poll.period.max", IxdaRoProperty.REPOSITORY_MAX_POLL_PERIOD_PROPERTY),
            entry("repository.poll.log.threshold", IxdaRoProperty.REPOSITORY_LOGGING_THRESHOLD_PROPERTY),
            entry("repository.daemon.waitStableDistribution", IxdaRoProperty.REPOSITORY_WAIT_STABLE_DISTRIBUTION_PROPERTY),
            entry("sentinel.poll.period", IxdaRoProperty.ACTIVEMONITOR_POLL_PERIOD_PROPERTY),
            entry("sentinel.poll.period.max", IxdaRoProperty.ACTIVEMONITOR_MAX_POLL_PERIOD_PROPERTY),
            entry("sentinel.poll.log.threshold", IxdaRoProperty.ACTIVEMONITOR_LOGGING_THRESHOLD_PROPERTY),
            entry("sentinel.daemon.waitStableDistribution", IxdaRoProperty.ACTIVEMONITOR_WAIT_STABLE_DISTRIBUTION_PROPERTY),
            entry("sentinel.periodicExecutors.poolSize", IxdaRoProperty.EXECUTOR_POOL_SIZE_PROPERTY),
            entry("activepivot.snl.url", IxdaRoProperty.ACTIVEMONITOR_AGENT_URL_PROPERTY),
            entry("live.snl.url", IxdaRoProperty.ACTIVEMONITOR_AGENT_LIVE_URL_PROPERTY),
            entry("continuousQueryMonitoring", IxdaRoProperty.CONTINUOUS_QUERY_MONITORING_PROPERTY),
            entry("qfs.selection.listener.catchUpMaxTime", IxdaRoProperty.CATCH_UP_MAX_TIME_PROPERTY),
            entry("com.ixdaro.json.strongPrimitiveParsing", IxdaRoProperty.JSON_STRONG_PRIMITIVE_PARSING),
            entry("com.qfs.msg.csv.reporting.maxAnomalies", IxdaRoProperty.CSV_PARSING_REPORT_MAX_ANOMALIES),
            entry("com.ixdaro.msg.reporting.enabled", IxdaRoProperty.PARSING_REPORT_ENABLED),
            entry("chunkAllocatorClass", IxdaRoProperty.CHUNK_ALLOCATOR_KEY_PROPERTY),
            entry("ixdaro.chunkAllocatorClass", IxdaRoProperty.CHUNK_ALLOCATOR_KEY_PROPERTY),
            entry("activepivot.license", IxdaRoProperty.LICENSE_SYSTEM_PROPERTY),
            entry("ixdaro.contentService.nameGenerator.defaultSize", IxdaRoProperty.CONTENT_SERVICE_NAME_GENERATOR_SIZE)
    );

    /**
     * The legacy key string, exposed through an explicit getKey rather than a Lombok getter, so
     * the resolver is queried under the old name and not the new property's key.
     */
    private final String oldKey;

    /**
     * The replacement property; its own getKey supplies the new name shown in warningMessage, and
     * asProperty returns it as the target for the fetched value.
     */
    @Getter
    private final IxdaRoProperty newProperty;

    /**
     * Maps the entry set of {@link RenamedIxdaRoProperty#RENAMED_PROPERTY_KEYS} to {@link RenamedIxdaRoProperty} instances.
     *
     * @return list of the renamed properties
     */
    public static List<RenamedIxdaRoProperty> values() {
        // Map.ofEntries throws at class load on a duplicate old key or on a null key or value, so
        // each old key appears once, though distinct old keys may share a target. The map's
        // iteration order is unspecified, so neither this list's order nor which of two old keys
        // sharing a target the checker stores last is fixed. Example: if both chunkAllocatorClass
        // and ixdaro.chunkAllocatorClass are set, either value may end up under
        // CHUNK_ALLOCATOR_KEY_PROPERTY; the same holds for nettyMessageMaxSize and
        // qfs.distribution.netty.message.maxSize under NETTY_MAX_SIZE_PROPERTY.
        return RENAMED_PROPERTY_KEYS.entrySet().stream().map(entry -> new RenamedIxdaRoProperty(entry.getKey(), entry.getValue())).toList();
    }

    @Override
    public String getKey() {
        // newProperty is not consulted here, so the resolver fetch and the name quoted first in
        // the warning both use the legacy key.
        return oldKey;
    }

    @Override
    public String warningMessage() {
        // Example: for the entry qfs.pool.size, this reads "IxdaRo Property 'qfs.pool.size' has
        // been renamed. Use '" followed by the key of POOL_SIZE_PROPERTY and "' instead."
        return "IxdaRo Property '" + this.getKey() + "' has been renamed. Use '" + newProperty.getKey() + "' instead.";
    }

    @Override
    public IxdaRoProperty asProperty() {
        // The checker puts the fetched value under this property. Two targets,
        // CSV_PARSING_REPORT_MAX_ANOMALIES and PARSING_REPORT_ENABLED, are also in
        // DEPRECATED_PROPERTIES. Deprecated entries come after renamed ones in the checker's
        // concatenated stream, so a value fetched under the current key of either overwrites one
        // fetched here under its old key.
        return newProperty;
    }

}
