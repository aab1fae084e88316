package com.ixdaro.activepivot.core.intf.internal.structure.action;

/** Action to remove a partial provider */
public interface IRemovePartialProviderAction extends IUpdatePivotAction {

	/**
	 * @return the name of the removed partial provider
	 */
	String getPartialProviderName();

}
