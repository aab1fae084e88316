package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

/**
 * {@link IDescriptionWithImports} of {@link IContextValue}.
 *
 */
public interface IContextValuesDescription extends IDescriptionWithImports<IContextValue> {

}
