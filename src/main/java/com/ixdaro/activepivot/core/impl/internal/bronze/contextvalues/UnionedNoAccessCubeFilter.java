package com.ixdaro.activepivot.core.impl.internal.bronze.contextvalues;

import java.util.Set;
import java.util.function.Predicate;

import lombok.EqualsAndHashCode;

/**
 * Union of {@link INoAccessCubeFilter}s: access is granted where any underlying filter grants it.
 */
@EqualsAndHashCode(callSuper = true)
public final class UnionedNoAccessCubeFilter extends ACompositeNoAccessCubeFilter {

	private static final long serialVersionUID = 60101L;

	/**
	 * @param underlyings the united filters
	 */
	public UnionedNoAccessCubeFilter(final Set<INoAccessCubeFilter> underlyings) {
		super(underlyings);
	}

	@Override
	boolean match(final Predicate<INoAccessCubeFilter> condition) {
		// With no underlyings anyMatch returns false, so an empty union grants nothing.
		return this.underlyings.stream().anyMatch(condition);
	}

	@Override
	public INoAccessCubeFilter intersect(final INoAccessCubeFilter toIntersect) {
		if (toIntersect instanceof GlobalNoAccessCubeFilter) {
			return toIntersect;
		} else if (toIntersect instanceof IntersectedNoAccessCubeFilter) {
			// The intersection takes this union as one more member.
			return toIntersect.intersect(this);
		} else if (equals(toIntersect)) {
			return this;
		}
		// Set.of throws on two equal elements. The equals check above keeps that case out.
		return new IntersectedNoAccessCubeFilter(Set.of(this, toIntersect));
	}
}
