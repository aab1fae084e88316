/*
 * Holds the expression and format string that describe when a KPI starts. Lombok generates
 * accessors, equality, toString and a constructor taking expression then format string; validation
 * only requires a non-empty expression.
 */
package com.ixdaro.activepivot.mdx.impl.private_.definitions;

import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.mdx.intf.private_.definitions.IKpiStartDescription;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Implementation of {@link IKpiStartDescription}.
 *
 */
@Data
@AllArgsConstructor
public class KpiStartDescription implements IKpiStartDescription {
	/** Class UID for serialization. */
	private static final long serialVersionUID = 60109L;

	/** @see #getExpression() */
	protected String expression;

	/** @see #getFormatString() */
	protected String formatString;

	@Override
	public void validate(Object... parameters) throws DescriptionException {
		// Both null and "" fail; the format string and the parameters are not checked.
		if (expression == null || expression.isEmpty()) {
			throw new DescriptionException("Value is a required property of a KPI.");
		}
	}
}
