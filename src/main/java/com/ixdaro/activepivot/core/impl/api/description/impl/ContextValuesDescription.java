package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IContextValuesDescription;

import java.util.List;

/**
 * Minimal implementation of {@link IContextValuesDescription}.
 */
public final class ContextValuesDescription
		extends ADescriptionWithImports<IContextValue>
		implements IContextValuesDescription {

	/**
	 * UID for serialization.
	 */
	private static final long serialVersionUID = -3046518013325440654L;

	/**
	 * Default constructor.
	 */
	public ContextValuesDescription() {
		super();
	}

	/**
	 * Constructor with import support.
	 *
	 * @param imported List of context values to import
	 */
	public ContextValuesDescription(List<IContextValue> imported) {
		super();
		// The given list is stored as it is, so later changes by the caller show up in this
		// description.
		values = imported;
	}

	/**
	 * No checks are made, so any state, including null values, passes validation.
	 */
	@Override
	public void validate(final Object... parameters) throws DescriptionException {
	}
}
