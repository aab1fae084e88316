package com.ixdaro.tech.core.api.property;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

/**
 * A property that can be specialised for a concrete target class; Property keeps one compiled
 * instance per class and reuses it on later calls.
 */
public interface ICompilableProperty extends IProperty {
    /**
     * Compiles this property for the provided class. The implementation of this method should cache
     * previous compilations.
     *
     * @param cls the class for which compilation is requested.
     * @param <T> the class for which compilation is requested.
     * @return the compiled version of the property.
     * @throws IxdaRoRuntimeException thrown when the property cannot be compiled for the
     *     provided class.
     */
    <T> ICompiledProperty<T> compileFor(Class<T> cls) throws IxdaRoRuntimeException;
}
