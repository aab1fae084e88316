package com.ixdaro.tech.core.api.registry;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * Base interface for all factories.
 *
 * @param <T> the type of resources the factory is able to create.
 */
public interface IFactory<T> {

    /**
     * Creates a new instance of {@code T}.
     *
     * @param args The parameters needed by the factory to create a new instance.
     * @return a new instance of {@code T}
     * @throws IxdaRoRuntimeException if the instance could not be created
     */
    T create(Object... args) throws IxdaRoRuntimeException;

    /**
     * Returns the number of instances already created.
     *
     * @return the number of already created instances
     */
    long getInstantiationCount();
}
