package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.chunks.internal.pool.IMixedWorkloadPool;
import com.ixdaro.tech.chunks.internal.pool.IPoolFactory;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.impl.NamedWorkerThreadFactory;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.internal.pool.PlacementPolicies;

import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

import org.crac.Context;
import org.crac.Core;
import org.crac.Resource;

/**
 * Holder of our ForkJoinPools
 * <p>
 * These pools are divided into different categories:
 * <ul>
 *   <li>
 *     a common pool. See {@link #commonPool()}, Its size is <code>{@link #PARALLELISM} * {@link #POOLS}.length</code>.
 *   </li>
 *   <li>
 *     groups of mixed workload pools, meaning pools in charge of both query and transaction work.
 *     There are {@link #POOLS}.length groups of such pools where the number of threads
 *     in each mixed workload pool is {@link #PARALLELISM}.
 *     See {@link #getMixedWorkloadPool(int)}.
 *   </li>
 * </ul>
 *
 */
public final class AtotiPools {

  private AtotiPools() {

  }

  /**
   * Both loggers receive the startup messages through LoggerSwitcher.
   */
  private static final Logger LOGGER = TechLoggerConstants.THREADS_LOGGER;

  private static final Logger OLD_LOGGER = Logger.getLogger(AtotiPools.class.getName());

  /**
   * The number of NUMA nodes of the current machine.
   */
  private static final int NUMA_NODE_COUNT;

  /**
   * Number of threads used in {@link #POOLS} and {@link #COMMON_POOL}.
   */
  private static int PARALLELISM;

  /**
   * The common pool used by methods like {@link ForkJoinTask#invoke()} when they are not submitted to
   * another thread pool.
   */
  private static volatile ForkJoinPool COMMON_POOL;

  /**
   * Thread pools to process query tasks and transaction tasks.
   */
  private static final MixedWorkloadPool[] POOLS;

  /**
   * A scheduled executor service returning 1 thread by default.
   *
   * Its size can be configured through the system property
   * {@value IxdaRoProperty#SCHEDULER_SERVICE_SIZE_PROPERTY}
   */
  private static volatile ScheduledExecutorService SCHEDULER_SERVICE;

  /**
   * Indicates the number of threads to be used by the scheduler service
   */
  private static final int SCHEDULER_SERVICE_SIZE;

  private static final Resource CRAC_HANDLER;

  public static final int POOL_QUIESCENCE_MAX_DURATION = 1;

  static {
    try {
      NUMA_NODE_COUNT = IPlatform.CURRENT_PLATFORM.getNUMANodeCount();
      // One group under a free policy, one per NUMA node under a placed policy. This length must
      // be set before initializeParallelism, which divides by it.
      POOLS = new MixedWorkloadPool[switch (PlacementPolicies.SELECTED_POLICY) {
        case FREE -> 1;
        case PLACED -> NUMA_NODE_COUNT;
      }];
      // The default thread count is divided among the pools. For example, 16 processors over 2
      // nodes gives 8 threads per pool.
      initializeParallelism();
      final String schedulerSizeProperty =
          PropertyRegistry.getString(IxdaRoProperty.SCHEDULER_SERVICE_SIZE_PROPERTY);
      SCHEDULER_SERVICE_SIZE =
          schedulerSizeProperty == null ? 1 : Integer.parseInt(schedulerSizeProperty);
      LoggerSwitcher.info(
          OLD_LOGGER,
          LOGGER,
          () ->
              "Will use "
                  + SCHEDULER_SERVICE_SIZE
                  + " threads for the scheduler service.\n"
                  + "This parameter can be tuned using the -Dactiveviam.pool.scheduler.size option.");
    } catch (final Throwable e) {
      // The trace is printed before rethrowing, because a failure in a static initializer
      // otherwise surfaces later as a bare NoClassDefFoundError.
      e.printStackTrace();
      throw e;
    }

    CRAC_HANDLER = new Resource() {
      @Override
      public void beforeCheckpoint(Context<? extends Resource> context) {
        // The wait is up to one second per pool, not one second in total, so with 2 groups it can
        // take up to 4 seconds.
        if (!awaitMixedWorkloadPoolsQuiescence(POOL_QUIESCENCE_MAX_DURATION, TimeUnit.SECONDS)) {
          LOGGER.warning(
              () -> "[CRaC] There is still some query and/or transaction work before checkpointing");
        }
      }

      @Override
      public void afterRestore(Context<? extends Resource> context) {
        // A placed policy indexes pools by node id, so the node count must be the same as it was
        // at checkpoint.
        if (PlacementPolicies.SELECTED_POLICY == PlacementPolicies.PLACED
            && IPlatform.CURRENT_PLATFORM.getNUMANodeCount() != NUMA_NODE_COUNT) {
          throw new IxdaRoRuntimeException(
              String.format(
                  "You cannot have a placed policy (where each thread is bound to a NUMA node) "
                      + "and restore the application on a machine with a different number of NUMA nodes. "
                      + "Number of nodes before checkpoint: %d, number of nodes after restore: %d.",
                  NUMA_NODE_COUNT, IPlatform.CURRENT_PLATFORM.getNUMANodeCount()));
        }

        final int previousParallelism = PARALLELISM;
        // The processor count may differ after a restore, so the parallelism is recomputed and
        // applied to pools that already exist.
        initializeParallelism();
        if (PARALLELISM != previousParallelism) {
          try {
            resetParallelism();
            LOGGER.info(
                () ->
                    String.format(
                        "[CRaC] Adjusted query and transaction pools parallelism from %d to %d",
                        previousParallelism, PARALLELISM));
          } catch (final UnsupportedOperationException | SecurityException unsupported) {
            LOGGER.warning(
                () ->
                    String.format(
                        "[CRaC] Pool does not support dynamic parallelism adjustment, using previous value %d instead of new value %d",
                        previousParallelism, PARALLELISM));
          } catch (final Exception e) {
            LOGGER.log(
                Level.WARNING,
                String.format(
                    "[CRaC] Unexpected error while adjusting thread pool parallelism from %d to %d",
                    previousParallelism, PARALLELISM),
                e);
          }
        }
      }
    };

    // Registration happens last, so the handler only sees fully initialized static state.
    Core.getGlobalContext().register(CRAC_HANDLER);
  }

  /**
   * Get the parallelism level for each mixed workload pool.
   *
   * This parallelism is inferred from the system property
   * {@value IxdaRoProperty#POOL_SIZE_PROPERTY}.
   */
  private static void initializeParallelism() {
    final String threadCountProperty = PropertyRegistry.getString(IxdaRoProperty.POOL_SIZE_PROPERTY);
    final int threadCount = threadCountProperty == null
        ? IPlatform.CURRENT_PLATFORM.getProcessorCount() :
        Integer.parseInt(threadCountProperty);
    final int poolCount = POOLS.length;
    // Integer division discards any remainder. For example, 10 threads over 4 pools gives 2 per
    // pool, and the remainder is only logged as a warning.
    final int poolSize = threadCount / poolCount;
    if (threadCount % poolCount != 0) {
      LoggerSwitcher.warning(
          OLD_LOGGER,
          LOGGER,
          () -> MessageUtil.formMessage(
              "The number of threads to use per pools ({0}, {1})) " +
                  "is not divisible by the number of NUMA nodes ({2})." +
                  "The parallelization may not work as well as expected",
              threadCount, threadCountProperty == null ? "auto-config" : "user-config", poolCount
          )
      );
    }
    // At least 2 threads per pool, even when the thread count is lower than the pool count.
    PARALLELISM = Math.max(2, poolSize);
    printPoolConfiguration(NUMA_NODE_COUNT, threadCount, poolCount);
  }

  /**
   * Prints a description of the choice we've made concerning the configuration of the pools to the
   * output console.
   *
   * @param numaNodeCount the number of numa nodes
   * @param threadCount the number of threads in all pools
   * @param poolCount the number of pools
   */
  private static void printPoolConfiguration(final int numaNodeCount, final int threadCount,
      final int poolCount) {
    LoggerSwitcher.info(
        OLD_LOGGER,
        LOGGER,
        () -> "There are "
            + numaNodeCount
            + " NUMA nodes. The chosen NUMA policy is: "
            + (PlacementPolicies.SELECTED_POLICY == PlacementPolicies.PLACED ? "placed" : "free")
            + ". "
            + "The chosen total number of threads for queries and transactions is: "
            + threadCount
            + ".\nWill use "
            + poolCount
            + " ForkJoinPools for queries and "
            + poolCount
            + " ForkJoinPools for transactions, "
            + "with "
            + PARALLELISM
            + " threads per pool. A common pool is also created with "
            + getMixedWorkloadPoolThreadCount()
            + " threads.\n"
            + "Those parameters can be tuned using the properties "
            + IxdaRoProperty.NUMA_POLICY_PROPERTY
            + " and "
            + IxdaRoProperty.POOL_SIZE_PROPERTY);
  }

  /**
   * The number of mixed workload pool groups available
   *
   * @return the number of mixed workload pools
   */
  public static int getPoolCount() {
    return POOLS.length;
  }

  /**
   * Gets the thread count of a mixed workload pool group.
   *
   * @return the thread count of a mixed workload pool
   */
  private static int getMixedWorkloadPoolThreadCount() {
    // Total threads across all groups. For example, 2 pools of 8 threads gives 16, which is also
    // the common pool size.
    return POOLS.length * PARALLELISM;
  }

  /**
   * Gets the pool for a given id.
   *
   * @param poolId the thread id corresponding to the index in {@link AtotiPools#POOLS}
   * @return the pool
   */
  public static IMixedWorkloadPool getMixedWorkloadPool(final int poolId) {
    // This first read happens without the lock. Array elements are not volatile, so the locked
    // re-read is what guarantees a single instance per index.
    MixedWorkloadPool pool = POOLS[poolId];
    if (pool == null) {
      // Lazily create the requested pool, checking again under the lock.
      synchronized (POOLS) {
        pool = POOLS[poolId];
        if (pool == null) {
          // Pools are built on first use, with the PARALLELISM value current at that moment.
          pool = new MixedWorkloadPool(poolId);
          POOLS[poolId] = pool;
        }
      }
    }
    return pool;
  }

  /**
   * The preferred choice to run async tasks during maintenance or queries.
   *
   * @return the common ForkJoinPool used by methods like {@link ForkJoinTask#invoke()}
   */
  public static ForkJoinPool commonPool() {
    if (COMMON_POOL == null) {
      synchronized (AtotiPools.class) {
        if (COMMON_POOL == null) {
          // Sized to the combined thread count of all mixed workload pools.
          COMMON_POOL =
              PoolFactoryPlugin.getFactory(IPoolFactory.MONITORED_POOL_FACTORY_PLUGIN_KEY)
                  .create(getMixedWorkloadPoolThreadCount(),
                      new NamedWorkerThreadFactory("ixdaro-common"));
        }
      }
    }
    return COMMON_POOL;
  }

  /**
   * Returns a {@link ScheduledExecutorService} to be used by any AtotiService that needs to handle
   * scheduled tasks.
   *
   * @return a gracefully shared ScheduledExecutorService
   */
  public static ScheduledExecutorService getSchedulerService() {
    ScheduledExecutorService scheduler;
    // The volatile field is read into a local so the method returns the instance it checked.
    if ((scheduler = SCHEDULER_SERVICE) == null) {
      synchronized (AtotiPools.class) {
        if ((scheduler = SCHEDULER_SERVICE) == null) {
          scheduler = SCHEDULER_SERVICE =
              Executors.newScheduledThreadPool(
                  SCHEDULER_SERVICE_SIZE,
                  new SimpleNamedThreadFactory("ixdaro-scheduler", true)
              );
        }
      }
    }
    return scheduler;
  }

  /**
   * Stops all pools in a graceful fashion.
   *
   * @see #reset(long, TimeUnit)
   */
  public static void stop() {
    reset(1, TimeUnit.MINUTES);
  }

  /**
   * Resets all pools by stopping them.
   *
   * @return whether the executors shut down as expected
   * @see ConcurrencyUtils#stopExecutors(long, TimeUnit, java.util.concurrent.ExecutorService...)
   */
  public static boolean reset(final long timeout, final TimeUnit unit) {
    // Mixed pools are stopped first, then the common pool, then the scheduler. Each is nulled, so
    // a later call creates a fresh one.
    final boolean success = resetMixedWorkloadPool(timeout, unit);
    synchronized (AtotiPools.class) {
      if (COMMON_POOL != null) {
        // The common pool is force-shut down and its result ignored, so only the mixed pool result
        // is reported.
        PoolUtil.forceShutdownPool(COMMON_POOL, timeout, unit);
        COMMON_POOL = null;
      }
    }

    synchronized (AtotiPools.class) {
      if (SCHEDULER_SERVICE != null) {
        PoolUtil.forceShutdownPool(SCHEDULER_SERVICE, timeout, unit);
        SCHEDULER_SERVICE = null;
      }
    }

    return success;
  }

  /**
   * Resets all mixed workload pools by stopping them.
   *
   * @return whether the executors shut down as expected
   */
  private static boolean resetMixedWorkloadPool(final long timeout, final TimeUnit unit) {
    boolean success = true;
    synchronized (POOLS) {
      final int len = getPoolCount();
      for (int p = 0; p < len; p++) {
        if (POOLS[p] != null) {
          // The &= keeps stopping the remaining pools even after one of them fails.
          success &= POOLS[p].stop(timeout, unit);
          POOLS[p] = null;
        }
      }
    }
    return success;
  }

  /**
   * Waits for all transaction and query ForkJoinPools to be quiescent.
   *
   * @param timeout how long to wait for each fork/join pool before giving up
   * @param unit the unit of the first parameter
   * @return {@code true} if all pools are quiescent ; {@code false} otherwise.
   */
  public static boolean awaitMixedWorkloadPoolsQuiescence(final long timeout, final TimeUnit unit) {
    boolean quiescentPools = true;
    // The lock on POOLS is held for the whole wait, which blocks creation of new pools during that
    // time.
    synchronized (POOLS) {
      for (final MixedWorkloadPool pool : POOLS) {
        if (pool != null) {
          quiescentPools &= pool.getTransactionPool().awaitQuiescence(timeout, unit);
          quiescentPools &= pool.getQueryPool().awaitQuiescence(timeout, unit);
        }
      }
    }
    return quiescentPools;
  }

  /**
   * Adjust the parallelism of all pools deduced from {@link IxdaRoProperty#POOL_SIZE_PROPERTY}.
   * <p>
   * This method re-initializes the parallelism of the common pool as well as all mixed workload
   * pools using the value of {@link #PARALLELISM}.
   */
  private static void resetParallelism() {
    synchronized (POOLS) {
      for (final MixedWorkloadPool pool : POOLS) {
        if (pool != null) {
          pool.getTransactionPool().setParallelism(PARALLELISM);
          pool.getQueryPool().setParallelism(PARALLELISM);
        }
      }
    }

    synchronized (AtotiPools.class) {
      if (COMMON_POOL != null) {
        // The common pool stays at the total of all group threads, matching the size it was
        // created with.
        COMMON_POOL.setParallelism(getMixedWorkloadPoolThreadCount());
      }
    }
  }

  @Getter
  private static class MixedWorkloadPool implements IMixedWorkloadPool {

    private final ForkJoinPool transactionPool;

    private final ForkJoinPool queryPool;

    @Getter
    private final int poolId;

    private MixedWorkloadPool(final int poolId) {
      // Threads are pinned to a node only under a placed policy. Otherwise the sentinel disables
      // binding.
      final int numaId =
          PlacementPolicies.SELECTED_POLICY == PlacementPolicies.PLACED ? poolId : ATasksPerNumaNode.WHATEVER_NUMA_NODE;
      transactionPool = PoolFactoryPlugin.getFactory(IPoolFactory.MONITORED_POOL_FACTORY_PLUGIN_KEY)
          .create(PARALLELISM, new AtotiWorkerThreadFactory("ixdaro", "transaction", numaId));
      queryPool = PoolFactoryPlugin.getFactory(IPoolFactory.MONITORED_POOL_FACTORY_PLUGIN_KEY)
          .create(PARALLELISM, new AtotiWorkerThreadFactory("ixdaro", "query", numaId));
      this.poolId = poolId;
    }

    @Override
    public boolean stop(final long timeout, final TimeUnit unit) {
      // Both pools are stopped together, and the result reports whether both shut down as
      // expected.
      return ConcurrencyUtils.stopExecutors(timeout, unit, queryPool, transactionPool);
    }
  }
}
