package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.ICustomProperty;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.Property;

import java.util.List;

/**
 * Default implementation of {@link ICustomProperty} that holds the key of a basic property.
 */
public class CustomProperty implements ICustomProperty {

    /**
     * Need to be changed if the binary form of the class is modified
     */
    private static final long serialVersionUID = 60200L;

    /**
     * The key of the default plugin to get the instance of this property.
     */
    public static final String PLUGIN_KEY = "DEFAULT";

    /**
     * The held basic property.
     */
    protected final IProperty property;

    /**
     * Constructor.
     *
     * @param name name of the property
     */
    public CustomProperty(final String name) {
        // Every accessor of this class delegates to the wrapped property.
        this.property = new Property(name);
    }

    /**
     * Constructor.
     *
     * @param name name of the property
     * @param expression java bean like properties path of the property
     */
    public CustomProperty(final String name, final String expression) {
        this.property = new Property(name, expression);
    }

    /**
     * Constructor.
     *
     * @param property {@link IProperty} to cast in {@link CustomProperty}
     */
    public CustomProperty(IProperty property) {
        // Wraps the given instance as is, without copying it.
        this.property = property;
    }

    @Override
    public Object getValue(final Object target) {
        return this.property.getValue(target);
    }

    @Override
    public void setValue(final Object target, final Object x) {
        this.property.setValue(target, x);
    }

    @Override
    public String getType() {
        // Always the default plugin key, the key under which CustomPropertyExtendedPlugin
        // registers this class.
        return PLUGIN_KEY;
    }

    @Override
    public String getName() {
        return this.property.getName();
    }

    @Override
    public String getExpression(){
        return this.property.getExpression();
    }

    @Override
    public List<IProperty> getPropertyChain() {
        return property.getPropertyChain();
    }

    @Override
    public CustomProperty copy() {
        // Copies the wrapped property too. A compiled property returns itself from copy, so it
        // stays shared.
        return new CustomProperty(property.copy());
    }
}
