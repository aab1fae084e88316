package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;

import java.util.function.Supplier;

/** Internal helper that can be used to test against environment. */
public class EnvTest {

  private EnvTest() {}

  /**
   * Ensures that calling code is invoked while running tests.
   *
   * @throws UnsupportedOperationException If calling code is invoked while not running tests.
   */
  public static void ensureCalledWithinTests() {
    // The flag defaults to false when it is not set, so code runs as non-test unless the property
    // is set explicitly.
    final boolean withinTests =
        PropertyRegistry.getBoolean(IxdaRoProperty.IXDARO_TEST_PROPERTY, false);
    if (!withinTests) {
      throw new UnsupportedOperationException("This operation is only available for tests");
    }
  }
  /**
   * Ensures that calling code is invoked while running tests.
   *
   * @param message Message to use for the exception.
   * @throws IxdaRoRuntimeException If calling code is invoked while not running tests.
   */
  public static void ensureCalledWithinTests(Supplier<String> message) {
    final boolean withinTests =
        PropertyRegistry.getBoolean(IxdaRoProperty.IXDARO_TEST_PROPERTY, false);
    if (!withinTests) {
      // The message supplier is only evaluated on failure.
      throw new IxdaRoRuntimeException(message.get());
    }
  }

  /**
   * The action is skipped silently outside tests. Any exception it throws propagates to the
   * caller.
   */
  public static void runIfWithinTests(final Runnable action) {
    final boolean withinTests =
        PropertyRegistry.getBoolean(IxdaRoProperty.IXDARO_TEST_PROPERTY, false);
    if (withinTests) {
      action.run();
    }
  }
}
