/*
 * Dispatches a call on a no-access cube filter to the matching visit overload. visitNoAccessFilter
 * looks up the filter's runtime class in VISIT_MAP and runs the stored lambda, which casts the
 * filter and calls visitor.visit with it.
 */
package com.ixdaro.activepivot.core.impl.internal.bronze.contextvalues;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.Map;
import java.util.function.BiFunction;

public interface INoAccessCubeFilterVisitor<R> {
	R visit(NoAccessCubeFilter noAccessFilter);

	R visit(IntersectedNoAccessCubeFilter noAccessFilter);

	R visit(UnionedNoAccessCubeFilter noAccessFilter);

	R visit(GlobalNoAccessCubeFilter noAccessFilter);

	/**
	 * Keys are exact classes, so a subclass of any of these four would not be found.
	 */
	Map<Class<? extends INoAccessCubeFilter>, BiFunction<INoAccessCubeFilter, INoAccessCubeFilterVisitor<?>, ?>> VISIT_MAP = Map.of(
			NoAccessCubeFilter.class, (noAccessFilter, visitor) -> visitor.visit((NoAccessCubeFilter) noAccessFilter),
			IntersectedNoAccessCubeFilter.class, (noAccessFilter, visitor) -> visitor.visit((IntersectedNoAccessCubeFilter) noAccessFilter),
			UnionedNoAccessCubeFilter.class, (noAccessFilter, visitor) -> visitor.visit((UnionedNoAccessCubeFilter) noAccessFilter),
			GlobalNoAccessCubeFilter.class, (noAccessFilter, visitor) -> visitor.visit((GlobalNoAccessCubeFilter) noAccessFilter));

	@SuppressWarnings("unchecked")
	static <T> T visitNoAccessFilter(final INoAccessCubeFilterVisitor<T> visitor, INoAccessCubeFilter noAccessFilter) {
		var visit = VISIT_MAP.get(noAccessFilter.getClass());
		// Any class outside the four keys ends here with an exception rather than a null result.
		if (visit == null) {
			throw new IxdaRoRuntimeException("Unsupported no access cube filter: " + noAccessFilter.getClass().getSimpleName());
		}
		// The unchecked cast holds because each lambda returns what visitor.visit returns, which
		// is T.
		return (T) visit.apply(noAccessFilter, visitor);
	}

}
