package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.ITransfer;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.util.List;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Basic implementation of an IFactoryValue encapsulating a factory. Uses an underlying {@link
 * Factory} for the implementation.
 *
 * @param <T>
 *            the interface / class that uses this factory value
 */
public class FactoryValue<T> extends PluginValue implements IFactoryValue<T> {

  private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;
  private static final Logger OLD_LOGGER = LoggerFactory.getLogger(FactoryValue.class);

  /** target interface type value */
  protected final String type;

  /** Description of the Plugin Implementation */
  protected final String description;

  /** the parametized factory used for creation */
  protected final Factory<T> factory;

  /** the compiled state transfer for this specific factory */
  protected ITransfer stateTransfer;

  /**
   * Constructs a new FactoryValue
   *
   * @param type
   *            the java interface key to be implemented by the {@code implementationClass}
   * @param description
   *            a simple description of the implementation
   * @param implementationClass
   *            the class to be instantiated
   */
  @SuppressWarnings("unchecked")
  public FactoryValue(final String type, final String description, final Class<? extends T> implementationClass) {
    this.type = type;
    this.description = description;

    this.factory = new Factory<T>(implementationClass);

    // compile the transfer if necessary
    try {
      // Throwable is caught so a class whose transfer cannot be compiled stays usable;
      // stateTransfer is then null and create skips the transfer.
      this.stateTransfer = TransferCompiler.compile(implementationClass);
    } catch (final Throwable t) {
      LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atWarn().setCause(t)
          .log(() -> "State transfer could not be compiled for " + implementationClass);
    }
  }

  @Override
  public String description() {
    return description;
  }

  @Override
  public String key() {
    return type;
  }

  @Override
  public T create(final Object... args) {
    final T instance = factory.create(args);

    // state-transfer
    if (stateTransfer != null) {
      // Runs on every instance created through this value, after construction.
      stateTransfer.transfer(instance);
    }

    return instance;
  }

  @SuppressWarnings("unchecked")
  @Override
  public Class<? extends T> getImplementationClass() {
    return factory.getImplementationClass();
  }

  @Override
  public long getInstantiationCount() {
    return factory.getInstantiationCount();
  }

  @Override
  public synchronized ITransfer getStateTransfer() {
    return stateTransfer;
  }

  @Override
  public String toString() {
    return "Factory Value (key=" + key() + ", " + factory.getImplementationClass() + ")";
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
      return true;
    }
    // Equality uses type, description and implementation class only, the same fields that hashCode
    // hashes.
    if (!(obj instanceof FactoryValue<?> other)) {
      return false;
    }

    if (!Objects.equals(this.type, other.type)) {
      return false;
    }

    if (!Objects.equals(this.description, other.description)) {
      return false;
    }

    return Objects.equals(factory.getImplementationClass(), other.factory.getImplementationClass());
  }

  @Override
  public int hashCode() {
    // Null fields hash as 43, so nulls still add a fixed term to the result.
    final int prime = 59;
    int result = 1;

    final Object $type = this.type;
    result = result * prime + ($type == null ? 43 : $type.hashCode());

    final Object $description = this.description;
    result = result * prime + ($description == null ? 43 : $description.hashCode());

    final Object $factory = this.factory.getImplementationClass();
    result = result * prime + ($factory == null ? 43 : $factory.hashCode());

    return result;
  }
}
