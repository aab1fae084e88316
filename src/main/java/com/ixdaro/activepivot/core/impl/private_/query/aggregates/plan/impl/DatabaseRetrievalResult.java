package com.ixdaro.activepivot.core.impl.private_.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.SubPointIntegerArrayDictionaryIndex;
import com.ixdaro.activepivot.core.impl.private_.query.aggregates.impl.SubPointIntegerArrayDictionaryIndexFromList;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.avinternal.procedure.IDatabaseRetrievalResult;
import com.ixdaro.activepivot.core.intf.internal.query.aggregates.ISubPointIntegerArrayIndex;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.lock.NonReentrantLock;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;
import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.dictionaries.internal.IFixedLengthIntegerArrayDictionary;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Generated;

import org.crac.Context;
import org.crac.Core;
import org.crac.Resource;

/**
 * Implementation of the {@link IDatabaseRetrievalResult}.
 */
public class DatabaseRetrievalResult extends ADatabaseRetrievalResult {

  private static final Logger LOGGER = TechLoggerConstants.THREADS_LOGGER;

  /** The common pool used to build the index of the compiled queries. */
  private static final ExecutorService INDEX_BUILD_POOL =
      Executors.newFixedThreadPool(computeIndexBuildPoolParallelism());

  /**
   * Resource handler that adjust the parallelism of the index build pool as needed during CRaC
   * events.
   */
  private static final Resource CRAC_HANDLER =
      new Resource() {

        @Override
        public void beforeCheckpoint(final Context<? extends Resource> context) {
          // Wait at most one second for the pool to become quiescent.
          if (!ConcurrencyUtils.awaitQuiescence(
              (ThreadPoolExecutor) INDEX_BUILD_POOL, 1, TimeUnit.SECONDS)) {
            LOGGER.warning(
                () ->
                    "[CRaC] There is still some database retrieval result work before checkpointing");
          }
        }

        @Override
        public void afterRestore(final Context<? extends Resource> context) {
          final ThreadPoolExecutor threadPool = (ThreadPoolExecutor) INDEX_BUILD_POOL;
          final int currentParallelism = threadPool.getMaximumPoolSize();
          final int newParallelism = computeIndexBuildPoolParallelism();
          if (newParallelism == currentParallelism) {
            // Nothing to do if the parallelism has not changed.
            return;
          }
          try {
            if (newParallelism > currentParallelism) {
              // Grow the max size first so that the core size never exceeds it.
              threadPool.setMaximumPoolSize(newParallelism);
              threadPool.setCorePoolSize(newParallelism);
            } else {
              // Shrink the core size first so that it never exceeds the max size.
              threadPool.setCorePoolSize(newParallelism);
              threadPool.setMaximumPoolSize(newParallelism);
            }
            LOGGER.info(
                () ->
                    String.format(
                        "[CRaC] Adjusted database retrieval result thread pool parallelism"
                            + " from %d to %d",
                        currentParallelism, newParallelism));
          } catch (UnsupportedOperationException | SecurityException ignored) {
            LOGGER.warning(
                () ->
                    String.format(
                        "[CRaC] Pool does not support dynamic parallelism adjustment, using"
                            + " previous value %d instead of new value %d",
                        currentParallelism, newParallelism));
          } catch (Exception e) {
            LOGGER.log(
                Level.WARNING,
                String.format(
                    "[CRaC] Unexpected error while adjusting thread pool parallelism"
                        + " from %d to %d",
                    currentParallelism, newParallelism),
                e);
          }
        }
      };

  private static int computeIndexBuildPoolParallelism() {
    return PropertyRegistry.getInteger(
        IxdaRoProperty.COPPER_JOIN_INDEX_PARALLELISM,
        Math.clamp(IPlatform.CURRENT_PLATFORM.getProcessorCount() / 2, 2, 8));
  }

  static {
    Core.getGlobalContext().register(CRAC_HANDLER);
  }

  /** Store the lock to avoid building the same index in the same time */
  private final Map<List<String>, Lock> lockMap = new ConcurrentHashMap<>();

  /** The storage of all the aggregated data. */
  private final IPointAggregateStore store;

  /** Cache containing index built for a set of point fields */
  private final Map<List<Integer>, ISubPointIntegerArrayIndex> pointDicCache;

  /**
   * Constructor.
   *
   * @param result the {@link DatabaseRetrieval.DatabaseAggregator}
   */
  public DatabaseRetrievalResult(
      final DatabaseRetrieval.DatabaseAggregator result,
      final IPointAggregateStore store,
      final Map<List<Integer>, ISubPointIntegerArrayIndex> pointDicCache) {
    super(result);
    this.store = store;
    this.pointDicCache = pointDicCache;
  }

  @Override
  public boolean isEmpty() {
    assert this.store.getPoints().size() > 0;
    return false;
  }

  /**
   * Returns the indexes of the given fields in the list of fields and their dictionaries.
   *
   * @param fields the fields
   * @return a pair containing the indexes in its left and the dictionaries in its right
   */
  @SuppressWarnings("unchecked")
  private IPair<int[], IDictionary<Object>[]> getFieldsIndexesAndDictionaries(
      final String[] fields) {
    final int numFields = fields.length;
    final int[] fieldIndexes = new int[numFields];
    final IDictionary<Object>[] fieldDictionaries = new IDictionary[numFields];
    for (int i = 0; i < numFields; ++i) {
      final String fieldName = fields[i];
      fieldIndexes[i] = this.result.getFields().indexOf(fieldName);
      assert fieldIndexes[i] >= 0;
      fieldDictionaries[i] = this.getFieldDictionary(fieldName);
    }
    return new Pair<>(fieldIndexes, fieldDictionaries);
  }

  @Override
  public IDatabaseRetrievalResult.ICompiledQuery compileQuery(
      final String[] parameterFields, final String[] returnedFields) {
    final IPair<int[], IDictionary<Object>[]> parameterPair =
        this.getFieldsIndexesAndDictionaries(parameterFields);
    final IPair<int[], IDictionary<Object>[]> resultPair =
        this.getFieldsIndexesAndDictionaries(returnedFields);
    final List<String> fieldsList = Arrays.asList(parameterFields);

    final Lock lock = lockMap.computeIfAbsent(fieldsList, pf -> new NonReentrantLock());

    final List<Integer> paramList =
        Arrays.stream(parameterPair.getLeft()).boxed().collect(Collectors.toList());

    final int maxIndexBuildSize =
        PropertyRegistry.getInteger(IxdaRoProperty.EXTERNAL_RETRIEVAL_MAX_SIZE_PROPERTY, 65536);
    assert maxIndexBuildSize > 0 : "Invalid provided value for index building size";

    lock.lock();
    try {
      if (!pointDicCache.containsKey(paramList)) {
        pointDicCache.put(
            paramList,
            DatabaseRetrievalResult.buildIndexWithOptim(
                this, parameterPair.getLeft(), maxIndexBuildSize));
      }
    } finally {
      lock.unlock();
    }

    return new CompiledDatastoreRetrievalResultQuery(
        this,
        this.store,
        parameterPair.getLeft(),
        parameterPair.getRight(),
        resultPair.getLeft(),
        resultPair.getRight(),
        pointDicCache);
  }

  @Override
  public boolean removeMeasure(final IMeasureMember measure, final int partition) {
    final boolean clearResult = this.result.clearMeasure(measure, partition);
    final boolean clearStore = this.store.getAggregates().clearMeasure(measure.getName());
    assert clearResult == clearStore;
    return clearResult;
  }

  @Override
  public int getColumnCount() {
    return this.store.getAggregates().getColumnNames().size();
  }

  @Override
  public int getMeasureId(final String measure) {
    return this.store.getAggregates().getColumnIndex(measure);
  }

  @Override
  public boolean isNull(final int row, final int column) {
    return this.store.getAggregates().isNull(row, column);
  }

  @Override
  public Object read(final int row, final int column) {
    return this.store.getAggregates().read(row, column);
  }

  @Override
  public boolean readBoolean(final int row, final int column) {
    return this.store.getAggregates().readBoolean(row, column);
  }

  @Override
  public int readInt(final int row, final int column) {
    return this.store.getAggregates().readInt(row, column);
  }

  @Override
  public long readLong(final int row, final int column) {
    return this.store.getAggregates().readLong(row, column);
  }

  @Override
  public float readFloat(final int row, final int column) {
    return this.store.getAggregates().readFloat(row, column);
  }

  @Override
  public double readDouble(final int row, final int column) {
    return this.store.getAggregates().readDouble(row, column);
  }

  @Override
  public String toString() {
    final String empty = "EMPTY";
    final IFixedLengthIntegerArrayDictionary points = this.store.getPoints();
    final int size = points.size();
    if (size == 0) {
      return empty;
    }

    final StringBuilder b = new StringBuilder();
    final List<String> fields = this.result.getPointFields();

    for (int p = 0; p < size; p++) {
      for (int f = 0; f < fields.size(); f++) {
        final int c = points.readCoordinate(p, f);
        final String field = fields.get(f);
        final Object v = this.getFieldDictionary(field).read(c);
        b.append(field).append(':').append(v);
        if (f < fields.size() - 1) {
          b.append(", ");
        }
      }
      b.append(System.lineSeparator());
    }
    return b.toString();
  }

  private static ISubPointIntegerArrayIndex buildIndexWithOptim(
      final DatabaseRetrievalResult retrievalResult, final int[] params, final int maxSize) {
    final List<SubPointIntegerArrayDictionaryIndex> indexList = new ArrayList<>();
    final List<Callable<SubPointIntegerArrayDictionaryIndex>> taskList = new ArrayList<>();

    final int retrievalResultSize = retrievalResult.getStore().getPoints().size();
    final ISubPointIntegerArrayIndex result;

    if (retrievalResultSize <= maxSize) {
      result =
          SubPointIntegerArrayDictionaryIndex.buildIndex(retrievalResult.getStore().getPoints(), params);
    } else {
      final int nbTasks = retrievalResultSize / maxSize + 1;

      for (int i = 0; i < nbTasks; ++i) {
        int finalI = i;
        taskList.add(
            () ->
                SubPointIntegerArrayDictionaryIndexFromList.buildSubIndex(
                    retrievalResult.getStore().getPoints(), params, finalI, maxSize));
      }

      List<Future<SubPointIntegerArrayDictionaryIndex>> futures;
      try {
        futures = INDEX_BUILD_POOL.invokeAll(taskList);
      } catch (InterruptedException e) {
        throw new IxdaRoRuntimeException(e);
      }

      futures.forEach(
          f -> {
            try {
              indexList.add(f.get());
            } catch (InterruptedException | ExecutionException e) {
              throw new IxdaRoRuntimeException(e);
            }
          });

      result =
          new SubPointIntegerArrayDictionaryIndexFromList(
              indexList.toArray(new SubPointIntegerArrayDictionaryIndex[0]));
    }

    return result;
  }

  @Override
  @Generated
  public IPointAggregateStore getStore() {
    return store;
  }
}
