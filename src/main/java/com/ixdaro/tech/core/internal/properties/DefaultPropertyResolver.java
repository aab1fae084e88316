/*
 * Looks up a property through one resolver built from the environment-variable resolver and the
 * system-property resolver, passed to compose in that order.
 */
package com.ixdaro.tech.core.internal.properties;

import com.ixdaro.tech.core.api.properties.IIxdaRoProperty;
import com.ixdaro.tech.core.api.properties.IIxdaRoPropertyResolver;

import java.util.function.Function;

public class DefaultPropertyResolver implements IIxdaRoPropertyResolver {

	protected final Function<IIxdaRoProperty, Object> underlying =
			IIxdaRoPropertyResolver.compose(new EnvironmentPropertyResolver(), new SystemPropertyResolver())::fetch;

	@Override
	public Object fetch(IIxdaRoProperty prop) {
		return underlying.apply(prop);
	}
}
