package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.ITransfer;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessagesComposer;

import java.util.Objects;
import java.util.logging.Logger;

/**
 * A simple implementation of IFactoryValue.
 * <p>
 * This implementation instantiates the implementation class through a {@link Factory}
 * and applies the compiled state transfer to each new instance.
 *
 * @param <T>
 * 	Object type
 * @see IFactoryValue
 */
public class FactoryValue<T> extends PluginValue implements IFactoryValue<T> {

	private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;

	private static final Logger OLD_LOGGER = MessagesComposer.getLogger(FactoryValue.class);

	/**
	 * Type. Key used to retrieve the plugin.
	 */
	protected final String type;

	/**
	 * Object description.
	 */
	protected final String description;

	/**
	 * Factory used to create instances.
	 */
	protected final Factory<T> factory;

	/** The state transfer applied to instances created by this class. */
	protected ITransfer stateTransfer;

	/**
	 * Constructor.
	 *
	 * @param type
	 * 	The type string used as its key.
	 * @param description
	 * 	The description of this property's implementation
	 * @param implementationClass
	 * 	The implementation class.
	 */
	public FactoryValue(final String type,
			final String description,
			final Class<? extends T> implementationClass) {
		this.type = type;
		this.description = description;
		this.factory = new Factory<>(implementationClass);
		try {
			// Any Throwable is caught so a class whose transfer cannot compile is still
			// registered, only without state transfer.
			this.stateTransfer = TransferCompiler.compile(implementationClass);
		} catch (final Throwable t) {
			LoggerSwitcher.warning(OLD_LOGGER, LOGGER,
					() -> "State transfer could not be compiled for " + implementationClass, t);
		}
	}

	@Override
	public String description() {
		return this.description;
	}

	@Override
	public String key() {
		return this.type;
	}

	@Override
	public T create(final Object... args) {
		// Factory failures propagate as IxdaRoRuntimeException; the transfer is skipped then.
		T instance = this.factory.create(args);
		if (this.stateTransfer != null) {
			// Applied after construction, on every instance created through this value.
			this.stateTransfer.transfer(instance);
		}
		return instance;
	}

	@Override
	public Class<? extends T> getImplementationClass() {
		return factory.getImplementationClass();
	}

	/**
	 * @return The number of objects created.
	 */
	@Override
	public long getInstantiationCount() {
		return factory.getInstantiationCount();
	}

	@Override
	public synchronized ITransfer getStateTransfer() {
		return this.stateTransfer;
	}

	@Override
	public String toString() {
		return "Factory Value (key=" + key() + ", " + factory.getImplementationClass() + ")";
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof FactoryValue)) {
			return false;
		}
		final FactoryValue<?> other = (FactoryValue<?>) o;
		if (!Objects.equals(this.type, other.type)) {
			return false;
		}
		if (!Objects.equals(this.description, other.description)) {
			return false;
		}
		return Objects.equals(this.factory.getImplementationClass(),
				other.factory.getImplementationClass());
	}

	@Override
	public int hashCode() {
		final int prime = 59;
		int result = 1;
		final Object typeValue = this.type;
		// 43 stands in for a null field, keeping null and non-null fields distinct in the hash.
		result = result * 59 + (typeValue == null ? 43 : typeValue.hashCode());
		final Object descriptionValue = this.description;
		result = result * 59 + (descriptionValue == null ? 43 : descriptionValue.hashCode());
		final Object implementationClass =
				this.factory.getImplementationClass();
		result = result * 59 + (implementationClass == null ? 43 : implementationClass.hashCode());
		return result;
	}
}
