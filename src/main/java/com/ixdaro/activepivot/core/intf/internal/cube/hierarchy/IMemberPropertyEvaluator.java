package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.tech.core.api.property.IProperty;

/**
 * Evaluates properties on hierarchy members; a property should go through prepareProperty once
 * before being passed to evaluate.
 */
public interface IMemberPropertyEvaluator {

	/**
	 * Prepare a property to be used as input to the evaluate method.
	 *
	 * @param property the property to prepare
	 * @return input used in subsequent calls to {@link #evaluate(ILevelInfo, Object, IProperty)}
	 */
	IProperty prepareProperty(IProperty property);

	/**
	 * Evaluate the given property on the given member.
	 *
	 * @param level Level of the member. May be needed to evaluate the property
	 * @param member Member originating the property
	 * @param property Property to be evaluated. May be the id of a property, or the expression of a
	 *                 column
	 * @return Value of the property on this member
	 */
	Object evaluate(ILevelInfo level, Object member, IProperty property);
}
