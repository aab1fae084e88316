package com.ixdaro.activepivot.core.impl.internal.cube.formatter.impl;

import com.ixdaro.tech.core.api.format.IFormatter;

import java.util.Map;

/**
 * Simple wrapper for {@link Map}.
 *
 */
final class AliasFormatter implements IFormatter {
    /** Class version ID for serialization. */
    private static final long serialVersionUID = 60100L;

    /** Map used to gives aliases. */
    protected final Map<String, String> aliases;

    /**
     * Creates a wrapper with a given alias {@link Map}.
     *
     * @param aliases Map used to returns the alias from an object
     */
    public AliasFormatter(final Map<String, String> aliases) {
        // A null map is rejected here so that format never has to check for null.
        if (null == aliases) {
            throw new IllegalArgumentException("null");
        }

        this.aliases = aliases;
    }

    @Override
    public String getType() {
        return "ALIAS";
    }

    @Override
    public String format(final Object object) {
        // The object is formatted through String.valueOf, so a null object is looked up as "null".
        final String str = String.valueOf(object);
        final String alias = this.aliases.get(str);
        // Values with no alias are returned unchanged.
        return alias == null ? str : alias;
    }
}
