/*
 * Wraps an existing factory value together with one variable string and delegates key,
 * description, implementation class, instantiation count and state transfer to it unchanged.
 * Creation differs only in that the variable is passed as an extra last argument to the wrapped
 * factory.
 */
package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.registry.IFactoryValue;
import com.ixdaro.tech.core.api.registry.ITransfer;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.util.Arrays;

public class VariableFactoryValue<T extends IFactoryValue<I>, I> extends PluginValue implements IFactoryValue<I> {

	
	protected T factoryValue;
	protected String variable;
	
	public VariableFactoryValue(T factoryValue, String variable) {
		this.variable = variable;
		this.factoryValue = factoryValue;
	}

	@Override
	public String description() {
		return factoryValue.description();
	}

	@Override
	public String key() {
		return factoryValue.key();
	}

	@Override
	public I create(Object... args) {
		// With args (x, y) the wrapped factory receives (x, y, variable); with null args it
		// receives a one-element array that holds only the variable.
		Object[] newArgs = ( args == null ) ? new Object[1] : Arrays.copyOf(args,args.length+1);
		newArgs[newArgs.length-1] = variable;
		return factoryValue.create(newArgs);
	}

	@Override
	public long getInstantiationCount() {
		return factoryValue.getInstantiationCount();
	}

	@Override
	public Class<? extends I> getImplementationClass() {
		return factoryValue.getImplementationClass();
	}

	@Override
	public ITransfer getStateTransfer() {
		return factoryValue.getStateTransfer();
	}

}
