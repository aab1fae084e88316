package com.ixdaro.activepivot.core.impl.internal.contextvalues;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * {@link IContextValue} to store the MDX hierarchies queried in a MDX query.
 *
 */
@Getter
@EqualsAndHashCode(callSuper = false)
@RequiredArgsConstructor
public class QueriedMdxHierarchies extends AContextValue {

	/** Serial version UID. */
	private static final long serialVersionUID = 60112L;

	/**
	 * Context values are registered under this class, so it is both the key and the stored type.
	 */
	@Override
	public Class<? extends IContextValue> getContextInterface() {
		return QueriedMdxHierarchies.class;
	}

	/** Map containing for each axis, the list of qualified hierarchy names. */
	private final Map<Integer, List<HierarchyIdentifier>> hierarchies;

	/**
	 * Store a {@link QueriedMdxHierarchies} in a {@link IContext}.
	 *
	 * @param context The {@link IContext}.
	 * @param contextValue The {@link QueriedMdxHierarchies} to store.
	 * @return The previous {@link QueriedMdxHierarchies} in the {@link IContext}.
	 */
	public static @Nullable
	QueriedMdxHierarchies setInContext(
		IContext context,
		@Nullable QueriedMdxHierarchies contextValue) {
		// Returns the replaced value so a caller can restore it later; passing null clears the
		// entry.
		final QueriedMdxHierarchies prev = context.get(QueriedMdxHierarchies.class);
		context.set(QueriedMdxHierarchies.class, contextValue);
		return prev;
	}
}
