package com.ixdaro.tech.observability.internal.health;

import com.ixdaro.tech.core.internal.memory.PlatformOperations;
import com.ixdaro.tech.observability.api.health.ComputationIntensity;
import com.ixdaro.tech.observability.api.health.IHealthCheck;
import com.ixdaro.tech.observability.api.health.IHealthEvent;
import com.ixdaro.tech.observability.api.health.JvmMemoryReport;

import java.util.Set;

import java.util.logging.Level;

/**
 * Health check that produces a {@link JvmMemoryReport} about the JVM memory management.
 * This check is lightweight and can be run periodically or on-demand.
 *
 */
public final class JvmHealthCheck implements IHealthCheck {

  /**
   * Tags associated with JVM memory events for categorization and filtering.
   */
  public static final Set<String> TAGS = Set.of("jvm", "memory");

  /**
   * The default severity level for JVM memory event.
   */
  public static final Level CHECK_LEVEL = Level.INFO;

  /**
   * Returns the computation intensity of this check.
   * 
   * <p>Light intensity indicates this check has minimal performance impact.</p>
   * 
   * @return {@link ComputationIntensity#LIGHT}
   */
  @Override
  public ComputationIntensity getIntensity() {
    return ComputationIntensity.LIGHT;
  }

  /**
   * Returns the severity level for JVM memory events.
   * 
   * @return {@link Level#INFO}
   */
  @Override
  public Level getLevel() {
    return CHECK_LEVEL;
  }

  /**
   * Returns the tags for JVM memory events.
   * 
   * <p>These tags enable filtering and categorization of events, allowing
   * handlers to selectively process memory-related events.</p>
   * 
   * @return an unmodifiable set containing {@code "jvm"} and {@code "memory"} tags
   */
  @Override
  public Set<String> getTags() {
    return TAGS;
  }

  /**
   * Creates a new {@link JvmMemoryReport} with a snapshot of current JVM memory usage.
   * 
   * @return a new JVM memory report containing current statistics
   */
  @Override
  public IHealthEvent createEvent() {
    return new JvmMemoryReport();
  }

  /**
   * Retrieves the configured maximum size of the direct memory, using Atoti's platform operations.
   *
   * @return the configured maximum size of direct memory in bytes
   */
  public static long getDirectMemorySize() {
    // The value comes from the platform operations rather than a JVM flag lookup; its unit is
    // bytes.
    return PlatformOperations.getMaxDirectMemory();
  }
}
