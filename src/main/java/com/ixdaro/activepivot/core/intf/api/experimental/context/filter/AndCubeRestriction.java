/*
 * Holds an immutable list of sub-restrictions, which the class Javadoc describes as an
 * intersection. Lombok's @Value generates the getter. The generated equals and hashCode compare
 * the list, and the hash code is cached after it is first computed.
 */
package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import com.ixdaro.tech.core.api.annotations.InternalApi;

import java.util.List;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.Value;

/**
 * Restriction only containing the intersection of the data owned by the clients having all the specified restrictions.
 *
 */
@Value
@EqualsAndHashCode(cacheStrategy = EqualsAndHashCode.CacheStrategy.LAZY)
public class AndCubeRestriction implements ICubeRestriction {

	private static final long serialVersionUID = 60100L;

	List<? extends ICubeRestriction> subRestrictions;

	@Deprecated(forRemoval = true, since = "6.1.0")
	@InternalApi(since = "6.1.0")
	AndCubeRestriction(@NonNull List<? extends ICubeRestriction> subRestrictions) {
		this.subRestrictions = subRestrictions;
	}

	@Override
	public String toString() {
		// Wraps the comma-separated texts of the sub-restrictions in braces, so two false
		// restrictions print as AND{false, false}.
		return "AND" + subRestrictions.stream()
				.map(ICubeRestriction::toString)
				.collect(Collectors.joining(", ", "{", "}"));
	}

}
