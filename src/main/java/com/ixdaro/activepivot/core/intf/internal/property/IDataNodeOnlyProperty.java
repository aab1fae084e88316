package com.ixdaro.activepivot.core.intf.internal.property;

import com.ixdaro.tech.core.api.property.IProperty;

/**
 * Interface that a property must implement to mark that this property can only be used in top
 * detail queries in order to use it to retrieve raw data.
 */
public interface IDataNodeOnlyProperty extends IProperty {}
