package com.ixdaro.tech.core.api.format;

import com.ixdaro.tech.core.api.registry.IVariablePluginValue;

/**
 * Interface for parsers that take additional parameters.
 *
 */
public interface IVariableParser<T> extends IVariablePluginValue, IParser<T> {}
