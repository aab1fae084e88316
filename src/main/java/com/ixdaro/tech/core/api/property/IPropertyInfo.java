package com.ixdaro.tech.core.api.property;

import java.io.Serializable;

/**
 * Interface to return information on a property.
 */
public interface IPropertyInfo extends Serializable {

    /**
     * Returns the name of the property.
     *
     * @return name
     */
    String getName();

    /**
     * Returns the expression of the property.
     *
     * @return expression
     */
    String getExpression();

    /**
     * Returns property key of the plugin.
     *
     * @return pluginKey
     */
    String getPluginKey();
}
