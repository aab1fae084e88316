package com.ixdaro.tech.observability.internal.memory;

/** Names of statistics and attributes used in the memory statistics. */
public class MemoryStatisticConstants {

  /** Name of an attribute holding the number of a NUMA node. */
  public static final String ATTR_NAME_NUMA_NODE = "numaNode";

  /** Name of an attribute holding the name of a field. */
  public static final String ATTR_NAME_FIELD = "field";

  /** Name of an attribute holding the version using the data of a statistic. */
  public static final String ATTR_NAME_USED_BY_VERSION = "usedByVersion";

  /** Root of a memory statistic describing a chunk. */
  public static final String STAT_NAME_CHUNK = "Chunk";

  /** Root of a memory statistic describing a chunk set. */
  public static final String STAT_NAME_CHUNKSET = "ChunkSet";

  /** Name of the attribute containing the identifier of a chunk set or a chunk. */
  public static final String ATTR_NAME_CHUNK_ID = "chunkId";

  /** Name of the attribute containing the memory address of a block of memory. */
  public static final String ATTR_NAME_MEMORY_ADDRESS = "address";

  /** Root of a memory statistic describing a row mapping. */
  public static final String STAT_NAME_ROW_MAPPING = "RowMapping";

  /** Root of a memory statistic describing a mapping. */
  public static final String STAT_NAME_MAPPING = "Mapping";

  /** Root of a memory statistic describing a block of a vector. */
  public static final String STAT_NAME_VECTOR_BLOCK = "VectorBlock";

  /** Name of the statistic describing a chunk of a chunk set. */
  public static final String STAT_NAME_CHUNK_OF_CHUNKSET = "chunkOfChunkSet";

  /** Name of an attribute that describes freed rows. */
  public static final String ATTR_NAME_FREED_ROWS = "freedRows";

  /** Name of the attribute describing the number of references to a block of memory. */
  public static final String ATTR_NAME_BLOCK_REFERENCE_COUNT = "blockReferenceCount";

  /** Name of an attribute describing the off-heap footprint of a vector. */
  public static final String ATTR_NAME_VECTOR_OFFHEAP_PRINT = "vectorOffHeapFootPrint";

  /** Name of an attribute describing the ID of a chunk set. */
  public static final String ATTR_NAME_CHUNKSET_ID = "chunkSetId";

  /** Root of a memory statistic describing a vector. */
  public static final String STAT_NAME_VECTOR = "Vector";

  /** Root of a memory statistic describing a dictionary. */
  public static final String STAT_NAME_DICTIONARY = "Dictionary";

  /** Root of a memory statistic describing the columns of a dictionary. */
  public static final String STAT_NAME_DICTIONARY_COLUMNS = "Columns";

  /** Root of a memory statistic describing a set of hash tables. */
  public static final String STAT_NAME_DICTIONARY_HASHTABLES = "HashTables";

  /** Root of a memory statistic describing a hash table. */
  public static final String STAT_NAME_DICTIONARY_HASHTABLE = "HashTable";

  /** Name of an attribute holding the order of a dictionary. */
  public static final String ATTR_NAME_DICTIONARY_ORDER = "order";

  /** Root of a memory statistic describing the keys of an index dictionary. */
  public static final String STAT_NAME_INDEX_DICTIONARY_OF_KEYS = "Keys";

  /** Root of a memory statistic describing an inner dictionary object. */
  public static final String STAT_NAME_DICTIONARY_INNER = "InnerDictionary";

  /** Name of the attribute containing the identifier of a dictionary. */
  public static final String ATTR_NAME_DICTIONARY_ID = "dictionaryId";

  /** Root of a memory statistic describing an underlying data structure of a dictionary. */
  public static final String STAT_NAME_DICTIONARY_UNDERLYING = "Underlying";

  /** Root of a memory statistic describing a multiversion transition. */
  public static final String STAT_NAME_MULTIVERSION_TRANSITION = "Transition";

  /** Root of a memory statistic describing a single partitioning. */
  public static final String STAT_NAME_PARTITIONING = "Partitioning";

  /** Root of a memory statistic describing a manager. */
  public static final String STAT_NAME_MANAGER = "Manager";

  /** Name of an attribute holding the identifier of a manager. */
  public static final String ATTR_NAME_MANAGER_ID = "managerId";

  /** Name of an attribute holding the type of a manager. */
  public static final String ATTR_NAME_MANAGER_TYPE = "type";

  /** Root of a memory statistic describing a pivot. */
  public static final String STAT_NAME_PIVOT = "Pivot";

  /** Root of a memory statistic describing a multiversion pivot. */
  public static final String STAT_NAME_MULTIVERSION_PIVOT = "MultiVersionPivot";

  /** Name of an attribute holding the identifier of a pivot. */
  public static final String ATTR_NAME_PIVOT_ID = "id";

  /** Root of a memory statistic describing a level in a hierarchy. */
  public static final String STAT_NAME_LEVEL = "Level";

  /** Root of a memory statistic describing the members of a level in a hierarchy. */
  public static final String STAT_NAME_LEVEL_MEMBERS = "Members";

  /** Root of a memory statistic describing the dictionary of the members of a level. */
  public static final String STAT_NAME_LEVEL_DICTIONARY = "Dictionary";

  /** Root of a memory statistic describing a hierarchy. */
  public static final String STAT_NAME_HIERARCHY = "Hierarchy";

  /** Name of an attribute holding the identifier of a hierarchy. */
  public static final String ATTR_NAME_HIERARCHY_ID = "id";

  /** Name of an attribute holding the identifier of a level in a hierarchy. */
  public static final String ATTR_NAME_LEVEL_ID = "id";

  /** Name of an attribute holding the number of members in a level in a hierarchy. */
  public static final String ATTR_NAME_LEVEL_MEMBER_COUNT = "memberCount";

  /** Root of a memory statistic describing a provider. */
  public static final String STAT_NAME_PROVIDER = "Provider";

  /** Root of a memory statistic describing a full provider. */
  public static final String STAT_NAME_FULL_PROVIDER = "FullProvider";

  /** Root of a memory statistic describing a partial provider. */
  public static final String STAT_NAME_PARTIAL_PROVIDER = "PartialProvider";

  /** Name of an attribute describing the type of a provider. */
  public static final String ATTR_NAME_PROVIDER_TYPE = "type";

  /** Name of an attribute describing the ID of a provider. */
  public static final String ATTR_NAME_PROVIDER_ID = "providerId";

  /** Name of an attribute describing the name of a provider. */
  public static final String ATTR_NAME_PROVIDER_NAME = "name";

  /** Root of a memory statistic describing a partition of a provider. */
  public static final String STAT_NAME_PROVIDER_PARTITION = "ProviderPartition";

  /** Name of an attribute describing the ID of a provider partition. */
  public static final String ATTR_NAME_PROVIDER_PARTITION_ID = "partitionId";

  /** Root of a memory statistic describing a point index. */
  public static final String STAT_NAME_POINT_INDEX = "PointIndex";

  /** Root of a memory statistic describing an aggregate store. */
  public static final String STAT_NAME_AGGREGATE_STORE = "AggregateStore";

  /** Root of a memory statistic describing a point mapping. */
  public static final String STAT_NAME_POINT_MAPPING = "PointMapping";

  /** Root of a memory statistic describing a bitmap matcher. */
  public static final String STAT_NAME_BITMAP_MATCHER = "BitmapMatcher";

  /** Root of a memory statistic describing the columns of a point index. */
  public static final String STAT_NAME_POINT_INDEX_COLUMNS = "Columns";

  /** Root of a memory statistic describing the dictionaries of a point index. */
  public static final String STAT_NAME_POINT_INDEX_DICTIONARIES = "Dictionaries";

  /** Root of a memory statistic describing a local dictionary. */
  public static final String STAT_NAME_DICTIONARY_LOCAL = "LocalDictionary";

  /** Root of a memory statistic describing a replication dictionary. */
  public static final String STAT_NAME_DICTIONARY_REPLICATION = "ReplicationDictionary";

  /** Root of a memory statistic describing a datastore. */
  public static final String STAT_NAME_DATASTORE = "Datastore";

  /** Root of a memory statistic describing an external database. */
  public static final String STAT_NAME_EXTERNAL_DATABASE = "External Database";

  /** Root of a memory statistic describing a composite database. */
  public static final String STAT_NAME_COMPOSITE_DATABASE = "Composite Database";

  /** Root of a memory statistic describing an epoch manager. */
  public static final String STAT_NAME_DATASTORE_EPOCH_MANAGER = "Epoch Manager";

  /** Root of a memory statistic describing a multi-version store. */
  public static final String STAT_NAME_MULTIVERSION_STORE = "MultiVersionStore";

  /** Root of a memory statistic describing a set of stores. */
  public static final String STAT_NAME_STORES = "Stores";

  /** Root of a memory statistic describing a store. */
  public static final String STAT_NAME_STORE = "Store";

  /** Root of a memory statistic describing a version column. */
  public static final String STAT_NAME_VERSIONS_COLUMN = "VersionColumn";

  /** Root of a memory statistic describing the dictionary manager of a store. */
  public static final String STAT_NAME_DICTIONARY_MANAGER = "DictionaryManager";

  /** Name of an attribute describing the ActivePivot version. */
  public static final String ATTR_NAME_ACTIVEPIVOT_VERSION = "activePivotVersion";

  /** Name of an attribute describing a store by its name. */
  public static final String ATTR_NAME_STORE_NAME = "storeName";

  /** Name of an attribute describing the ID of a reference. */
  public static final String ATTR_NAME_REFERENCE_ID = "referenceId";

  /** Name of an attribute describing the ID of an index. */
  public static final String ATTR_NAME_INDEX_ID = "indexId";

  /** Root of a memory statistic describing an index. */
  public static final String STAT_NAME_INDEX = "Index";

  /** Root of a memory statistic describing a reference. */
  public static final String STAT_NAME_REFERENCE = "Reference";

  /** Name of an attribute describing the position of a statistic within its parent. */
  public static final String ATTR_NAME_INDEX_WITHIN_PARENT = "indexWithinParent";

  /** Name of an attribute describing whether a component is transient. */
  public static final String ATTR_NAME_TRANSIENT = "transient";

  /** Name of an attribute describing a length. */
  public static final String ATTR_NAME_LENGTH = "length";

  /** Root of a memory statistic describing a record set. */
  public static final String STAT_NAME_RECORD_SET = "RecordSet";

  /** Name of an attribute describing the ID of a record set. */
  public static final String ATTR_NAME_RECORD_SET_ID = "recordSetId";

  /** Name of an attribute describing a storage specification. */
  public static final String ATTR_NAME_STORAGE_SPECIFICATION = "storageSpecification";

  /** Name of an attribute describing a class. */
  public static final String ATTR_NAME_CLASS = "class";

  /** Name of an attribute describing the classes that created a statistic. */
  public static final String ATTR_NAME_CREATOR_CLASS = "creatorClass";

  /** Name of an attribute describing fields. */
  public static final String ATTR_NAME_FIELDS = "fields";

  /** Name of an attribute describing the ID of a partition. */
  public static final String ATTR_NAME_PARTITION_ID = "partitionId";

  /** Name of an attribute describing the name of a reference. */
  public static final String ATTR_NAME_REFERENCE_NAME = "referenceName";

  /** Name of an attribute describing the source store of a reference. */
  public static final String ATTR_NAME_FROM_STORE = "fromStoreName";

  /** Name of an attribute describing the source store partition of a reference. */
  public static final String ATTR_NAME_FROM_STORE_PARTITION_ID = "fromStorePartitionId";

  /** Name of an attribute describing the target store of a reference. */
  public static final String ATTR_NAME_TO_STORE = "toStoreName";

  /** Name of an attribute describing the target store partition of a reference. */
  public static final String ATTR_NAME_TO_STORE_PARTITION_ID = "toStorePartitionId";

  /** Name of an attribute describing rows that were not written. */
  public static final String ATTR_NAME_NOT_WRITTEN_ROWS = "notWrittenRows";

  /** Name of an attribute describing the date of collection of a statistic. */
  public static final String ATTR_NAME_DATE = "date";

  /** Attribute name for an epoch. */
  public static final String ATTR_NAME_EPOCH = "epoch";

  /** Attribute name for a branch. */
  public static final String ATTR_NAME_BRANCH = "branch";

  /** Root of a memory statistic describing a bitmap index. */
  public static final String STAT_NAME_BITMAP_INDEX = "BitmapIndex";

  /** Root of a memory statistic describing owned references. */
  public static final String STAT_NAME_OWNED_REFERENCES = "OwnedReferences";

  /** Root of a memory statistic describing a key index. */
  public static final String STAT_NAME_KEY_INDEX = "KeyIndex";

  /** Root of a memory statistic describing unique indices. */
  public static final String STAT_NAME_UNIQUE_INDICES = "UniqueIndices";

  /** Root of a memory statistic describing the secondary indices of a store. */
  public static final String STAT_NAME_SECONDARY_INDICES = "SecondaryIndices";

  /** Root of a memory statistic describing a store partition. */
  public static final String STAT_NAME_STORE_PARTITION = "StorePartition";

  /** Amount of heap memory used. */
  public static final String STAT_NAME_GLOBAL_USED_HEAP_MEMORY = "UsedHeap";

  /** Maximum amount of heap memory. */
  public static final String STAT_NAME_GLOBAL_MAX_HEAP_MEMORY = "MaxHeap";

  /** Amount of direct memory used. */
  public static final String STAT_NAME_GLOBAL_USED_DIRECT_MEMORY = "UsedDirect";

  /** Maximum amount of direct memory. */
  public static final String STAT_NAME_GLOBAL_MAX_DIRECT_MEMORY = "MaxDirect";

  /**
   * Only constants are held here, and several share a value: "id" for pivot, hierarchy and level
   * IDs, "type" for manager and provider, "partitionId" for provider partition and partition,
   * "Columns" for dictionary and point-index columns, and "Dictionary" for dictionary and level
   * dictionary. Lookups by value therefore cannot tell these apart, and ATTR_NAME_DATE repeats
   * IMemoryStatisticBuilder.ATTR_NAME_DATE, so the two must change together.
   */
  private MemoryStatisticConstants() {
    // Limits the visibility of constructor
  }
}
