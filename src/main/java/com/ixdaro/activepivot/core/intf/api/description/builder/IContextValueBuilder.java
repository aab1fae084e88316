package com.ixdaro.activepivot.core.intf.api.description.builder;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;

/**
 * Builder interface to construct instances of {@link IContextValue}.
 */
public interface IContextValueBuilder {

	/**
	 * Exposes commonly shared builder methods related to {@link IContextValue}.
	 */
	interface ICanBuild {
		/**
		 * Builds the context value currently being defined.
		 *
		 * @return the built instance
		 */
		IContextValue build();
	}
}
