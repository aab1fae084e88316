package com.ixdaro.tech.chunks.internal.pool.impl;

import com.ixdaro.tech.numalib.internal.platform.IPlatform;

import java.util.concurrent.ForkJoinPool;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * An {@link java.util.concurrent.ForkJoinWorkerThread} with an additional {@code poolId} and a {@code nodeId}.
 * <p>
 * If a specific NUMA mode has been selected, threads are set to belong to a specific NUMA node.
 *
 */
public class AtotiThread extends NamedThread {

  /**
   * Logger dedicated to our pools
   */
  private static final Logger LOGGER = Logger.getLogger(AtotiThread.class.getName());

  /**
   * The NUMA node the thread is bound to.
   */
  protected int nodeId;

  /**
   * Id of the pool the thread belongs to
   */
  final int poolId;

  /**
   * Constructor
   *
   * @param pool Pool the thread will belong to
   * @param poolId Id of the pool the thread belongs to
   * @param name Name of the thread in the JVM
   * @param nodeId NUMA node ID
   */
  public AtotiThread(final ForkJoinPool pool, final int poolId, final String name, final int nodeId) {
    super(pool, name);
    this.poolId = poolId;
    this.nodeId = nodeId;
  }

  public int getPoolId() {
    return poolId;
  }

  public int getNodeId() {
    return nodeId;
  }

  @Override
  protected void onStart() {
    super.onStart();

    // A negative node id, such as the -1 sentinel, means the thread is not bound to a node.
    if (nodeId >= 0) {
      try {
        IPlatform.CURRENT_PLATFORM.setNumaNode(nodeId);
        if (LOGGER.isLoggable(Level.FINE)) {
          LOGGER.fine("Setting numa node " + nodeId + " for thread " + this.getId());
        }
        // Binding failures are only logged, and the thread keeps running unbound.
        waitForThreadToBePlacedProperly();
      } catch (final Exception e) {
        LOGGER.log(Level.WARNING, e, () -> "Unable to bind this thread on node " + nodeId);
      }
    }
  }

  /**
   * Sleeps so that the thread can rightfully be placed onto the pre-set NUMA node.
   * <p>
   * It is arbitrarily considered as safe to sleep for only a single millisecond.
   */
  private void waitForThreadToBePlacedProperly() {
    try {
      Thread.sleep(1);
    } catch (final InterruptedException e) {
      // The interrupt is only logged and the interrupt flag is not restored.
      LOGGER.info("Unable to wait for thread to be placed properly.");
    }
  }
}
