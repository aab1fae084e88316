package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.ITransfer;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.Arrays;

/**
 * A {@link IFactoryValue} wrapping another factory value and appending a variable
 * to the arguments of each instantiation.
 * @param <T> the type of the wrapped factory value
 * @param <I> the interface to declare when implementing this class 
 */
public class VariableFactoryValue<T extends IFactoryValue<I>, I> extends PluginValue implements IFactoryValue<I> {

	private static final long serialVersionUID = 1L;
	/** The wrapped factory value */
	protected  T factoryValue;
	/** The variable appended to the creation arguments */
	protected String variable;
	
	/**
	 * Full constructor.
	 */
	public VariableFactoryValue(final T factoryValue, final String variable) {
		this.variable = variable;
		this.factoryValue = factoryValue;
	}

	/** {@inheritDoc} */
	@Override
	public String description() {
		return factoryValue.description();
	}

	/** {@inheritDoc} */
	@Override
	public String key() {
		return factoryValue.key();
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public I create(final Object... args) {
		// A null args array is treated as no arguments, so the result always holds exactly one
		// more slot than the input, for example 2 args become 3 with the variable last.
		final Object[] newArgs = args == null ? new Object[1] :  Arrays.copyOf(args, args.length+1);
		newArgs[newArgs.length-1] = variable;
		// The wrapped factory value does the creation, so instantiation counts are tracked by the
		// wrapped value, not by this wrapper.
		return factoryValue.create(newArgs);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public long getInstantiationCount() {
		return factoryValue.getInstantiationCount();
	}

	/**
	 * Returns the implementation class of this pluggable value
	 */
	@Override
	public Class<? extends I> getImplementationClass() {
		return factoryValue.getImplementationClass();
	}

	/**
	 * State transfer is delegated entirely; the appended variable is not part of the transferred
	 * state.
	 */
	@Override
	public ITransfer getStateTransfer() {
		return factoryValue.getStateTransfer();
	}
}
