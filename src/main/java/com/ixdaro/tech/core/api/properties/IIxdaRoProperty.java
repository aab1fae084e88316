package com.ixdaro.tech.core.api.properties;

/**
 * General interface for the property system. Should be use by the IxdaRoPropertyRegistry only.
 * <p>
 * The IxdaRoProperties should implements the {@link IIxdaRoProperty} interface. Those can later be queried
 * using the {@link PropertyRegistry} (through the interface {@link IIxdaRoPropertyRegistry}).
 *
 * @see PropertyRegistry
 * @see IIxdaRoPropertyRegistry
 * @see IxdaRoProperty
 */
public interface IIxdaRoProperty {

    /**
     * Get the XML property name associated to the given {@link IIxdaRoProperty}.
     *
     * @return the XML property name associated to the property.
     */
    String getKey();
}
