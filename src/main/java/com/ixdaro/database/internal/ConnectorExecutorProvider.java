/*
 * Holds one process-wide fork-join pool and one cached thread pool for external database query
 * work. It registers itself with the CRaC global context so the JVM calls it around checkpoint and
 * restore. submitTask sends tasks to the fork-join pool; the cached executor is reached only
 * through its Lombok getter. Before a checkpoint it waits briefly for the fork-join pool to go
 * idle, and after a restore it resizes that pool to the current processor count.
 */
package com.ixdaro.database.internal;

import com.ixdaro.tech.chunks.internal.pool.impl.PoolFactoryPlugin;
import com.ixdaro.tech.concurrency.internal.ConcurrencyUtils;
import com.ixdaro.tech.concurrency.internal.util.NamedThreadFactory;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import lombok.Getter;

import org.crac.Context;
import org.crac.Core;
import org.crac.Resource;

/**
 * A singleton thread pool for external db queries.
 * The pool size is dynamically adjusted when restoring from checkpoint.
 */
@Getter
public class ConnectorExecutorProvider implements Resource {
    private static final Logger LOGGER = TechLoggerConstants.THREADS_LOGGER;

    /**
     * Built eagerly at class initialization, so the first use of the class creates both pools and
     * registers the checkpoint hooks.
     */
    public static final ConnectorExecutorProvider INSTANCE = new ConnectorExecutorProvider();

    private static final String DIRECT_QUERY_QUALIFIER = "directquery";
    private static final String FJP_SUFFIX = "-fjp";
    private static final String EXECUTOR_SUFFIX = "-sql";

    private final ForkJoinPool threadPool;
    private final ExecutorService executorService;

    private ConnectorExecutorProvider() {
        String threadPoolName = "ixdaro-" + DIRECT_QUERY_QUALIFIER + FJP_SUFFIX;
        // The fork-join pool is named "ixdaro-directquery-fjp"; the executor below passes
        // "directquery-sql" to its thread factory.
        threadPool = PoolFactoryPlugin.getFactory("MONITORED_POOL").create(threadPoolName);

        String executorName = DIRECT_QUERY_QUALIFIER + EXECUTOR_SUFFIX;
        executorService = Executors.newCachedThreadPool(new NamedThreadFactory(executorName));

        Core.getGlobalContext().register(this);
    }

    public void submitTask(ForkJoinTask<?> task) {
        ConcurrencyUtils.submitInPool(threadPool, task);
    }

    /**
     * Called before the JVM is checkpointed.
     *
     * @param context the context on which the resource is registered
     */
    @Override
    public void beforeCheckpoint(final Context<? extends Resource> context) {
        // Wait up to 1 second for all pending tasks to complete before taking snapshot
        if (!threadPool.awaitQuiescence(1, TimeUnit.SECONDS)) {
            // A timeout is only logged and does not block the checkpoint, so tasks may still be
            // running when the snapshot is taken.
            LOGGER.warning(() -> "[CRaC] There is still some JDBC query work before checkpointing");
        }
    }

    /**
     * Called after the JVM is restored
     *
     * @param context the context on which the resource is registered
     */
    @Override
    public void afterRestore(final Context<? extends Resource> context) {
        final int currentParallelism = threadPool.getParallelism();
        final int newParallelism = IPlatform.CURRENT_PLATFORM.getProcessorCount();
        // The core count can differ after restore. For example, with parallelism 8 at checkpoint
        // and 4 processors at restore, the pool is set to 4; when the counts are equal, the call
        // is skipped.
        if (newParallelism != currentParallelism) {
            try {
                threadPool.setParallelism(newParallelism);
                LOGGER.info(() -> String.format("[CRaC] Adjusted JDBC thread pool parallelism from %d to %d", currentParallelism, newParallelism));
            } catch (UnsupportedOperationException | SecurityException e) {
                LOGGER.warning(() -> String.format("[CRaC] Pool does not support dynamic parallelism adjustment, using previous value %d instead of new value %d", currentParallelism, newParallelism));
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, String.format("[CRaC] Unexpected error while adjusting thread pool parallelism from %d to %d", currentParallelism,  newParallelism), e);
            }
        }
    }
}
