package com.ixdaro.tech.aggregation.internal.store.impl;

import com.ixdaro.tech.aggregation.api.IAggregationBinding;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStore;
import com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.dictionaries.avinternal.Dictionary;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Arrays;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;

/**
 * {@link com.ixdaro.tech.aggregation.internal.store.IAggregateStoreBinding}
 * byte code compilation.
 */
public final class AggregateStoreBindingCompiler {

	/**
	 * Maps each distinct sequence of binding classes to a stable integer key that also names the
	 * compiled class.
	 */
	private static final CompilationDictionary DIC = new CompilationDictionary();
	/**
	 * Indexed by compilation key; grown by doubling in resizeCacheIfNeeded, starting at 8 slots.
	 */
	private static Constructor<? extends IAggregateStoreBinding>[] CACHE = new Constructor[8];

	private AggregateStoreBindingCompiler() {
		// nothing
	}

	/**
	 * @param destination The aggregate store to bind in
	 * @param bindings    The individual column bindings
	 * @return The compiled binding
	 */
	public static IAggregateStoreBinding getBinding(final IAggregateStore destination,
			final IAggregationBinding[] bindings) {
		// The key depends only on the classes of the bindings, so stores with the same binding
		// types share one compiled class.
		int compilationKey = DIC.getPosition(bindings);
		if (compilationKey < 0) {
			// -- DOUBLE CHECKED LOCKING --
			synchronized (DIC) {
				// map is called under the lock so two threads cannot register the same class
				// sequence under different keys.
				compilationKey = DIC.map(bindings);
			}
		}
		// Must run before the cache read, or a new key past the current length would index out of
		// bounds.
		resizeCacheIfNeeded(compilationKey);

		Constructor<? extends IAggregateStoreBinding> compiled = CACHE[compilationKey];

		if (compiled == null) {
			// -- DOUBLE CHECKED LOCKING --
			synchronized (AggregateStoreBindingCompiler.class) {
				// Re-read under the lock so that a class compiled by another thread meanwhile is
				// not compiled twice under the same name.
				compiled = CACHE[compilationKey];
				if (compiled == null) {
					final String className = AggregateStoreBindingCompiler.class.getPackage().getName()
							+ ".CompiledAggregateStoreBinding_"
							+ compilationKey;
					// The class name ends with the key, so each key must be compiled only once;
					// defining the same name again would fail.
					final Class<? extends IAggregateStoreBinding> compiledClass =
							compile(className, (Class[]) DIC.read(compilationKey));
					try {
						compiled = compiledClass.getConstructor(
								IAggregateStore.class, IAggregationBinding[].class);
					} catch (final Exception e) {
						throw new IxdaRoRuntimeException("Could not instantiate aggregation binding for " + Arrays.toString(bindings), e);
					}
					CACHE[compilationKey] = compiled;
				}
			}
		}

		try {
			// A new binding instance is built on every call; only the constructor is cached.
			return compiled.newInstance(destination, bindings);
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException("Could not instantiate aggregation binding for " + Arrays.toString(bindings), e);
		}
	}

	/**
	 * Resizes the cache if needed
	 *
	 * @param compilationKey Position of the requested compilation
	 */
	private static void resizeCacheIfNeeded(final int compilationKey) {
		// The length is doubled until the key fits, e.g. key 20 with length 8 grows to 16, then to
		// 32.
		if (compilationKey >= CACHE.length) {
			synchronized (AggregateStoreBindingCompiler.class) {
				int newLength = CACHE.length;
				while (compilationKey >= newLength) {
					newLength <<= 1;
				}
				CACHE = Arrays.copyOf(CACHE, newLength);
			}
		}
	}

	/**
	 * Compiles a binding for an aggregate store with the given column bindings.
	 *
	 * @param className Fully qualified class name to give to the compiled binding
	 * @param classes   Individual column binding types
	 * @return The compiled aggregate store binding
	 */
	private static Class<? extends IAggregateStoreBinding> compile(final String className,
			final Class<? extends IAggregationBinding>[] classes) {
		try {
			final ClassPool classPool = ClassPool.getDefault();

			final CtClass baseClass = classPool.get(AAggregateStoreBinding.class.getName());
			final CtClass storeClass = classPool.get(IAggregateStore.class.getName());
			final CtClass arrayClass = classPool.get(IAggregationBinding[].class.getName());

			// One field per column binding, typed with its concrete class so the generated calls
			// are not made through the interface.
			final CtClass cls = classPool.makeClass(className, baseClass);

			for (int b = 0; b < classes.length; ++b) {
				final Class<? extends IAggregationBinding> bindingClass = classes[b];

				final String fieldName = "binding_" + b;
				final CtClass fieldClass = classPool.get(bindingClass.getName());

				final CtField field = new CtField(fieldClass, fieldName, cls);
				cls.addField(field);
			}
			cls.addConstructor(CtNewConstructor.make(
					new CtClass[]{storeClass, arrayClass},
					new CtClass[0],
					getConstructorSrc(classes),
					cls));
			// Each generated method calls the same method on every column binding in column order.
			cls.addMethod(CtNewMethod.make(getCopySrc(classes), cls));
			cls.addMethod(CtNewMethod.make(getBatchCopySrc(classes), cls));
			cls.addMethod(CtNewMethod.make(getAggregateSrc(classes), cls));
			cls.addMethod(CtNewMethod.make(getBatchAggregateSrc(classes), cls));
			cls.addMethod(CtNewMethod.make(getDisaggregateSrc(classes), cls));

			final Class<? extends IAggregateStoreBinding> javaClass =
					(Class<? extends IAggregateStoreBinding>) cls.toClass(AggregateStoreBindingCompiler.class);
			return javaClass;
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException("Could not compile class.", e);
		}
	}

	/**
	 * @param classes Individual column binding classes
	 * @return Java source for the constructor implementation, where package are fully qualified
	 */
	public static String getConstructorSrc(final Class<? extends IAggregationBinding>[] classes) {
		final StringBuilder sb = new StringBuilder();
		sb.append("{\n");
		// $1 and $2 are the two constructor parameters, the store and the binding array, passed to
		// the AAggregateStoreBinding constructor.
		sb.append("super($1, $2);\n");

		for (int b = 0; b < classes.length; ++b) {
			final Class<? extends IAggregationBinding> binding = classes[b];
			final String fieldName = "binding_" + b;
			// Each field is cast to the class it was registered with, which holds because the key
			// was built from these same bindings' classes.
			sb.append("this.").append(fieldName)
					.append(" = (").append(binding.getName()).append(") $2[").append(b).append("];\n");
		}

		sb.append("}");
		return sb.toString();
	}

	/**
	 * @param bindings Individual column bindings classes
	 * @return Java source for the copy implementation, where package are fully qualified
	 */
	public static String getCopySrc(final Class<? extends IAggregationBinding>[] bindings) {
		final StringBuilder sb = new StringBuilder();
		sb.append("public void copy(int from, int to) {\n");

		for (int b = 0; b < bindings.length; ++b) {
			final String fieldName = "binding_" + b;
			sb.append("this.").append(fieldName).append(".copy(from, to);\n");
		}

		sb.append("}");
		return sb.toString();
	}

	/**
	 * @param bindings Individual column bindings classes
	 * @return Java source for the copy implementation, where package are fully qualified
	 */
	public static String getBatchCopySrc(final Class<? extends IAggregationBinding>[] bindings) {
		final StringBuilder sb = new StringBuilder();
		sb.append("public void copy(int[] mapping, int length) {\n");

		for (int b = 0; b < bindings.length; ++b) {
			final String fieldName = "binding_" + b;
			sb.append("this.").append(fieldName).append(".copy(mapping, length);\n");
		}

		sb.append("}");
		return sb.toString();
	}

	/**
	 * @param bindings Individual column bindings classes
	 * @return Java source for the aggregate implementation, where package are fully qualified
	 */
	public static String getAggregateSrc(final Class<? extends IAggregationBinding>[] bindings) {
		final StringBuilder sb = new StringBuilder();
		sb.append("public void aggregate(int from, int to) {\n");

		for (int b = 0; b < bindings.length; ++b) {
			final String fieldName = "binding_" + b;
			sb.append("this.").append(fieldName).append(".aggregate(from, to);\n");
		}

		sb.append("}");
		return sb.toString();
	}

	/**
	 * @param bindings Individual column bindings classes
	 * @return Java source for the aggregate implementation, where package are fully qualified
	 */
	public static String getBatchAggregateSrc(final Class<? extends IAggregationBinding>[] bindings) {
		final StringBuilder sb = new StringBuilder();
		sb.append("public void aggregate(int[] mapping, int length) {\n");

		for (int b = 0; b < bindings.length; ++b) {
			final String fieldName = "binding_" + b;
			sb.append("this.").append(fieldName).append(".aggregate(mapping, length);\n");
		}

		sb.append("}");
		return sb.toString();
	}

	/**
	 * @param bindings Individual column bindings classes
	 * @return Java source for the disaggregate implementation, where package are fully qualified
	 */
	public static String getDisaggregateSrc(final Class<? extends IAggregationBinding>[] bindings) {
		final StringBuilder sb = new StringBuilder();
		sb.append("public void disaggregate(int from, int to) {\n");

		for (int b = 0; b < bindings.length; ++b) {
			final String fieldName = "binding_" + b;
			sb.append("this.").append(fieldName).append(".disaggregate(from, to);\n");
		}

		sb.append("}");
		return sb.toString();
	}

	/**
	 * Custom dictionary for aggregation bindings
	 */
	public static class CompilationDictionary extends Dictionary<Object[]> {

		@Override
		protected int hashCode(final Object[] key) {
			int result = 1;
			for (final Object element : key) {
				// Hashes the element classes rather than the elements, matching equals and
				// storeKey, which also compare only classes.
				result = 31 * result + (element == null ? 0 : element.getClass().hashCode());
			}
			return result;
		}

		@Override
		protected boolean equals(final Object[] key, final int address) {
			// No length check is made: only arrays of the same class sequence are expected to be
			// equal, and a shorter stored array would throw here.
			final Object[] classArray = read(address);
			for (int c = 0; c < key.length; c++) {
				if (!classArray[c].equals(key[c].getClass())) {
					return false;
				}
			}
			return true;
		}

		@Override
		protected void storeKey(final int address, final Object[] key, final int hash) {
			// Only the classes are stored, so the dictionary keeps no reference to the binding
			// instances.
			final Object[] classArray = new Class[key.length];

			for (int c = 0; c < key.length; c++) {
				classArray[c] = key[c].getClass();
			}

			Array.set(keys, address, classArray);
			hashes[address] = hash;
		}

	}
}
