package com.ixdaro.tech.core.api.registry;

/**
 * Interface for all singleton {@link IFactory}.
 *
 * @param <T> the type of objects the factory creates
 */
public interface ISingletonFactory<T> extends IFactory<T> {
}
