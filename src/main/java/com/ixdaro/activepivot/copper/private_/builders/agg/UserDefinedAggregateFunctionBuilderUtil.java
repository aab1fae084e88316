package com.ixdaro.activepivot.copper.private_.builders.agg;

import com.ixdaro.tech.chunks.api.arrays.IArrayReader;
import com.ixdaro.tech.core.api.function.SerializableFunction;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers of the builders of user-defined aggregate functions.
 */
public final class UserDefinedAggregateFunctionBuilderUtil {

  /** Numbers the functions registered without a plugin key. */
  private static final AtomicInteger GENERATED_KEYS = new AtomicInteger();

  private UserDefinedAggregateFunctionBuilderUtil() {}

  /**
   * @param bufferIdx the index of a buffer
   * @return the terminate function returning the value of that buffer
   */
  public static SerializableFunction<IArrayReader, Object> createTerminateFunctionFromBuffer(
      final int bufferIdx) {
    // The index is not checked here; an index outside the buffers fails only when the function
    // runs.
    return buffers -> buffers.read(bufferIdx);
  }

  /**
   * @param pluginKey the key given by the user, or null
   * @return the given key, or a new key unique in this JVM when none was given
   */
  public static String pluginKeyOrGenerated(final String pluginKey) {
    // The atomic counter keeps keys distinct across threads; the first generated key is UDAF_1.
    // The counter is never reset.
    return pluginKey != null ? pluginKey : "UDAF_" + GENERATED_KEYS.incrementAndGet();
  }
}
