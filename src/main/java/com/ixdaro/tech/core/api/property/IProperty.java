package com.ixdaro.tech.core.api.property;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.List;

/**
 * Base interface for properties. A property is decompiled from an expression, it contains both name
 * and the expression to retrieve a value from objects.
 */
public interface IProperty {

    /**
     * Returns this property's name.
     *
     * @return this property's name.
     */
    String getName();

    /**
     * Returns this expression that produced the present property.
     *
     * @return this expression that produced the present property.
     */
    String getExpression();

    /**
     * Returns the value stored in the provided object.
     *
     * @param target the object from which the value will be returned.
     * @return the value stored in the provided object.
     * @throws IxdaRoRuntimeException thrown when the value cannot be returned.
     */
    Object getValue(Object target) throws IxdaRoRuntimeException;

    /**
     * Sets the value in the provided object.
     *
     * @param target the object to modify.
     * @param value the value to set.
     * @throws IxdaRoRuntimeException thrown when the value cannot be set.
     * @throws UnsupportedOperationException thrown for property implementations that do not support
     *     setting values.
     */
    void setValue(Object target, Object value) throws IxdaRoRuntimeException;

    /**
     * Returns the list of chained properties. In case of a compound property like "a/b", the
     * property chain will be [a, b]. In the case of a standard property like "c", the property
     * chain is [c].
     *
     * @return the list of chained properties.
     */
    List<IProperty> getPropertyChain();

    /**
     * Returns a copy of this property.
     *
     * @return a copy of this property.
     */
    IProperty copy();
}
