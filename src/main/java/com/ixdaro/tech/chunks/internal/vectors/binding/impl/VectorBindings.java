package com.ixdaro.tech.chunks.internal.vectors.binding.impl;

import com.ixdaro.tech.chunks.internal.vectors.binding.IVectorBinding;
import com.ixdaro.tech.chunks.internal.vectors.binding.IVectorBindingCreator;
import com.ixdaro.tech.core.internal.registry.impl.RegistryUtils;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.AllArgsConstructor;

/**
 * Utility collection of {@link IVectorBinding}s. It is meant to be used when the
 * {@code IVector} instances to bind are not necessarily of known types.
 */
public final class VectorBindings {
    private VectorBindings() {
    }

    // NOTE: the following map-like data structure is optimized for reads

    /**
     * Index of already registered vector classes.
     */
    protected static final VectorClassIndex VECTOR_CLASSES_DIC = new VectorClassIndex();

    /**
     * Index of already registered bindings.
     */
    protected static VectorBindingsProvider bindingsProvider = VectorBindingsProvider.empty();

    /**
     * Adds the given vector class to the {@link VectorClassIndex}.
     *
     * @param clazz the vector class to add
     * @return The index associated with the class
     */
    public static final synchronized int addVectorClass(Class<?> clazz) {
        // Registers the class, or finds its existing position, under the class lock so the index
        // and the provider stay in step.
        final int clazzId = VECTOR_CLASSES_DIC.index(clazz);
        // A new class is always appended, so its index equals size - 1. An already known class
        // keeps its earlier, smaller position and triggers no rebuild.
        if (clazzId == VECTOR_CLASSES_DIC.size() - 1) { // if the last added class is the one we just indexed, it means this class has not been indexed yet
            // The provider is replaced by a new object rather than changed in place, so
            // unsynchronized readers of getBinding always see a complete matrix.
            bindingsProvider = VectorBindingsProvider.rebuild(VECTOR_CLASSES_DIC, bindingsProvider);
        }
        return clazzId;
    }

    /**
     * Adds a binding for the given vector classes.
     *
     * @param from    the source vector class
     * @param to      the target vector class
     * @param binding the binding to use
     */
    public static final synchronized void addVectorBinding(Class<?> from, Class<?> to, IVectorBinding binding) {
        // Both classes are registered first so that the provider matrix covers their indices
        // before the explicit binding is stored.
        final int fromId = addVectorClass(from);
        final int toId = addVectorClass(to);
        bindingsProvider = bindingsProvider.addBinding(fromId, toId, binding);
    }

    /**
     * @param from index of source vector class in classes dictionary
     * @param to   index of target vector class in classes dictionary
     * @return binding between source and target vector classes
     */
    public static final IVectorBinding getBinding(final int from, final int to) {
        // Reads without locking. An index outside the current matrix yields the generic binding
        // instead of throwing.
        return bindingsProvider.getBinding(from, to);
    }

    /**
     * A provider of {@link IVectorBinding}.
     */
    @AllArgsConstructor
    protected static class VectorBindingsProvider {

        /**
         * The bindings between vector classes.
         */
        protected final IVectorBinding[][] bindings;

        /**
         * The {@link IVectorBindingCreator} to use to create missing bindings.
         */
        protected final IVectorBindingCreator bindingCreator;

        /**
         * @return an empty {@link VectorBindingsProvider} object
         */
        public static VectorBindingsProvider empty() {
            // The creator is taken from the registry once and carried unchanged through every
            // later rebuild and addBinding.
            return new VectorBindingsProvider(new IVectorBinding[0][], RegistryUtils.getRegistry().create(IVectorBindingCreator.class));
        }

        /**
         * Creates a new {@link VectorBindingsProvider} object from existing vector bindings.
         *
         * @param classIndex latest vector class index
         * @param previous   previous vector bindings provider
         * @return a new instance including all bindings for the vector classes found in the index
         */
        public static VectorBindingsProvider rebuild(final VectorClassIndex classIndex, VectorBindingsProvider previous) {
            final int numClasses = classIndex.size();

            // Rows beyond the old length come back null from copyOf and get a fresh row. Existing
            // rows are widened, so bindings already in place, including explicit ones, are kept.
            final IVectorBinding[][] newBindings = Arrays.copyOf(previous.bindings, numClasses);
            for (int i = 0; i < numClasses; i++) {
                if (newBindings[i] == null) {
                    newBindings[i] = new IVectorBinding[numClasses];
                } else {
                    newBindings[i] = Arrays.copyOf(previous.bindings[i], numClasses);
                }
            }
            // Only empty cells are filled. With 2 known classes and a third added, the 5 new cells
            // in row 2 and column 2 are created and the 4 old cells stay.
            for (int i = 0; i < numClasses; i++) {
                for (int j = 0; j < numClasses; j++) {
                    if (newBindings[i][j] == null) {
                        newBindings[i][j] = previous.bindingCreator.createBinding(classIndex.get(i), classIndex.get(j));
                    }
                }
            }

            return new VectorBindingsProvider(newBindings, previous.bindingCreator);
        }

        /**
         * Adds a new {@link IVectorBinding} between a source and a target vector classes.
         *
         * @param source  the source vector class
         * @param target  the target vector class
         * @param binding the binding to add
         * @return a new instance which includes the given binding
         */
        public VectorBindingsProvider addBinding(final int source, final int target, final IVectorBinding binding) {
            // Copies every row so that the previous provider, which readers may still hold, is
            // never changed.
            final int numClasses = bindings.length;
            final IVectorBinding[][] newBindings = Arrays.copyOf(bindings, numClasses);
            for (int i = 0; i < numClasses; i++) {
                newBindings[i] = Arrays.copyOf(bindings[i], numClasses);
            }
            // The indices come from addVectorClass, so they lie inside the rebuilt matrix.
            newBindings[source][target] = binding;

            return new VectorBindingsProvider(newBindings, bindingCreator);
        }

        /**
         * @param source index of source vector class in classes dictionary
         * @param target index of target vector class in classes dictionary
         * @return binding between source and target vector classes
         */
        public IVectorBinding getBinding(int source, int target) {
            if (!hasBinding(source, target)) {
                return GenericVectorBinding.getInstance();
            }
            return bindings[source][target];
        }

        /**
         * @param a index of vector class in classes dictionary
         * @param b index of vector class in classes dictionary
         * @return whether a binding exists between {@code a} and {@code b} at once
         */
        protected boolean hasBinding(int a, int b) {
            // Guards against indices from a class added after this provider was built, and against
            // negative ids.
            if (a < 0 || a >= bindings.length) {
                return false;
            } else {
                return b >= 0 && b < bindings[a].length;
            }
        }

    }

    /**
     * Index of known vector classes providing index to position mapping.
     */
    private static class VectorClassIndex {

        /**
         * The added {@link Class} instances in the current index.
         */
        private final List<Class<?>> loadedClasses;

        public VectorClassIndex() {
            // A copy-on-write list lets get and size run without the lock while addVectorClass
            // appends under it.
            this.loadedClasses = new CopyOnWriteArrayList<>();
        }

        /**
         * Adds a class to the index and returns its associated position.
         *
         * @param vectorClass The class to index
         * @return The index associated with the class.
         */
        public int index(Class<?> vectorClass) {
            // Linear lookup by equality. A class that is already present keeps its first position,
            // so ids are stable.
            int position = this.loadedClasses.indexOf(vectorClass);
            if (position < 0) {
                this.loadedClasses.add(vectorClass);
                return this.loadedClasses.size() - 1;
            }
            return position;
        }

        /**
         * @param position the position
         * @return the vector class at the given position in this index
         */
        public Class<?> get(int position) {
            return this.loadedClasses.get(position);
        }

        /**
         * @return the number of vector classes in this index
         */
        public int size() {
            return this.loadedClasses.size();
        }

    }

}
