package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.IOperationInfo;

/**
 * Basic implementation of the {@link IOperationInfo} interface.
 */
public class OperationInfo implements IOperationInfo {
	/** name of the method */
	protected final String name;

	/** description of the method */
	protected final String description;

	/** names of the parameters of the method */
	protected final String[] parametersNames;

	/** types of parameters */
	protected final Class<?>[] parametersTypes;

	/** returned type */
	protected final Class<?> returnType;

	/** Constructor. */
	public OperationInfo(
			final String name,
			final String description,
			final String[] parametersNames,
			final Class<?>[] parametersTypes,
			final Class<?> returnType) {
		// Arrays are stored and returned as given, so callers share them with this object.
		this.name = name;
		this.description = description;
		this.parametersNames = parametersNames;
		this.parametersTypes = parametersTypes;
		this.returnType = returnType;
	}

	/** @see IOperationInfo#getName() */
	@Override
	public String getName() {
		return this.name;
	}

	/** @see IOperationInfo#getDescription() */
	@Override
	public String getDescription() {
		return this.description;
	}

	/** @see IOperationInfo#getParametersNames() */
	@Override
	public String[] getParametersNames() {
		return this.parametersNames;
	}

	/** @see IOperationInfo#getParametersType() */
	@Override
	public Class<?>[] getParametersType() {
		return this.parametersTypes;
	}

	/** @see IOperationInfo#getReturnType() */
	@Override
	public Class<?> getReturnType() {
		return this.returnType;
	}
}
