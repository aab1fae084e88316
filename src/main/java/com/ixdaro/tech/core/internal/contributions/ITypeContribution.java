package com.ixdaro.tech.core.internal.contributions;

/**
 * {@link ITypeContribution} contributes to the definition of a type.
 *
 * <p>A type is a Java interface, defining a service. Several implementations of a service can
 * co-exist.
 *
 *
 */
public interface ITypeContribution extends IContribution {}
