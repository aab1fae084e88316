package com.ixdaro.activepivot.core.intf.internal.context.filter;

import com.ixdaro.activepivot.core.intf.api.contextvalues.subcube.ICubeFilter;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.private_.context.filter.CubeRestrictionOptimizer;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Combination of both query and security filters.
 * <p>
 * Security filters are modelized using the {@link ICubeFilter} case math style filters,
 * but query filters must used {@link ICubeRestriction} with or and hierarchy equality / in
 * as leaves. However the combination of both can make use of {@link ICubeRestriction},
 * hence this compound.
 * </p>
 * <p>
 * Query security is not this multi-dimension, and hence cannot be present in the same object.
 * </p>
 *
 */
@EqualsAndHashCode
public final class QueryFilters implements Serializable {

    /**
     * Serial version; equality and hash come from both fields through Lombok.
     */
    @Serial
    private static final long serialVersionUID = 60100L;

    /** Combination of all AND filters. May be null if the are no filters. */
    @Nullable
    @Getter
    private final ICubeFilter filter;

    /** Restriction as defined by query filters. */
    @Nonnull
    private final ICubeRestriction restriction;

    /**
     * No OR restriction; it becomes the shared true restriction.
     */
    public QueryFilters(final ICubeFilter filter) {
        this(filter, null);
    }

    /**
     * filter may be null, meaning there is no AND filter.
     */
    public QueryFilters(final ICubeFilter filter, ICubeRestriction restriction) {
        this.filter = filter;
        // Null becomes the true singleton, so getOr never returns null and reference checks hold.
        this.restriction = restriction != null ? restriction : ICubeRestriction.trueRestriction();
    }

    /**
     * Never null; the shared true restriction when there is no OR.
     */
    @Nonnull
    public ICubeRestriction getOr() {
        return restriction;
    }

    /**
     * Create an instance that filters match this intersected with another one.
     *
     * @param other Other filters instance.
     * @return A new filters instance, that contains only the intersection of both filters.
     */
    public QueryFilters intersect(QueryFilters other) {
        final ICubeFilter intersectedFilter;

        // A null side is an absent filter; only when both are present is intersect called.
        if (filter == null) {
            intersectedFilter = other.filter;
        } else if (other.filter == null) {
            intersectedFilter = filter;
        } else {
            intersectedFilter = filter.intersect(other.filter);
        }
        // The restrictions are joined through the optimizer, which may give back the true or false
        // singleton.
        return new QueryFilters(
                intersectedFilter,
                CubeRestrictionOptimizer.and(List.of(this.restriction, other.restriction)));
    }

    /**
     * Reference comparison against the false singleton only.
     */
    public boolean deniesAll() {
        return (filter != null && filter.deniesAll())
                || restriction == ICubeRestriction.falseRestriction();
    }
}
