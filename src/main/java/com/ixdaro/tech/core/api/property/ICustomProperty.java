package com.ixdaro.tech.core.api.property;

import com.ixdaro.tech.core.api.registry.IExtendedPluginValue;

import java.io.Serializable;

/**
 * Custom properties are agnostic objects that can return a value from the object for which they are
 * called.
 */
public interface ICustomProperty extends IProperty, IExtendedPluginValue, Serializable {}
