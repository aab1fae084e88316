/*
 * Describes an exposed operation by its name, description, parameter names and types, and return
 * type.
 */
package com.ixdaro.tech.core.internal.monitoring;

public interface IOperationInfo {

	String getName();

	String getDescription();

	String[] getParametersNames();

	Class<?>[] getParametersType();

	Class<?> getReturnType();

}
