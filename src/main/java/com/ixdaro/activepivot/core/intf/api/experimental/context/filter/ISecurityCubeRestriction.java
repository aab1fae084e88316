package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import com.ixdaro.activepivot.core.intf.api.IIntersectable;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValueStore;
import com.ixdaro.tech.core.internal.features.FeatureFlagUtils;

/**
 * Interface marking a security restriction to apply to subsets of the cube.
 *
 * <p>An object implementing this interface can be stored in the {@link IContext}.
 */
public interface ISecurityCubeRestriction extends IContextValue, IIntersectable<ISecurityCubeRestriction> {
    /** @return The inner restriction */
    ICubeRestriction getRestriction();

    @Override
    ISecurityCubeRestriction clone();

    @Override
    ISecurityCubeRestriction intersect(ISecurityCubeRestriction other);

    @Override
    default Class<? extends IContextValue> getContextInterface() {
        // Security restrictions use their own context key, separate from query-based ones, so both
        // can coexist in one context.
        return ISecurityCubeRestriction.class;
    }

    /**
     * Retrieves the security restriction from the given context.
     *
     * @param context Context to read
     * @return The cube restriction based on security stored in the provided context.<br>
     *     <code>null</code> if there is no associated security restriction or the feature flag is
     *     not activated {@link FeatureFlagUtils.Features#NEW_CUBE_RESTRICTION}
     */
    static ISecurityCubeRestriction getFromContext(final IContextValueStore context) {
        // With the flag disabled, null is returned even if a security value was stored.
        if (FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION.isDisabled()) {
            return null;
        }
        return context.get(ISecurityCubeRestriction.class);
    }

    /**
     * Sets the security restriction in the given context.
     *
     * @param context Context to set.
     * @param value Security condition to put
     * @return The previous value associated to this context (can be <code>null</code>), or
     *     <code>null</code> without any change if the feature flag is not activated.
     */
    static ISecurityCubeRestriction setInContext(
            final IContext context,
            final ISecurityCubeRestriction value) {
        // When the flag is disabled nothing is written; the returned null does not mean the slot
        // was empty.
        if (FeatureFlagUtils.Features.NEW_CUBE_RESTRICTION.isDisabled()) {
            return null;
        }
        final ISecurityCubeRestriction prev = context.get(ISecurityCubeRestriction.class);
        // Any previous security restriction is replaced, not intersected; callers who want to
        // combine restrictions must use intersect first.
        context.set(ISecurityCubeRestriction.class, value);
        return prev;
    }
}
