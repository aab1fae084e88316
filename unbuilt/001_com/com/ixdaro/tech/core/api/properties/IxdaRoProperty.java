package com.ixdaro.tech.core.api.properties;

/**
 * List of Active Viam properties.
 */
public enum IxdaRoProperty implements IIxdaRoProperty {

    /**
     * Configures the timeout in milliseconds beyond which an import from a remote location will be abandoned.
     */
    IMPORT_TIMEOUT_PROPERTY( "ixdaro.contentServer.remote.import.timeout" ),
    /**
     * Maximum size for the stored handler, read under the key "ixdaro.handler.stored.maxSize".
     * Like every constant here, the string is what a configuration source must use; renaming the
     * Java constant keeps lookups working, but changing the string does not.
     */
    MAX_IMPACT_SIZE_PROPERTY( "ixdaro.handler.stored.maxSize" ),

    /**
     * Provides default value for threshold above which vectors will use memory-mapping to resolve page-caching issues.
     *
     * <p>Care should be taken when adapting the value of this property, as unexpected results can ensue.
     */
    MMAP_THRESHOLD_PROPERTY( "ixdaro.mmap.threshold" ),

    /**
     * Property to explicitly disable chunkset compression.
     */
    DISABLE_CHUNKSET_COMPRESSION_PROPERTY( "ixdaro.compression.chunkset.disable" ),

    /**
     * Key for the property giving the delay (in seconds) between the garbage collection of streaming
     * configurations (see {@link
     * com.ixdaro.activepivot.core.intf.api.concurrency.IStreamConfigurationManager}) and the
     * moment when the last used time is higher than the TTL of the configuration.
     */
    GARBAGE_COLLECT_STREAM_CONFIG_DELAY_PROPERTY( "ixdaro.stream.configuration.gc.delay" ),
    /**
     * Property to set the maximum allowed call stack depth while parsing/evaluating MDX.
     */
    MAX_CALL_STACK_DEPTH_PROPERTY( "ixdaro.mdx.formula.callStackDepthLimit" ),
    /**
     * Property to configure the default value of the date dimension legacy name boolean (`false` being the default)
     */
    EPOCH_DIMENSION_LEGACY_NAME_PROPERTY( "ixdaro.mdx.epoch.dimension.legacyName" ),
    /**
     * Property to configure whether certain exception can be ignored (logging at WARNING level instead of ERROR) and
     * the stack trace omitted.
     * <p>
     * Supported values:
     * <ul>
     * <li>{@code true} : exceptions are suppressed and stack traces are not logged (also the same stack trace is
     * <strong>not printed again and again</strong>
     * <li>{@code false} : ERROR messages with the exception stack trace.
     *
     * By default, this value is set to {@code true}.
     */
    LOG_SUPPRESSED_PROPERTY( "ixdaro.completer.log.suppressed" ),

    /**
     * Property to configure whether to print health data to logs.<br>
     * If `false` (the default), those data are not logged.
     */
    HEALTH_TAGS_PROPERTY( "ixdaro.health.log" ),

    /**
     * Property regarding the root role of the node.
     */
    ROLE_ROOT_PROPERTY( "ixdaro.contentservice.root" ),
    /**
     * Property value to store percentage of memory allocated for the native memory cache.
     */
    NATIVE_MEMORY_CACHE_RATIO_PROPERTY( "ixdaro.nativeMemoryCacheRatio" ),
    /**
     * Property used to set the mmaping ON by default. Possible values: true, false. By default, its value is true or set
     * by the data node on its start.
     */
    NATIVE_MMAPING_PROPERTY( "ixdaro.slab.memory.allocation.strategy" ),
    /**
     * Property used for the size of a chunk.
     */
    DEFAULT_CHUNK_SIZE_PROPERTY( "ixdaro.defaultChunkSize" ),
    /**
     * Property used for the minimal chunk size.
     */
    MINIMAL_CHUNK_SIZE_PROPERTY( "ixdaro.minimalChunkSize" ),
    /**
     * The maximum fill rate for a chunk when its garbage collection starts.
     */
    CHUNK_GARBAGE_COLLECTION_FACTOR_PROPERTY( "ixdaro.chunkGarbageCollectionFactor" ),
    /**
     * Property used to compute where the value of the frequency compression will be stored
     */
    CHUNK_FREQUENCY_COMPRESSION_RATIO_PROPERTY( "ixdaro.chunk.compression.frequentValueRatio" ),
    /**
     * Property used to tell if some frequency compressions are enabled
     */
    ENABLED_FREQUENCY_COMPRESSIONS_PROPERTY( "ixdaro.chunk.compression.enabledFrequentValue" ),
    /**
     * Allocator key property used for chunks allocators.
     */
    CHUNK_ALLOCATOR_KEY_PROPERTY( "ixdaro.chunkAllocatorKey" ),

    /**
     * Property used for the size of an IVector vector block.
     */
    DEFAULT_BLOCK_SIZE_PROPERTY( "ixdaro.vectors.defaultBlockSize" ),

    /**
     * Property used for the {@link IAllocatorConfiguration#getGarbageCollectionFactor()}.
     */
    GARBAGE_COLLECTION_FACTOR_PROPERTY( "ixdaro.vectors.garbageCollectionFactor" ),

    /**
     * Property used for the {@link IAllocatorConfiguration#getVectorAllocatorPoolSize()}.
     */
    VECTOR_ALLOCATOR_POOL_SIZE_PROPERTY( "ixdaro.vectors.allocator.pool.size" ),

    /**
     * Number of files allowed in the vector swap directory, read under
     * "ixdaro.vectors.swap.directory.numberFiles". Changing the key string breaks any
     * configuration already set under the old one.
     */
    SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY( "ixdaro.vectors.swap.directory.numberFiles" ),

    /**
     * Property used for the default delimiter of the vector parser.
     */
    VECTOR_PARSER_DELIMITER_PROPERTY( "ixdaro.vectorDelimiter" ),
    /**
     * System property used to indicate whether this primitive should always do a full fork or if it is allowed by
     * default to fork the storage without forking the indices if possible.
     */
    PRIMITIVE_FULL_FORK_PROPERTY( "ixdaro.queries.continuous.primitive.fullFork" ),

    /**
     * System property to use default partitioning to compute range levels
     */
    DEFAULT_PARTITIONING_ON_RANGE_LEVELS_PROPERTY( "ixdaro.postprocessor.partitionOnRangeLevelsByDefault" ),

    /**
     * Property used for the port of the gossip router.
     */
    GOSSIP_PORT_PROPERTY( "ixdaro.distribution.gossip.router.port" ),
    /**
     * Property to disable the launch of gossip router
     */
    GOSSIP_ENABLE_PROPERTY( "ixdaro.distribution.gossip.router.enable" ),

    /**
     * Logic address property used by the messenger implemented with remoting framework.
     */
    MESSENGER_LOGICAL_ADDRESS_PROPERTY( "ixdaro.logicalAddress" ),
    /**
     * Protocol path property used by the messenger implemented with remoting framework.
     */
    MESSENGER_PROTOCOL_PATH_PROPERTY( "ixdaro.protocolPath" ),

    /**
     * Property to use by a node to define its own external network address.<br>
     * The address is optional and will be used by Netty to declare its local node's address.
     */
    NETTY_CURRENT_MACHINE_ADDRESS_PROPERTY( "ixdaro.distribution.netty.externalAddress" ),

    /**
     * Property to use by a node to configure the port range to use for Netty server.<br>
     * If no port range is specified, this property is also impacted: port range is the port specified in the binding
     * address +100.<br>
     * <p>
     * The syntax used is the following:
     * <ul>
     * <li>port : statically set the port to this value</li>
     * <li>min-max: port range</li>
     * </ul>
     */
    NETTY_PORT_RANGE_PROPERTY( "ixdaro.distribution.netty.portRange" ),

    /**
     * Property to set a maximum size in bytes that can be sent.
     */
    NETTY_MAX_SIZE_PROPERTY( "ixdaro.distribution.nettyMessageMaxSize" ),

    /**
     * Property to configure the address the Netty server binds to.
     */
    NETTY_BIND_ADDRESS_PROPERTY( "ixdaro.distribution.netty.bindAddress" ),

    /**
     * System property for the expiration time of communication channel.
     */
    NETTY_KEEP_ALIVE( "ixdaro.distribution.netty.keepAlive" ),

    /**
     * Property used to limit the number of times the execution of a Get result set command is attempted.
     */
    MDX_ATTEMPT_LIMIT_PROPERTY( "ixdaro.streaming.MDX.attemptLimit" ),

    /**
     * Maximum number concurrent query maintained by the QueryBouncer
     */
    MDX_CONCURRENT_QUERY_LIMIT_PROPERTY( "ixdaro.mdx.queryBouncer.limit" ),

    /**
     * Maximum number of queries waiting by the QueryBouncer
     */
    MDX_CONCURRENT_QUERY_WAIT_LIMIT_PROPERTY( "ixdaro.mdx.queryBouncer.waitLimit" ),

    /**
     * Property used to limit the number of times the execution of a Get aggregates command is attempted.
     */
    AGGREGATES_ATTEMPT_LIMIT_PROPERTY( "ixdaro.streaming.GET_AGGREGATES.attemptLimit" ),

    /**
     * Key "ixdaro.xmlaDiscoveryApproxCardinality", used for XMLA discovery cardinality. Unlike
     * most keys here it has no dotted segment after "ixdaro.", so do not assume a hierarchical
     * prefix when matching keys.
     */
    DISCOVERY_APPROX_CARDINALITY_PROPERTY( "ixdaro.xmlaDiscoveryApproxCardinality" ),

    /**
     * Property flagging the test phase.
     */
    IXDARO_TEST_PROPERTY( "ixdaro.testPhase" ),

    /**
     * Property set to control the {@link NumaPolicy}
     */
    NUMA_POLICY_PROPERTY( "ixdaro.pool.policy" ),
    /**
     * Property used to set the size of the fork join pool and scheduler.
     */
    POOL_SIZE_PROPERTY( "ixdaro.pool.size" ),
    /**
     * Property used to set the size of the scheduler pools.
     */
    SCHEDULER_SERVICE_SIZE_PROPERTY( "ixdaro.pool.scheduler.size" ),
    /**
     * Property used to set the max size of the data retrieved by an external call.
     */
    EXTERNAL_RETRIEVAL_MAX_SIZE_PROPERTY( "ixdaro.external.retrieval.max.size" ),
    /**
     * Configures the degree of parallelism used in copper join index generation processes
     */
    COPPER_JOIN_INDEX_PARALLELISM( "ixdaro.copper.join.index.parallelism" ),
    /**
     * Base separator used to compose the names of the parameter. The main idea is to have some coherence.
     */
    BASE_SEPARATOR_PROPERTY( "ixdaro.property.separator" ),
    /**
     * Property to disable the Stopwatch behavior.
     */
    STOPWATCH_DISABLE_PROPERTY( "stopwatch.disabled" ),
    /**
     * Property set to control the name of the master branch on a node.
     */
    MASTER_BRANCH_NAME_PROPERTY( "ixdaro.branch.master" ),

    /**
     * Property to enable query execution usage checks.
     *
     * @see QueryExecutor#getOptions()
     * @see QueryExecutor#ASSERTIONS_OPTION
     */
    QUERY_EXECUTION_USAGE_CHECKS( "ixdaro.query.execution.checks" ),
    /**
     * Property for setting the license of the data node.
     */
    LICENSE_SYSTEM_PROPERTY( "atoti.license" ),
    /**
     * System property key for the number of NUMA nodes in which RestShell is deployed and will use
     */
    ALLOWED_NODES_PROPERTY( "ixdaro.pool.nodes" ),
    /**
     * System property key for the number of CPU in each NUMA node in which RestShell will use
     */
    ALLOWED_PROCESSORS_PROPERTY( "ixdaro.pool.procs" ),

    /**
     * System property to specify the type of binary tree indices used inside an aggregation provider
     *
     * @apiNote See ({@code com.ixdaro.activepivot.jit.constants.EBinaryTreeJIT})
     */
    POINT_INDEX_TYPE_PROPERTY( "ixdaro.jit.pointIndex.type" ),
    /**
     * System property to specify the maximum size of binary tree indices expected inside an aggregation provider
     */
    POINT_INDEX_MAXSIZE_PROPERTY( "ixdaro.jit.pointIndex.size" ),
    /**
     * System property to specify the polling time to evaluate if the queries published with a Result Listener Manager
     * are expired.
     */
    EXPIRED_QUERIES_POLLING_PROPERTY( "ixdaro.activepivot.expiredqueries.polling" ),
    /**
     * Property to control publication delivery strategy
     */
    INITIAL_PUBLICATION_MODE_PROPERTY( "ixdaro.streaming.initialPublicationMode" ),

    /**
     * Property to show the name of the user when logging
     */
    LOG_USER_PROPERTY( "logUser" ),
    /**
     * Property to show the name of the thread when logging
     */
    LOG_THREAD_PROPERTY( "logThread" ),
    /**
     * Property to show the name of the logger when logging
     */
    LOG_LOGGER_NAME_PROPERTY( "logLoggerName" ),

    /**
     * Property to specify the root path where queries will be exported when using the {@link IExportService}.
     */
    EXPORT_SERVICE_ROOT_PATH_PROPERTY( "ixdaro.exportservice.rootpath" ),

    /**
     * Property to specify the root path where data will be exported when using the {@link IDataExportService}.
     */
    DATA_EXPORT_SERVICE_ROOT_PATH_PROPERTY( "ixdaro.dataexportservice.rootpath" ),

    /**
     * Batch size for data export.
     */
    DATA_EXPORT_ARROW_BATCH_SIZE( "ixdaro.dataexport.arrow.batchSize" ),

    /**
     * Property to change the number of during thread
     */
    DURING_THREAD_NUMBER_PROPERTY( "ixdaro.duringThreadNumber" ),
    /**
     * Property to change the maximum number of during thread
     */
    MAX_DURING_THREAD_NUMBER_PROPERTY( "ixdaro.maxDuringThreadNumber" ),
    /**
     * Property to change size of ThreadPoolExecutor, thread are created by demand.
     */
    REMOTE_POOL_SIZE_PROPERTY( "ixdaro.distribution.remote.pool.size" ),
    /**
     * Property to change the threshold for logging message that are over the threshold (verbose-nodes mode only).
     */
    THRESHOLD_MESSAGE_SIZE_PROPERTY( "ixdaro.distribution.log.size.threshold" ),

    /**
     * Maximum number of pending discoveries allowed at the same time by a GossipClient on a given adress.
     */
    MAX_PENDING_DISCOVERIES_PROPERTY( "ixdaro.distribution.maxPendingDiscoveries" ),
    /**
     * Maximum time (in milliseconds) to wait for a service discovery to be completed.
     */
    PENDING_DISCOVERIES_TIMEOUT_PROPERTY( "ixdaro.distribution.pendingDiscoveryTimeout" ),

    /**
     * The system property for the default {@link ILocationSerializer#HIERARCHY_SEPARATOR}.
     */
    HIERARCHY_SEPARATOR_SYSTEM_PROPERTY( "activepivot.location.separator.hierarchy" ),

    /**
     * The system property for the default {@link ILocationSerializer#LEVEL_SEPARATOR}.
     */
    LEVEL_SEPARATOR_SYSTEM_PROPERTY( "activepivot.location.separator.level" ),

    /**
     * The system property for the default {@link ILocationSerializer#WILDCARD}.
     */
    WILDCARD_SYSTEM_PROPERTY( "activepivot.location.wildcard" ),

    /**
     * The system property for the datastore {@link ISchema} path separation.
     */
    PATH_SEPARATOR_SYSTEM_PROPERTY( "ixdaro.datastore.schema.separator" ),

    /**
     * Property to set the maximum accepted size for the queue of queued transactions to process.
     *
     * @see ITransactionalPlugin#getMaxJavaTransactionalEventsQueueSize()
     * @see ITransactionalPlugin#getMaxJavaTransactionalEventsDelayTime()
     */
    MAX_TRANSACTIONAL_EVENTS_QUEUE_SIZE_PROPERTY( "ixdaro.conflation.maxQueueSize" ),

    /**
     * Property to set the maximum delay time before starting to process a new event
     *
     * @see ITransactionalPlugin#getMaxJavaTransactionalEventsQueueSize()
     * @see ITransactionalPlugin#getMaxJavaTransactionalEventsDelayTime()
     */
    MAX_TRANSACTIONAL_EVENTS_DELAY_TIME_PROPERTY( "ixdaro.conflation.maxDelayTime" ),

    /**
     * Property to force the conflation mechanism as sequential when it is enabled.
     * <p>
     * Directly set the {@link TransactionalEventEngine#isSequentialProcess} flag if present.
     */
    SEQUENTIAL_PROCESSING_CONFLATION_EVENT_ENGINE( "ixdaro.conflation.sequential" ),

    /**
     * Property by default all the instances of ActivePivot used are only allowed to have at least one
     * dimension defined. It is true by default and leave on CubeQueryService true as well.
     */
    ALLOW_NO_DIMENSIONS_PROPERTY( "ixdaro.activepivot.allowNoDimensions" ),

    /**
     * Property to define if measure should ensure that their values are serializable.
     * Set to {@code false} by default.
     */
    ENSURE_SERIALIZABLE_MEASURES( "ixdaro.activepivot.ensureSerializableMeasures" ),

    /**
     * Property to define if the listing of roles is restricted to the ones not arguable by the remoting
     */
    CONTENT_SERVICE_RESTRICTED_LISTING( "ixdaro.contentServer.restrictedListing" ),
    /**
     * Property to prevent repository edits within a transaction to be visible from the host context;
     * in other words, when the property is activated (set to true) then within a transaction, reading the
     * repository items is like accessing a fork of the repository from within the transaction.
     */
    ISOLATED_TRANSACTIONS_PROPERTY( "ixdaro.repository.cache.isolated_transactions" ),

    /**
     * The period at which the polling daemon of the distributed repository will check for updates, in milliseconds.
     */
    REPOSITORY_POLL_PERIOD_PROPERTY( "ixdaro.repository.poll.period" ),

    /**
     * The maximum value for the period at which the polling daemon of the distributed repository will check for
     * updates, in milliseconds.
     * <p>
     * Setting the value to -1 (default value) will prevent the period from ever increasing.
     * Otherwise, when the daemon detects that its repository is synchronized, it doubles that period (up to the max).
     * <p>
     * Whenever it is needed (when edits are made on the repository on the current node), the period will be restored.
     */
    REPOSITORY_MAX_POLL_PERIOD_PROPERTY( "ixdaro.repository.poll.period.max" ),

    /**
     * The threshold that new changes to the distributed repository must exceed to be logged (logged to DEBUG).<br>
     * If -1, never log. A Value of 0 will log everything.
     * The value is checked modulo 20, i. e. if the threshold is 3, only changes whose "change number" are a multiple of
     * 3 will be logged. If the threshold is 1, changes will always be logged.
     *
     * @see IRepositoryEditDiff#number()
     */
    REPOSITORY_LOGGING_THRESHOLD_PROPERTY( "ixdaro.repository.poll.log.threshold" ),

    /**
     * The means to wait for other nodes to be stable in the distribution for anyone to receive intermediate requests to
     * the state of the distributed repository.<br>
     * By default, such waiting is disabled: no waiting will be done for anyone but the <b>root</b> node. To enable such
     * waiting, set this value to any positive value. The value specifies the time, in milliseconds, to wait for stable
     * distribution nodes.
     * This waiting interval will be reduced subsequently as it may elapse without exceeding the stability check interval.
     */
    REPOSITORY_WAIT_STABLE_DISTRIBUTION_PROPERTY( "ixdaro.repository.daemon.waitStableDistribution" ),

    /**
     * The period at which the polling daemon of the distributed repository will check for updates, in milliseconds.
     */
    ACTIVEMONITOR_POLL_PERIOD_PROPERTY( "activemonitor.poll.period" ),

    /**
     * The maximum value for the period at which the polling daemon of the ActiveMonitor distributed repository will
     * check for
     * updates, in milliseconds.
     * <p>
     * Setting the value to -1 (default value) will prevent the period from ever increasing.
     * Otherwise, when the daemon detects that its repository is synchronized, it doubles that period (up to the max).
     * <p>
     * Whenever it is needed (when edits are made on the repository on the current node), the period will be restored.
     */
    ACTIVEMONITOR_MAX_POLL_PERIOD_PROPERTY( "activemonitor.poll.period.max" ),

    /**
     * The threshold that new changes to the distributed repository must exceed to be logged (logged to DEBUG).<br>
     * If -1, never log. A Value of 0 will log everything.
     * The value is checked modulo 20, i. e. if the threshold were 3, only changes whose "change number" are a multiple of
     * 3
     * will be logged. If the threshold is 1, changes will always be logged.
     *
     * @see IRepositoryEditDiff#number()
     */
    ACTIVEMONITOR_LOGGING_THRESHOLD_PROPERTY( "activemonitor.poll.log.threshold" ),

    /**
     * The means to wait for other nodes to be stable in the distribution for anyone to receive intermediate requests to
     * the state of the distributed repository.<br>
     * By default, such waiting is disabled: no waiting will be done for anyone but the <b>root</b> node. To enable such
     * waiting, set this value to any positive value. The value specifies the time, in milliseconds, to wait for stable
     * distribution nodes.
     * This waiting interval will be reduced subsequently as it may elapse without exceeding the stability check interval.
     */
    ACTIVEMONITOR_WAIT_STABLE_DISTRIBUTION_PROPERTY( "activemonitor.daemon.waitStableDistribution" ),

    /**
     * The size of the thread pool to use for activemonitor periodic executors
     */
    EXECUTOR_POOL_SIZE_PROPERTY( "activemonitor.periodicExecutors.poolSize" ),

    /**
     * The URl of the ActivePivot Agent to monitor
     */
    ACTIVEMONITOR_AGENT_URL_PROPERTY( "activemonitor.activepivot.url" ),

    /**
     * The URL of the ActivePivot Live node to get queue statistics from
     */
    ACTIVEMONITOR_AGENT_LIVE_URL_PROPERTY( "activemonitor.ui.url" ),

    /**
     * Property to activate the continuous query monitoring feature
     */
    CONTINUOUS_QUERY_MONITORING_PROPERTY( "ixdaro.continuousQueryMonitoring" ),

    /**
     * Property used to switch back to the legacy allocation mode. Possible values: true, false. By default, its value
     * is false.
     */
    LEGACY_ALLOCATION_PROPERTY( "ixdaro.memory.legacyAllocation" ),

    /**
     * Property used to limit the duration of the catch-up processing in milliseconds. Initially defined at 100 ms.
     */
    CATCH_UP_MAX_TIME_PROPERTY( "ixdaro.selection.listener.catchUpMaxTime" ),

    /**
     * Property used to limit the number of retries to resolve a virtual tuple to a real one.
     */
    MAX_LOOKUPS_ON_UNIQUE_INDEX( "ixdaro.datastore.query.maxLookupsOnUnique" ),
    /**
     * Property used to limit the number of tries to resolve a virtual tuple to a real one.
     */
    MAX_LOOKUPS_ON_SECONDARY_INDEX( "ixdaro.datastore.query.maxLookupsOnSecondary" ),

    /**
     * Property used to define a threshold below which a range is considered to be easy enough to resolve to compute and directly
     * provide record keys belonging to this range. Default to 10. Zero or a negative value disables range resolution.
     * Otherwise, the doable range query operands are resolved as bitmaps of record keys.
     */
    MAX_RANGE_OPERANDS_WITH_MULTIPLE_VALUES( "ixdaro.datastore.query.maxRangeOperands" ),

    /**
     * Property used to know the default size of the batches of records anyone should manipulate.
     */
    CURSOR_BATCH_SIZE( "atoti.server.records.cursor.batchSize" ),

    /**
     * The maximum number of query retries used by the Azure cloud source on retryable error.
     */
    AZURE_CLOUD_SOURCE_MAX_RETRIES( "ixdaro.cloud.azure.maxRetriesOnError" ),

    /**
     * The delay in seconds between each query retry used by the Azure cloud source on retryable error.
     */
    AZURE_CLOUD_SOURCE_RETRY_DELAY( "ixdaro.cloud.azure.retryDelay" ),

    /**
     * Property to set the encoding of internationalization.properties files.
     */
    INTERNATIONALIZATION_ENCODING( "ixdaro.i18nconfig.file.encoding" ),

    /**
     * Property to enable parsing report.
     *
     * @deprecated since 6.1.1
     */
    @Deprecated(since = "6.1.1", forRemoval = true)
    PARSING_REPORT_ENABLED("ixdaro.msg.reporting.enabled"),

    /**
     * Property to activate strong primitive parsing on datastore json sources. The
     * very same property is also defined at
     * {@code com.ixdaro.activepivot.core.impl.io.load.parser.field.impl.NumericFieldParser#STRONG_PRIMITIVE_PARSING}
     * given the duplication of datastore and activepivot-core modules.
     * <p>
     * Strong primitive parsing allows very long or very big values (ie numbers bigger than long
     * tolerance) to be consumed according to {@link java.lang.Long} or
     * {@link java.math.BigDecimal}.
     */
    JSON_STRONG_PRIMITIVE_PARSING( "ixdaro.json.strongPrimitiveParsing" ),

    /**
     * Property to enable direct query usage on unsupported database version. Can be use in particular when a more
     * recent version of database is available and no new release has been made for AtoTi Direct Query yet.<br />
     * This feature is not suppported and may cause unexpected behaviour.
     */
    DIRECT_QUERY_ENABLE_UNSUPPORTED_DATABASE_VERSION( "ixdaro.directquery.enableUnsupportedDatabaseVersion" ),

    /**
     * System property used to limit MDX queries result payload size (on the number of cells). Possible values: 0, n,
     * -1.
     * <ul>
     *   <li>0 (default) disables the limit.</li>
     *   <li>{@code n>0} returns the first {@code n}
     * cells in the result set and ignores the rest.</li>
     *   <li>{@code -1} forces the resolution of the cellset but then
     * returns no cell, to avoid a huge payload.
     * </ul>
     */
    NEGATIVE_CELLSET_LIMIT_PROPERTY( "ixdaro.mdx.negativecellset.limit" ),

    /**
     * Renewal frequency for the active collector fence, read under
     * "ixdaro.activecollector.renew.frequency".
     */
    FENCE_RENEWING_FREQUENCY_PROPERTY( "ixdaro.activecollector.renew.frequency" ),

    /**
     * Property to configure the maximal in memory size of data exchange with data/query node using the Web Client.
     */
    MAX_SIZE_WEBCLIENT_CODEC( "ixdaro.webclient.codec.maxInMemorySize" ),

    /**
     * Property to configure the expiration of {@link IContextValue} key-value entries (default value: 86400s, _i.e._ 24h).
     */
    CONTEXT_VALUE_MANAGER_VALUE_LIFETIME_PROPERTY( "ixdaro.contextvaluemanager.session.lifetime" ),

    /**
     * Prefix used by the content service name generator, read under
     * "ixdaro.contentService.nameGenerator.prefix".
     */
    CONTENT_SERVICE_NAME_GENERATOR_PREFIX( "ixdaro.contentService.nameGenerator.prefix" ),

    /**
     * Reconnection delay for the content service web socket, read under
     * "ixdaro.contentService.webSocket.reconnectionDelay".
     */
    CONTENT_SERVICE_WEB_SOCKET_RECONNECTION_DELAY("ixdaro.contentService.webSocket.reconnectionDelay"),

    /**
     * Size setting for the content service name generator. It shares the "nameGenerator" key
     * prefix with the prefix property above, so the two keys must stay distinct.
     */
    CONTENT_SERVICE_NAME_GENERATOR_SIZE( "ixdaro.contentService.nameGenerator.size" ),

    /**
     * Property configuring how to react when no message can be received from a data node during an MDX query execution.<br>
     * <p>
     * If the property is not set, this value defaults to false.
     */
    THROW_ON_MISSING_DATA_NODE_RESPONSE( "ixdaro.distribution.query.throwOnMissingResponse" ),

    /**
     * Property to disable dimension name in every location generated by the AtoTi server.
     * This changes the location lookup, impacting automatisms like filter suggestion on MDX filters.
     */
    CONDENSED_LOCATION_PRINT("atoti.server.cube.condensedLocationPrint"),
    /**
     * This semicolon ends the constant list on its own line, so a new constant can be added above
     * it without editing the previous entry's separator.
     */
    ;

    /**
     * Constructor.
     *
     * @param valueIn Custom value.
     */
    IxdaRoProperty(final String valueIn) {
        // The key is stored exactly as given. Nothing here checks it for null, blank text or
        // duplicates, so two constants with the same string would read and write the same value.
        this.key = valueIn;
    }

    /**
     * This accessor is the only way the registry learns a property's key. Constants in this enum
     * and any other IIxdaRoProperty implementation resolve the same key identically.
     */
    @Override
    public String getKey() {
        return this.key;
    }

    /**
     * Fixed for each constant at class initialisation and never reassigned.
     */
    private final String key;
}
