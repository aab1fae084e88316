package com.ixdaro.tech.core.api.property.impl;

import com.ixdaro.tech.core.api.property.ICustomProperty;

/**
 * Implementation recommended for agnostic properties.
 */
public abstract class ACustomProperty extends AProperty implements ICustomProperty {

    /** Serial version UID */
    private static final long serialVersionUID = 60200L;

    // ~ Constructors
    // -------------------------------------------------------------------------------------
    // ------------------------
    /**
     * Constructor with a default expression.
     *
     * @param name
     */
    protected ACustomProperty(final String name) {
        // Passing only the name makes the name serve as the expression as well.
        super(name);
    }

    /**
     * Constructor.
     *
     * @param name
     * @param expression
     */
    protected ACustomProperty(final String name, final String expression) {
        super(name, expression);
    }

    // ~ Methods
    // ----------------------------------------------------------------------------------------
    // ---------------------------
    /** Throws an UnsupportedOperationException. {@inheritDoc} */
    @Override
    public void setValue(final Object target, final Object value) throws UnsupportedOperationException{
        // Custom properties are read only by default; a subclass must override this method to
        // support writes.
        throw new UnsupportedOperationException(
            "This property's value is read only. Maybe you should override this method.");
    }
}
