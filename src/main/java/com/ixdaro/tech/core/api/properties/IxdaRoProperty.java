package com.ixdaro.tech.core.api.properties;

/**
 * List of known {@link IIxdaRoProperty} by IxdaRo's modules.
 *
 * <p>Also make sure to add the {@link Deprecated} annotation when marking a property deprecated.
 */
public enum IxdaRoProperty
		implements IIxdaRoProperty {

	/** Timeout in ms for remote content server import / export. */
	IMPORT_TIMEOUT_PROPERTY("ixdaro.contentServer.remote.import.timeout"),

	/** Maximum size of the stored handler. */
	MAX_IMPACT_SIZE_PROPERTY("ixdaro.handler.stored.maxSize"),
	/** Number of element threshold above which a structure relying on mmap is used by default. */
	MMAP_THRESHOLD_PROPERTY("ixdaro.mmap.threshold"),
	/** enable data allocated by each memory area tracking */
	@Deprecated(since = "6.1.12", forRemoval = true)
	ENABLE_MMAP_TRACKING_PROPERTY("ixdaro.mmap.tracking"),
	/** Disable Chunkset compression */
	DISABLE_CHUNKSET_COMPRESSION_PROPERTY("ixdaro.compression.chunkset.disable"),
	/**
	 * Delay for the garbage collection of the stream configurations that are no longer in use and
	 * reused. Value in milliseconds.
	 */
	GARBAGE_COLLECT_STREAM_CONFIG_DELAY_PROPERTY("ixdaro.stream.configuration.gc.delay"),
	/** The maximum depth allowed in the MDX call stack. */
	MAX_CALL_STACK_DEPTH_PROPERTY("ixdaro.mdx.formula.callStackDepthLimit"),
	/** The legacy name for the epoch dimension. */
	EPOCH_DIMENSION_LEGACY_NAME_PROPERTY("ixdaro.mdx.epoch.dimension.legacyName"),
	/** Boolean indicating whether we should display detailed logging when completing something. */
	LOG_SUPPRESSED_PROPERTY("ixdaro.completer.log.suppressed"),
	/** Health event tags to log. */
	HEALTH_TAGS_PROPERTY("ixdaro.health.log"),
	/** Constant value for the folder name of datas in the Atoti launcher. */
	ROLE_ROOT_PROPERTY("ixdaro.contentservice.root"),
	/** Max percentage of RAM that can be mapped off-heap. */
	NATIVE_MEMORY_CACHE_RATIO_PROPERTY("ixdaro.nativeMemoryCacheRatio"),
	/** Allocation strategy for native chunks. */
	NATIVE_MMAPING_PROPERTY("ixdaro.slab.memory.allocation.strategy"),
	/** Default chunk size (N.B. this property length could be shortened to be a bit friendlier). */
	DEFAULT_CHUNK_SIZE_PROPERTY("ixdaro.defaultChunkSize"),
	/**
	 * Minimal size of a chunk if some adaptative mecanisms intend to reduce the size of chunks.
	 * Only valid for the epoch manager.
	 */
	MINIMAL_CHUNK_SIZE_PROPERTY("ixdaro.minimalChunkSize"),

	/**
	 * The factor of the number of updated chunksets that requires the manager to merge all the
	 * chunks.
	 */
	CHUNK_GARBAGE_COLLECTION_FACTOR_PROPERTY("ixdaro.chunkGarbageCollectionFactor"),
	/**
	 * Ratio used to select the representative of the Integer Array and the Double Array compression
	 * rules. Example: If 0.5 given in param, it will select the value that appear most than 50%.
	 */
	CHUNK_FREQUENCY_COMPRESSION_RATIO_PROPERTY(
			"ixdaro.chunk.compression.frequentValueRatio"),
	/** Boolean indicating whether the compressions are enable. */
	ENABLED_FREQUENCY_COMPRESSIONS_PROPERTY(
			"ixdaro.chunk.compression.enabledFrequentValue"),
	/** The fully-qualified name of the Chunk Allocator to use By Default. */
	CHUNK_ALLOCATOR_KEY_PROPERTY("ixdaro.chunkAllocatorKey"),
	/**
	 * The number of elements in a block when creating {@link
	 * com.quartetfs.fwk.impl.OffHeapByteVector}s.
	 */
	DEFAULT_BLOCK_SIZE_PROPERTY("ixdaro.vectors.defaultBlockSize"),
	/**
	 * The factor of internal updates that triggers a garbage collection for {@link
	 * com.quartetfs.fwk.impl.OffHeapByteVector}s.
	 */
	GARBAGE_COLLECTION_FACTOR_PROPERTY("ixdaro.vectors.garbageCollectionFactor"),
	/** The number of blocks in the pool of {@link com.quartetfs.fwk.impl.OffHeapByteAllocator}s. */
	VECTOR_ALLOCATOR_POOL_SIZE_PROPERTY("ixdaro.vectors.allocator.pool.size"),
	/** The maximum number of files per level and per directory in the swap repository. */
	SWAP_DIRECTORY_MAX_NUM_FILES_PROPERTY("ixdaro.vectors.swap.directory.numberFiles"),
	/** The vector parser's delimiter. */
	VECTOR_PARSER_DELIMITER_PROPERTY("ixdaro.vectorDelimiter"),
	/** Whether or not use full forks */
	PRIMITIVE_FULL_FORK_PROPERTY("ixdaro.queries.continuous.primitive.fullFork"),
	/**
	 * Create or not by default partitions on ranges. If the property {@link PostProcessor#PRM_PARTITION_ON_RANGE_LEVELS} is set
	 * to <code>null</code> or empty, and this property is set, then a the partitioned post processor will partition on all the
	 * levels whose name ends with {@link PartitionControl#RANGE_SUFFIX}.
	 */
	DEFAULT_PARTITIONING_ON_RANGE_LEVELS_PROPERTY(
			"ixdaro.postprocessor.partitionOnRangeLevelsByDefault"),
	/** The name of the property defining which port the gossip routers use for discovery. */
	GOSSIP_PORT_PROPERTY("ixdaro.distribution.gossip.router.port"),
	/** The name of the system property defining whether the Gossip load balancer should be used. */
	GOSSIP_ENABLE_PROPERTY("ixdaro.distribution.gossip.router.enable"),
	/**
	 * The name of the property defining the messenger logical address, used to specify range of hosts
	 * where the messenger is allowed to dial.
	 */
	MESSENGER_LOGICAL_ADDRESS_PROPERTY("ixdaro.logicalAddress"),
	/**
	 * The name of the property defining the messenger protocol path to use. Configured by JGroups.
	 */
	MESSENGER_PROTOCOL_PATH_PROPERTY("ixdaro.protocolPath"),
	/**
	 * The name of the system property defining which address to use to reach this local machine.
	 */
	NETTY_CURRENT_MACHINE_ADDRESS_PROPERTY("ixdaro.distribution.netty.externalAddress"),
	/** The name of the system property defining the Netty port range. */
	NETTY_PORT_RANGE_PROPERTY("ixdaro.distribution.netty.portRange"),
	/** The name of the system property defining the maximum size of Netty messages. */
	NETTY_MAX_SIZE_PROPERTY("ixdaro.distribution.nettyMessageMaxSize"),
	/** The name of the property defining the address Netty should bind the socket to */
	NETTY_BIND_ADDRESS_PROPERTY("ixdaro.distribution.netty.bindAddress"),
	/** The name of the property to define keep alive connection */
	NETTY_KEEP_ALIVE("ixdaro.distribution.netty.keepAlive"),
	/** The name of the system property defining the number of query attempts in MDX streaming. */
	MDX_ATTEMPT_LIMIT_PROPERTY("ixdaro.streaming.MDX.attemptLimit"),
	/** The name of the system property defining the maximum number of concurrent queries. */
	MDX_CONCURRENT_QUERY_LIMIT_PROPERTY("ixdaro.mdx.queryBouncer.limit"),
	/** The name of the system property defining the wait limit of the MDX query bouncer. */
	MDX_CONCURRENT_QUERY_WAIT_LIMIT_PROPERTY("ixdaro.mdx.queryBouncer.waitLimit"),
	/** The name of the system property defining the number of query attempts in aggregates streaming. */
	AGGREGATES_ATTEMPT_LIMIT_PROPERTY("ixdaro.streaming.GET_AGGREGATES.attemptLimit"),
	/**
	 * The name of the system property defining the approximate member cardinality for discover
	 * of the cube dimensions. This suggests the approximate number of members in
	 * a level that can be discovered, in which case depth should be (1) for
	 * each level */
	DISCOVERY_APPROX_CARDINALITY_PROPERTY("ixdaro.xmlaDiscoveryApproxCardinality"),
	/** The name of the system property defining whether we are in the test phase or not. */
	IXDARO_TEST_PROPERTY("ixdaro.testPhase"),
	/**
	 * The name of the system property defining the numa policy for the query thread pool.
	 * The possible values are the names of the ESlabNumaPolicy enum values.
	 */
	NUMA_POLICY_PROPERTY("ixdaro.pool.policy"),
	/** The name of the system property defining the size of the query thread pool. */
	POOL_SIZE_PROPERTY("ixdaro.pool.size"),
	/** The name of the system property defining the size of the scheduler service thread pools. */
	SCHEDULER_SERVICE_SIZE_PROPERTY("ixdaro.pool.scheduler.size"),
	/** The name of the system property defining max size of external retrieval thread pool. */
	EXTERNAL_RETRIEVAL_MAX_SIZE_PROPERTY("ixdaro.external.retrieval.max.size"),
	/** The name of the property defining the default index parallelism. */
	COPPER_JOIN_INDEX_PARALLELISM("ixdaro.copper.join.index.parallelism"),
	/** The name of the system property defining the base property separator. */
	BASE_SEPARATOR_PROPERTY("ixdaro.property.separator"),
	/** Property to create custom agent query type without class-path hassle or system properties */
	COLLECTIBLE_QUERY_TYPE_OPTION_PROPERTY("ixdaro.collectible.query.type"),

	/** Deprecated: Mmap sampling has no impact anymore and can be safely removed */
	@Deprecated(since = "6.1.12", forRemoval = true)
	MAX_STACKTRACE_DEPTH_PROPERTY("ixdaro.mmap.sampling.depth"),
	/** Deprecated: Mmap sampling has no impact anymore and can be safely removed */
	@Deprecated(since = "6.1.12", forRemoval = true)
	START_ON_INIT_PROPERTY("ixdaro.mmap.sampling.start"),
	/** Deprecated: Mmap sampling has no impact anymore and can be safely removed */
	@Deprecated(since = "6.1.12", forRemoval = true)
	SAMPLING_PERCENT_PROPERTY("ixdaro.mmap.sampling.percent"),
	/** Does the Stopwatch framework is disabled */
	STOPWATCH_DISABLE_PROPERTY("stopwatch.disabled"),
	/** Name of the master branch. */
	MASTER_BRANCH_NAME_PROPERTY("ixdaro.branch.master"),
	/**
	 * Property to activate processing monitoring and checking during a query execution - if this
	 * property is absent, those checks are disabled.
	 */
	QUERY_EXECUTION_USAGE_CHECKS("ixdaro.query.execution.checks"),
	/** Property to specify the (offline) license to use in an IxdaRo server. */
	LICENSE_SYSTEM_PROPERTY("atoti.license"),
	/** Property to override the allocated NUMA memory nodes when starting a server. */
	ALLOWED_NODES_PROPERTY("ixdaro.pool.nodes"),
	/** Property to override the allocated processors when starting a server. */
	ALLOWED_PROCESSORS_PROPERTY("ixdaro.pool.procs"),

	/** The type of the point index to use */
	POINT_INDEX_TYPE_PROPERTY("ixdaro.jit.pointIndex.type"),
	/**
	 * Key under which the maximum size of the point index is read; this constant has no Javadoc of
	 * its own.
	 */
	POINT_INDEX_MAXSIZE_PROPERTY("ixdaro.jit.pointIndex.size"),
	/**
	 * Key under which the polling setting for expired queries is read; it is the only key here in
	 * the ixdaro.activepivot.expiredqueries namespace.
	 */
	EXPIRED_QUERIES_POLLING_PROPERTY("ixdaro.activepivot.expiredqueries.polling"),
	/** Allows to override the default behavior of the scheduler servicein the context of a stream. */
	INITIAL_PUBLICATION_MODE_PROPERTY("ixdaro.streaming.initialPublicationMode"),
	/** Remove the log user's information from the log off the product. */
	LOG_USER_PROPERTY("logUser"),
	/** Remove the log thread's information from the log off the product. */
	LOG_THREAD_PROPERTY("logThread"),
	/** Remove the log logger's name information from the log off the product. */
	LOG_LOGGER_NAME_PROPERTY("logLoggerName"),

	/** Property to specify the path where the dump zip files are stored. */
	EXPORT_SERVICE_ROOT_PATH_PROPERTY("ixdaro.exportservice.rootpath"),

	/** Property to specify the path where the exported data (csv for example) is written. */
	DATA_EXPORT_SERVICE_ROOT_PATH_PROPERTY("ixdaro.dataexportservice.rootpath"),

	/** Property to specify the default batch size of the arrow exporter. */
	DATA_EXPORT_ARROW_BATCH_SIZE("ixdaro.dataexport.arrow.batchSize"),
	/** The number of threads launched in the remote during pool. */
	DURING_THREAD_NUMBER_PROPERTY("ixdaro.duringThreadNumber"),
	/** The Maximum number of threads used by the during thread pool. */
	MAX_DURING_THREAD_NUMBER_PROPERTY("ixdaro.maxDuringThreadNumber"),
	/** The number of threads in the remote pool. */
	REMOTE_POOL_SIZE_PROPERTY("ixdaro.distribution.remote.pool.size"),
	/** Message threshold for logs in DistributionLogger */
	THRESHOLD_MESSAGE_SIZE_PROPERTY("ixdaro.distribution.log.size.threshold"),
	/** Discoveries might save messages sent in the cluster in memory. If message limit is reached, it throws an exception. */
	MAX_PENDING_DISCOVERIES_PROPERTY("ixdaro.distribution.maxPendingDiscoveries"),
	/** Using system properties to override Pivot settings */
	HIERARCHY_SEPARATOR_SYSTEM_PROPERTY("activepivot.location.separator.hierarchy"),
	/**
	 * Key for the level separator; along with the hierarchy separator above, it lets system
	 * properties override the default location syntax.
	 */
	LEVEL_SEPARATOR_SYSTEM_PROPERTY("activepivot.location.separator.level"),
	/**
	 * Key for the wildcard symbol used in locations, read from the same activepivot.location
	 * namespace as the two separators above.
	 */
	WILDCARD_SYSTEM_PROPERTY("activepivot.location.wildcard"),
	/**
	 * Key for the separator used in datastore schema paths; unlike its neighbours, it lives under
	 * the ixdaro.datastore namespace rather than activepivot.location.
	 */
	PATH_SEPARATOR_SYSTEM_PROPERTY("ixdaro.datastore.schema.separator"),
	/** Used to override default max queue size used in conflation */
	MAX_TRANSACTIONAL_EVENTS_QUEUE_SIZE_PROPERTY("ixdaro.conflation.maxQueueSize"),
	/** Used to override default max delay (temporal on applying update) */
	MAX_TRANSACTIONAL_EVENTS_DELAY_TIME_PROPERTY("ixdaro.conflation.maxDelayTime"),
	/** Flag to process the conflation events sequentially */
	SEQUENTIAL_PROCESSING_CONFLATION_EVENT_ENGINE("ixdaro.conflation.sequential"),
	/** Flag to enable cubes with no dimension */
	ALLOW_NO_DIMENSIONS_PROPERTY("ixdaro.activepivot.allowNoDimensions"),
	/** Flag to check if measures are correctly serializable */
	ENSURE_SERIALIZABLE_MEASURES("ixdaro.activepivot.ensureSerializableMeasures"),
	/** When it is enabled, the content server only list folder and files to the user that has read access for the parent folder. */
	CONTENT_SERVICE_RESTRICTED_LISTING("ixdaro.contentServer.restrictedListing"),
	/**
	 * --- Repository ---
	 * When enable, repository runs each transactions independently (meaning that it won't see local
	 * updates).
	 */
	ISOLATED_TRANSACTIONS_PROPERTY("ixdaro.repository.cache.isolated_transactions"),
	/**
	 * Polling period of repository daemon threads in milliseconds. Blocking mode by default. Only
	 * change to Polling mode if Blocking mode is too heavy for your server.
	 */
	REPOSITORY_POLL_PERIOD_PROPERTY("ixdaro.repository.poll.period"),
	/**
	 * Maximum polling period of repository daemon threads in milliseconds. Only use with a
	 * strictly-positive polling period strictly lower than that. When this property is specified in
	 * number of milliseconds, the repository daemon threads will use dynamic polling, and increase
	 * their waiting time between polling up to this value.
	 */
	REPOSITORY_MAX_POLL_PERIOD_PROPERTY("ixdaro.repository.poll.period.max"),
	/** Load time threshold for logs in UpdateManager */
	REPOSITORY_LOGGING_THRESHOLD_PROPERTY("ixdaro.repository.poll.log.threshold"),
	/**
	 * When at true, two "waitStableDistribution(..)" will be done between the initial and the final
	 * "queryChunk(..)" cleanup.
	 */
	REPOSITORY_WAIT_STABLE_DISTRIBUTION_PROPERTY("ixdaro.repository.daemon.waitStableDistribution"),
	/** Polling period of ActiveMonitor daemon threads in milliseconds. */
	ACTIVEMONITOR_POLL_PERIOD_PROPERTY("activemonitor.poll.period"),
	/** Polling max period of ActiveMonitor daemon threads in milliseconds. */
	ACTIVEMONITOR_MAX_POLL_PERIOD_PROPERTY("activemonitor.poll.period.max"),
	/** Load time threshold for logs in ActiveMonitor UpdateManager */
	ACTIVEMONITOR_LOGGING_THRESHOLD_PROPERTY("activemonitor.poll.log.threshold"),
	/**
	 * When at true, two "waitStableDistribution(..)" will be done between the initial and the final
	 * data cleanup in ActiveMonitor daemon.
	 */
	ACTIVEMONITOR_WAIT_STABLE_DISTRIBUTION_PROPERTY(
			"activemonitor.daemon.waitStableDistribution"),
	/**
	 * The size of the executor pool for the periodic statistics polling from agents. Changing this
	 * value affects the query frequency to the agents.
	 */
	EXECUTOR_POOL_SIZE_PROPERTY("activemonitor.periodicExecutors.poolSize"),
	/**
	 * Default url to use as local url of the ActiveMonitor agent in the discovery widget. Can be
	 * overridden in the discovery widget.
	 */
	ACTIVEMONITOR_AGENT_URL_PROPERTY("activemonitor.activepivot.url"),
	/**
	 * Special case of ACTIVEMONITOR_AGENT_URL_PROPERTY. When given and matching the agent live
	 * session property, will be used instead of "activemonitor.activepivot.url". "activemonitor.ui.url" can be
	 * overridden in the discovery widget
	 */
	ACTIVEMONITOR_AGENT_LIVE_URL_PROPERTY("activemonitor.ui.url"),
	/** Enable or not the continuous query monitoring feature */
	CONTINUOUS_QUERY_MONITORING_PROPERTY("ixdaro.continuousQueryMonitoring"),
	/** Enable or not the usage of the legacy allocation strategy */
	LEGACY_ALLOCATION_PROPERTY("ixdaro.memory.legacyAllocation"),
	/** Maximum time allowed for catch-up on a copper selection listener in ms */
	CATCH_UP_MAX_TIME_PROPERTY("ixdaro.selection.listener.catchUpMaxTime"),
	/**
	 * Maximum allowed number of expensive index lookups (searching for missing values) on unique
	 * indices
	 */
	MAX_LOOKUPS_ON_UNIQUE_INDEX("ixdaro.datastore.query.maxLookupsOnUnique"),
	/**
	 * Maximum allowed number of expensive index lookups (searching for missing values) on
	 * non-unique indices
	 */
	MAX_LOOKUPS_ON_SECONDARY_INDEX("ixdaro.datastore.query.maxLookupsOnSecondary"),
	/**
	 * Maximum allowed number of range operands with multiple values
	 */
	MAX_RANGE_OPERANDS_WITH_MULTIPLE_VALUES("ixdaro.datastore.query.maxRangeOperands"),
	/**
	 * The max number of retries when a download fail (azure connector)
	 */
	AZURE_CLOUD_SOURCE_MAX_RETRIES("ixdaro.cloud.azure.maxRetriesOnError"),
	/**
	 * The delay in milliseconds between two retries (azure connector)
	 */
	AZURE_CLOUD_SOURCE_RETRY_DELAY("ixdaro.cloud.azure.retryDelay"),
	/** Encoding of {@link IInternationalizationConfig} file */
	INTERNATIONALIZATION_ENCODING("ixdaro.i18nconfig.file.encoding"),
	/** Flag to customise parsers reporting */
	@Deprecated(since = "6.1.1", forRemoval = true)
	PARSING_REPORT_ENABLED("ixdaro.msg.reporting.enabled"),
	/** Configure the maximal about of parsing report per parsing attempt (good value: 100) */
	@Deprecated(since = "6.1.1", forRemoval = true)
	CSV_PARSING_REPORT_MAX_ANOMALIES("ixdaro.msg.csv.reporting.maxAnomalies"),
	/** Flag to configure json parsing on altering row of the feed configuration */
	JSON_STRONG_PRIMITIVE_PARSING("ixdaro.json.strongPrimitiveParsing"),
	/** Flag to ignore database version for the Direct Query modules. */
	DIRECT_QUERY_ENABLE_UNSUPPORTED_DATABASE_VERSION("ixdaro.directquery.enableUnsupportedDatabaseVersion"),
	/** Limit on negative cellset result */
	NEGATIVE_CELLSET_LIMIT_PROPERTY("ixdaro.mdx.negativecellset.limit"),
	/** Defines the frequency the Eviction Tasks prolong the lifetime of the Chunksets by rewriting
	 * a bit to their fence.
	 * The lower the value, the lower the number of skipped frames, at the price of Lambdas being executed more than
	 * necessary. */
	FENCE_RENEWING_FREQUENCY_PROPERTY("ixdaro.activecollector.renew.frequency"),
	/** Max size allocated to process webclient data (before switching to storage in temp file). */
	MAX_SIZE_WEBCLIENT_CODEC("ixdaro.webclient.codec.maxInMemorySize"),
	/** Value time to live after last session usage */
	CONTEXT_VALUE_MANAGER_VALUE_LIFETIME_PROPERTY("ixdaro.contextvaluemanager.session.lifetime"),
	/** Content service name generator prefix */
	CONTENT_SERVICE_NAME_GENERATOR_PREFIX("ixdaro.contentService.nameGenerator.prefix"),
	/** Content service default name generator size */
	@Deprecated
	CONTENT_SERVICE_NAME_GENERATOR_DEFAULT_SIZE("ixdaro.contentService.nameGenerator.defaultSize"),
	/** Content service delay between two attempts to reconnect to the web socket */
	CONTENT_SERVICE_WEB_SOCKET_RECONNECTION_DELAY("ixdaro.contentService.webSocket.reconnectionDelay"),
	/** Content service name generator size */
	CONTENT_SERVICE_NAME_GENERATOR_SIZE("ixdaro.contentService.nameGenerator.size"),
	/**
	 * Use the Larger MDX Set Optimization feature. This corresponds to the feature
	 * flag of the same name {@link FeatureFlag#LARGE_MDX_SET_OPTIMIZATION}. Then, the latter is only
	 * read from system properties.
	 */
	@Deprecated(since = "6.1.13", forRemoval = true)
	LARGE_MDX_SET_OPTIMIZATION("ixdaro.mdx.largeMdxSetOptimization"),
	/** Forces the system to throw an exception when an expected response from a data node is missing */
	THROW_ON_MISSING_DATA_NODE_REPONSE("ixdaro.distribution.query.throwOnMissingResponse"),
	/** Forces the system to throw an exception when a cube is instantiated using measures with different names in data nodes */
	THROW_ON_DIFFERENT_MEASURE_NAMES_IN_DATA_NODES("ixdaro.distribution.cube.throwOnDifferentMeasureNames"),
	/**
	 * This lone semicolon ends the constant list, so a new property can be appended above it
	 * without editing the previous line's trailing comma.
	 */
	;

	/** This property key. */
	private final String key;

	/**
	 * @param value The property key.
	 */
	IxdaRoProperty(final String value) {
		// Each constant keeps its key string as given, with no trimming or validation, so two
		// constants sharing a key would read and write the same underlying value.
		this.key = value;
	}

	/**
	 * The key is the only state of a constant, so lookups made through the registry or a resolver
	 * depend only on this string and on the constant's identity.
	 */
	@Override
	public String getKey() {
		// Returns the exact literal passed to the constructor. Changing a literal renames the
		// property, and any setting already made under the old name stops being read.
		return this.key;
	}
}
