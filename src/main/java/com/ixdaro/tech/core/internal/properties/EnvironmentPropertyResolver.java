/*
 * Reads the environment variable named by the property's key, giving null when that variable is
 * not set.
 */
package com.ixdaro.tech.core.internal.properties;

import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyResolver;

public class EnvironmentPropertyResolver implements IIxdaRoPropertyResolver {
	@Override
	public Object fetch(IIxdaRoProperty prop) {
		return System.getenv(prop.getKey());
	}
}
