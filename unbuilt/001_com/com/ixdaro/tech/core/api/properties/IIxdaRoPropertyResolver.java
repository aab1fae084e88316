package com.ixdaro.tech.core.api.properties;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * A provider of values for IxdaRoProperties
 *
 */
public interface IIxdaRoPropertyResolver {

    /**
     * Fetch the value of the provided {@link IIxdaRoProperty}
     *
     * @param prop the property to fetch the value for
     * @return the value of the property or {@code null} if there is no value in this resolver
     */
    Object fetch(IIxdaRoProperty prop);

    /**
     * Fetch the values of the provided {@link IIxdaRoProperty}
     *
     * @param props the properties to fetch the value for
     * @return the values of the properties, with an entry only for the properties that have a value in this resolver
     */
    default <P extends IIxdaRoProperty> Map<P, Object> fetch(List<P> props) {
        // This fails fast on a null list, before allocation, with "props" as the message.
        Objects.requireNonNull(props, "props");
        // Sized for the worst case where every property has a value. With 10 properties, the map
        // holds 10 entries without resizing.
        Map<P, Object> map = HashMap.newHashMap(props.size());

        props.forEach(p -> {
            Object value = fetch(p);
            // A null from the single-property fetch means "no value here", so that property gets
            // no entry. Callers must treat a missing key as unset, not as null.
            if (null != value) {
                map.put(p, value);
            }
        });
        return map;
    }

    /**
     * Compose multiple {@link IIxdaRoPropertyResolver} into a single resolver
     * <p>
     * The result is a new {@link IIxdaRoPropertyResolver} that will find the first value of the provided resolvers.
     * <p>
     * e.g.:
     * <pre>
     *     IIxdaRoPropertyResolver registry = IIxdaRoPropertyResolver.compose(r1, r2, r3);
     *     Object value = registry.fetch();
     * </pre>
     * <p>
     * will execute the following steps:
     * <pre>
     *     Object value = r1.fetch();
     *     if (null == value) {
     *         value = r2.fetch()
     *         if (null == value) {
     *             value = r3.fetch()
     *         }
     *     }
     * </pre>
     *
     * @param resolvers the resolvers to compose
     * @return the composed resolver.
     */
    static IIxdaRoPropertyResolver compose(IIxdaRoPropertyResolver... resolvers) {
        // An empty composition has no sensible result, so it is rejected rather than returned as a
        // resolver that always yields null.
        if (resolvers.length == 0) {
            throw new IllegalArgumentException("No resolver");
        } else if (resolvers.length == 1) {
            // A single resolver is returned as is, with no wrapper. The result is the same
            // instance that was passed in.
            return resolvers[0];
        }
        // Order is precedence: the first resolver with a non-null value wins, and later ones are
        // not queried. With r1 empty and r2 returning "x", r3 is never called.
        return p -> {
            for (int i = 0; i < resolvers.length; i++) {
                Object v = resolvers[i].fetch(p);
                if (null != v) {
                    return v;
                }
            }
            // Null is returned only when every resolver lacks the property.
            return null;
        };
    }
}
