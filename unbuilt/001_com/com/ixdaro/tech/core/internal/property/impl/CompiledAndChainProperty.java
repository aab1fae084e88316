package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.property.ICompiledProperty;
import com.ixdaro.tech.core.api.property.IProperty;

import lombok.EqualsAndHashCode;

/**
 * {@link IProperty} that allows to access to property chain using one compiled property at the start.
 * Support of null values in the chain.
 *
 * @param <T> Type of the values at the end of the chain
 */
@EqualsAndHashCode(callSuper = true)
public class CompiledAndChainProperty<T> extends CompiledProperty<T> {

    /**
     * Need to be changed if the binary form of the class is modified
     */
    private static final long serialVersionUID = 60200L;


    /**
     * Initial property. Allows to get access to property chain elements without the cost of Java reflection.
     */
    protected final ICompiledProperty<T> compiled;

    /**
     * Remaining property chain.
     */
    protected final IProperty[] chain;

    /**
     * Constructor.
     *
     * @param name initial property name
     * @param path the initial path to access to the first element of the chain
     * @param executionClass the execution class of initial path
     * @param compiled related compiled property
     * @param chain sub array of chain to access next elements of the chain
     */
    public CompiledAndChainProperty(
            final String name,
            final String path,
            final Class<T> executionClass,
            final ICompiledProperty<T> compiled,
            final IProperty[] chain) {
        super(name, path, executionClass);
        this.compiled = compiled;
        this.chain = chain;
    }

    @Override
    public Object getValue(final Object target) {
        // A null link ends the walk and returns null before the next property is applied.
        Object curr = this.compiled.getValue(target);
        for(IProperty iProperty : this.chain) {
            if(curr == null) {
                return null;
            }
            curr = iProperty.getValue(curr);
        }
        return curr;
    }

    @Override
    public void setValue(Object target, Object value) {
        // Unlike getValue, there is no null check here. The chain must hold at least one property,
        // and its last one receives the value.
        Object curr = this.compiled.getValue(target);
        // Walks every link but the last to reach the object that owns the final property.
        for(int i = 0; i < this.chain.length - 1; ++i) {
            curr = this.chain[i].getValue(curr);
        }
        this.chain[this.chain.length - 1].setValue(curr, value);
    }

}
