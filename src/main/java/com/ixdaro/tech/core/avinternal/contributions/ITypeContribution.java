package com.ixdaro.tech.core.avinternal.contributions;

/**
 * Base contribution for a new type.
 *
 */
public interface ITypeContribution
	extends IContribution {
}
