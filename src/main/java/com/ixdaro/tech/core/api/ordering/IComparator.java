package com.ixdaro.tech.core.api.ordering;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;
import java.io.Serializable;
import java.util.Comparator;

/**
 * A {@link Comparator} registered in the comparator extended plugin under its {@link #getType()
 * type}.
 *
 * @param <T> the type of the compared objects
 */
public interface IComparator<T> extends Comparator<T>, IExtendedPluginValue, Serializable {}
