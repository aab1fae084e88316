package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.internal.vectors.binding.IVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.binding.IVectorBindingCreator;
import com.ixdaro.tech.chunks.internal.vectors.binding.compiler.VectorBindingCompiler;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.lang.reflect.InvocationTargetException;

/**
 * Implementation of {@link IVectorBindingCreator} using a {@link VectorBindingCompiler}
 * to build binding classes. If a binding class cannot be compiled, it falls back with the {@link GenericVectorBinding}
 * implementation.
 */
public class VectorBindingCreator implements IVectorBindingCreator {

    /**
     * Returns a new compiled binding for each call, or the shared generic instance when no
     * compiled class can be obtained.
     */
    @Override
    public IVectorBinding createBinding(Class<?> sourceClass, Class<?> targetClass) {
        Class<?> bindingClass;
        try {
            bindingClass = VectorBindingCompiler.getBindingClass(sourceClass, targetClass);
        } catch (ClassNotFoundException | IllegalArgumentException e) {
            return GenericVectorBinding.getInstance();
        }
        try {
            // The compiled class needs an accessible no-argument constructor.
            return (IVectorBinding) bindingClass.getDeclaredConstructor().newInstance();
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
            throw new IxdaRoRuntimeException(e);
        }
    }

}
