package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import lombok.Value;

/**
 * {@link ICubeRestriction} that is <b>false</b> for all the facts, meaning that a client having the restriction
 * can not access or consume any data in the cube.
 */
@Value
public class FalseCubeRestriction implements ICubeRestriction {

	private static final long serialVersionUID = 60100L;

	/**
	 * Single shared instance. The private constructor leaves this as the only one created in this
	 * class.
	 */
	static final ICubeRestriction FALSE_INSTANCE = new FalseCubeRestriction();

	private FalseCubeRestriction() {
	}

	@Override
	public String toString() {
		// Shown as the literal "false" when printed as part of a composite restriction.
		return "false";
	}
	
}
