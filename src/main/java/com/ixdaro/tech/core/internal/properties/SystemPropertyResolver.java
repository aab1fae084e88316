/*
 * Reads the JVM system property named by the property's key, giving null when it is not set.
 */
package com.ixdaro.tech.core.internal.properties;

import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyResolver;

public class SystemPropertyResolver implements IIxdaRoPropertyResolver {
	@Override
	public Object fetch(IIxdaRoProperty prop) {
		return System.getProperty(prop.getKey());
	}
}
