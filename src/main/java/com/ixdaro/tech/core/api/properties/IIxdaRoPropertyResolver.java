package com.ixdaro.tech.core.api.properties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * <p>Interface for resolving IxdaRo properties.
 *
 */
public interface IIxdaRoPropertyResolver {

	/**
	 * Does the work: looks for the value of the given property.
	 * @param prop The property key to fetch.
	 * @return The matching value, or null if this instance is not able to handle it.
	 */
	Object fetch(IIxdaRoProperty prop);

	/**
	 * Variant of {@link #fetch(IIxdaRoProperty)} that supports multiple properties.
	 * <p>Convenience method to minimize code duplication in subclasses. Properties for which
	 * this instance does not have a value are omitted from returned map.</p>
	 *
	 * @param props The property keys to look for.
	 * @param <P> The type of IxdaRo property. While it is expected to be an enum in real
	 *            implementations, we expose this type explicitly, so that we can still support
	 *            subclasses in the API.
	 *
	 * @return Map of properties and their values for properties found.
	 */
	default <P extends IIxdaRoProperty> Map<P, Object> fetch(List<P> props) {
		// Fails fast on a null list; an empty list is allowed and yields an empty map.
		Objects.requireNonNull(props, "props");
		// The map is presized to the number of requested properties, which is its upper bound,
		// because entries are only ever removed from the result, never added beyond the input.
		final Map<P, Object> map = new HashMap<>(props.size());
		props.forEach(p -> {
			final Object value = this.fetch(p);
			// A null from the single-property fetch means this resolver cannot handle the
			// property, so the property is left out of the map instead of being mapped to null.
			// Callers must test containsKey rather than expect null values.
			if (null != value) {
				// If the list contains the same property twice, it is fetched twice, and the
				// second value overwrites the first under the same key.
				map.put(p, value);
			}
		});
		// The returned map is a fresh mutable HashMap that the caller owns, and its iteration
		// order does not follow the order of the input list.
		return map;
	}

	/**
	 * Create a new resolver that evaluates the given resolvers in the order they appear in the
	 * argument list and returns the result of the first evaluation that returns a non-null value.
	 * This method does not create a new copy of the wrapped resolvers, and may therefore not be
	 * used to snapshot the resolvers' state, e.g. in a final static field.
	 * @param resolvers Non-zero number of resolvers.
	 * @return A resolver that encapsulates all these resolvers.
	 */
	static IIxdaRoPropertyResolver compose(
			final IIxdaRoPropertyResolver... resolvers
	) {
		// An empty varargs call has no sensible fallback, so it is rejected rather than producing
		// a resolver that always returns null.
		if (resolvers.length == 0) {
			throw new IllegalArgumentException("No resolver");
		}
		// With a single resolver, that same instance is returned unwrapped, so the result is
		// identical to the argument and keeps its behaviour, including any override of the
		// list-based fetch.
		if (resolvers.length == 1) {
			// No wrapping
			return resolvers[0];
		}
		// Actually wrap resolvers in a composite object
		return (p) -> {
			// Resolvers are consulted in argument order, so earlier ones take precedence. For
			// example, with compose(a, b), b is asked only when a returns null.
			for (int i = 0; i < resolvers.length; i++) {
				// The array is read at lookup time rather than copied, so later changes to the
				// caller's array elements are visible through this composite.
				final Object v = resolvers[i].fetch(p);
				if (null != v) {
					return v;
				}
			}
			// Null here means no wrapped resolver could handle the property, which matches the
			// contract of the single-property fetch.
			return null;
		};
	}


}
