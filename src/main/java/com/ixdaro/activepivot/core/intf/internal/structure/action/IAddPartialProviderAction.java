package com.ixdaro.activepivot.core.intf.internal.structure.action;

import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;

/** Action to add a partial provider */
public interface IAddPartialProviderAction extends IUpdatePivotAction {

	/**
	 * @return the added partial provider
	 */
	IPartialProviderDefinition getPartialProvider();

}
