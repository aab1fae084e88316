package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

/**
 * Interface marking a restriction to apply to subsets of the cube.
 *
 * <p>In order to specify a restriction to be applied to queries, an object implementing this
 * interface can be stored in the {@link IContext}.
 */
public interface IQueryBasedCubeRestriction extends IContextValue, IIntersectable<IQueryBasedCubeRestriction> {
    /** @return The inner restriction */
    ICubeRestriction getRestriction();

    @Override
    IQueryBasedCubeRestriction clone();

    @Override
    IQueryBasedCubeRestriction intersect(IQueryBasedCubeRestriction other);

    @Override
    default Class<? extends IContextValue> getContextInterface() {
        // Both the context key and this value's interface are IQueryBasedCubeRestriction, so at
        // most one query restriction is stored per context.
        return IQueryBasedCubeRestriction.class;
    }

    /**
     * Retrieves the query specific cube restriction from the given context.
     *
     * @param context Context to read
     * @return The query specific cube restriction stored in the context.<br>
     *     <code>null</code> if there is no associated restriction or the feature flag is not
     *     activated {@link FeatureFlagUtils.Features#NEW_CUBE_RESTRICTION}
     */
    static IQueryBasedCubeRestriction getFromContext(final IContextValueStore context) {
        // With the flag disabled, null is returned even if a value was stored earlier, so callers
        // cannot tell that case from an absent value.
        if (FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION.isDisabled()) {
            return null;
        }
        return context.get(IQueryBasedCubeRestriction.class);
    }

    /**
     * Retrieves the query specific raw cube restriction from the given context.
     *
     * @param context Context to read
     * @return The inner restriction of the query specific cube restriction stored in the
     *     context.<br>
     *     <code>null</code> if there is no associated restriction or the feature flag is not
     *     activated {@link FeatureFlagUtils.Features#NEW_CUBE_RESTRICTION}
     */
    static ICubeRestriction getRestrictionFromContext(final IContextValueStore context) {
        // Redundant with the check in getFromContext, but it returns early without touching the
        // context.
        if (FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION.isDisabled()) {
            return null;
        }
        final IQueryBasedCubeRestriction restriction = getFromContext(context);
        if (restriction == null) {
            return null;
        }
        return restriction.getRestriction();
    }

    /**
     * Sets the query specific cube restriction in the given context.
     *
     * @param context Context to put the value in.
     * @param value The restriction to put.
     * @return The previous value associated to this context (can be <code>null</code>), or
     *     <code>null</code> without any change if the feature flag is not activated.
     */
    static IQueryBasedCubeRestriction setInContext(
            final IContext context,
            final IQueryBasedCubeRestriction value) {
        // When the flag is disabled the context is left untouched, and the returned null does not
        // mean that no value was present.
        if (FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION.isDisabled()) {
            return null;
        }
        final IQueryBasedCubeRestriction prev = context.get(IQueryBasedCubeRestriction.class);
        // Setting a null value goes straight to the context; what that does to the stored entry
        // depends on the context.
        context.set(IQueryBasedCubeRestriction.class, value);
        return prev;
    }
}
