package com.ixdaro.tech.core.api.property;

/**
 * Result of compileFor, bound to one target class and only valid for targets of exactly that
 * class.
 */
public interface ICompiledProperty<T> extends IProperty {

    /**
     * Returns the class for which this property was compiled.
     *
     * @return the class for which this property was compiled.
     */
    Class<T> getTargetClass();
}
