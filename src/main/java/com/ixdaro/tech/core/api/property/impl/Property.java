package com.ixdaro.tech.core.api.property.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.property.ICompilableProperty;
import com.ixdaro.tech.core.api.property.ICompiledProperty;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.internal.property.impl.APropertySerializer;
import com.ixdaro.tech.core.internal.property.impl.ArrayLastElementProperty;
import com.ixdaro.tech.core.internal.property.impl.ArrayProperty;
import com.ixdaro.tech.core.internal.property.impl.BeanPropertyCompiler;
import com.ixdaro.tech.core.internal.property.impl.CompiledAndChainProperty;
import com.ixdaro.tech.core.internal.property.impl.CompiledProperty;
import com.ixdaro.tech.core.internal.property.impl.DynamicProperty;
import com.ixdaro.tech.core.internal.property.impl.ListLastElementProperty;
import com.ixdaro.tech.core.internal.property.impl.ListProperty;
import com.ixdaro.tech.core.internal.property.impl.MapProperty;

import jakarta.annotation.Nullable;

import java.io.ObjectStreamException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.EqualsAndHashCode;

/**
 * An implementation of the {@link IProperty} that can be accessible from a Bean or a map using the standard way.
 */
@EqualsAndHashCode(callSuper = true)
public final class Property
		extends BaseProperty
		implements ICompilableProperty {
	
	/**
	 * Generated unique id.
	 */
	private static final long serialVersionUID = 679029002481629L;
	
	/** The compiled property used if compilation failed. */
	private static final ICompiledProperty FAILED_COMPILATION = new UnsupportedCompilation();
	
	/*
	 * TRANSIENT FIELDS
	 */
	/** The cache of the compiled instances. */
	transient ConcurrentMap<Class, ICompiledProperty> compilationCache;
	/** The last compiled property used, kept for its target class. */
	transient ICompiledProperty<?> currentCompilation;
	
	// EXCEPTION FIELDS
	private transient IxdaRoRuntimeException noGetterException;
	/**
	 * These exceptions are built lazily and reused on each failure, so repeated failures do not
	 * allocate new exceptions.
	 */
	private transient IxdaRoRuntimeException notIterableException;
	private transient IxdaRoRuntimeException javaBeanUnsupportedException;
	private transient IxdaRoRuntimeException compilationFailureException;
	
	/**
	 * The constructor.
	 */
	public Property() { initialize(); }
	
	/**
	 * The constructor.
	 * 
	 * @param name the name of the property
	 */
	public Property(String name) { this(name, name); }
	
	/**
	 * The constructor.
	 * 
	 * @param name       the name of the property
	 * @param expression the unparsed string expression
	 */
	public Property(String name, String expression) { this(name, expression, null); }
	
	/**
	 * The constructor.
	 * 
	 * @param name          the name of the property
	 * @param expression    the expression to parse for the property
	 * @param propertyChain the chain of sub-properties, or {@code null}
	 */
	public Property(String name, String expression, @Nullable List<IProperty> propertyChain) {
		super(name, expression, propertyChain);
		initialize();
	}
	
	/*
	 * INITIALIZER METHOD
	 */
	
	/**
	 * The common initialization method.
	 */
	private void initialize() {
		// The cache is transient, so it is rebuilt lazily in compileFor after deserialization as
		// well as here.
		compilationCache = new ConcurrentHashMap<>(4);
	}
	
	// ICompilableProperty
	
	@Override
	public Property copy() { return new Property(name, expression, propertyChain == null ? null : new ArrayList<>(propertyChain)); }
	
	// BaseProperty
	
	@Override
	protected IProperty newProperty(String name) { return new Property(name); }
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> ICompiledProperty<T> compileFor(final Class<T> cls) throws IxdaRoRuntimeException {
		if (cls == null) {
			throw new NullPointerException("Cannot compile property for a null class.");
		}
		// Deserialization skips the constructor, so the transient cache is null until it is first
		// used.
		if (compilationCache == null)
		// compute cache in case of deserialization
			initialize();
		// get property
		ICompiledProperty<T> compiled = (ICompiledProperty<T>) compilationCache.get(cls);
		if (compiled == FAILED_COMPILATION || compiled == null) {
			if (compiled == FAILED_COMPILATION) {
				// A class that failed once fails again from here without another compile attempt,
				// because the marker stays in the cache.
				throwWithFailedCompilation(cls);
			}
			compiled = doCompile(cls);
			// putIfAbsent keeps the first result when threads race, so every caller receives the
			// same compiled instance for a class.
			final ICompiledProperty<T> previous = compilationCache.putIfAbsent(cls, compiled);
			if (previous != null) {
				compiled = previous;
			}
		}
		// return result
		return compiled;
	}
	
	private <T> void throwWithFailedCompilation(final Class<T> cls) {
		if (compilationFailureException == null) {
			compilationFailureException = new IxdaRoRuntimeException("Property [" + name + ", " + expression + "] could not be compiled for " + cls + ".");
		}
		throw compilationFailureException;
	}
	
	@SuppressWarnings("unchecked")
	private <T> ICompiledProperty<T> doCompile(final Class<T> cls) {
		// property chain
		if (propertyChain != null) {
			// Chains take priority, so a bracketed single property compiles through its chain even
			// if index or getter fields are set.
			return doCompilePropertyChain(cls);
		}
		// list or array or map
		if (index != Integer.MIN_VALUE) {
			return doCompileListOrArray(cls);
		}
		// Maps are checked before beans, so a map subclass is read by key and its getters are not
		// used.
		if (Map.class.isAssignableFrom(cls)) {
			return (ICompiledProperty<T>) new MapProperty<>(name, expression, (Class) cls);
		}
		// Java Beans
		return doCompileJavaBean(cls);
	}
	
	@SuppressWarnings("unchecked")
	private <T> ICompiledProperty<T> doCompilePropertyChain(final Class<T> cls) {
		// Only the head is compiled for the target class; the remaining elements are handed over
		// uncompiled because their target types depend on runtime values.
		if (propertyChain.get(0) instanceof ICompilableProperty) {
			final ICompilableProperty compilableProperty = (ICompilableProperty) propertyChain.get(0);
			if (propertyChain.size() > 1) {
				final IProperty[] rem = new IProperty[propertyChain.size() - 1];
				for (int i = 1; i < propertyChain.size(); i++) {
					rem[i - 1] = propertyChain.get(i);
				}
				return new CompiledAndChainProperty<>(name, expression, cls, compilableProperty.compileFor(cls), rem);
			}
			return compilableProperty.compileFor(cls);
		}
		// A head that cannot be compiled falls back to a dynamic property that resolves at access
		// time.
		return new DynamicProperty<>(name, expression, cls);
	}
	
	private <T> ICompiledProperty<T> doCompileListOrArray(final Class<T> cls) {
		if (List.class.isAssignableFrom(cls)) {
			// The MAX_VALUE sentinel comes from parsing "last()".
			if (index == Integer.MAX_VALUE) {
				return new ListLastElementProperty<>(name, (Class) cls);
			}
			return new ListProperty<>(name, index, (Class) cls);
		}
		// Only reference arrays match; primitive arrays such as int[] are not assignable to
		// Object[] and fall through to the error.
		if (Object[].class.isAssignableFrom(cls)) {
			if (index == Integer.MAX_VALUE) {
				return new ArrayLastElementProperty<>(name, cls);
			}
			return new ArrayProperty<>(name, index, cls);
		}
		if (notIterableException == null) {
			notIterableException = new IxdaRoRuntimeException("Property [" + name + ", " + expression + "] cannot operate, target is not an array nor a list: " + cls + ".");
		}
		throw notIterableException;
	}
	
	private <T> ICompiledProperty<T> doCompileJavaBean(final Class<T> cls) {
		// Both names are set together in parseSingleProperty, so they are null only for index or
		// chain properties.
		if (getterName != null && setterName != null) {
			try {
				final Method getter = resolveGetter(cls);
				final Method setter = setterMethod(cls);
				return BeanPropertyCompiler.compile(getterName, expression, cls, getter, setter);
			} catch (final Exception e) {
				// The failure is recorded so that later calls for this class throw the cached
				// exception without retrying reflection.
				compilationCache.putIfAbsent(cls, FAILED_COMPILATION);
				if (e instanceof IxdaRoRuntimeException) throw (IxdaRoRuntimeException) e;
				throw new IxdaRoRuntimeException("Error compiling " + this + " for " + cls + ".", e);
			}
		}
		if (javaBeanUnsupportedException == null) {
			javaBeanUnsupportedException = new IxdaRoRuntimeException("Property [" + name + ", " + expression + "] does not support Java Beans.");
		}
		throw javaBeanUnsupportedException;
	}
	
	private <T> Method resolveGetter(final Class<T> cls) throws NoSuchMethodException {
		try {
			return cls.getMethod(getterName);
		} catch (final NoSuchMethodException e) {
			if (noGetterException == null) {
				// This exception is stored but the original NoSuchMethodException is thrown; the
				// caller wraps it.
				noGetterException = new IxdaRoRuntimeException("Property [" + name + ", " + expression + "] cannot find a getter method on " + cls + ".");
			}
			throw e;
		}
	}
	
	// READ
	
	@Override
	public Object getValue(final Object target) {
		// The field is read once into a local, so another thread replacing it cannot split the
		// class check from the call.
		final ICompiledProperty<?> cache = currentCompilation;
		if (target == null) {
			throw new NullPointerException("Cannot read value on null target.");
		}
		// The cache matches only the exact class; subclasses recompile, and the cache is then
		// switched to them.
		if (cache != null && cache.getTargetClass() == target.getClass()) {
			return cache.getValue(target);
		}
		final ICompiledProperty<?> compiled = compileFor(target.getClass());
		// Only the last class is remembered, so alternating target classes go through the
		// compilation cache on every call.
		currentCompilation = compiled;
		return compiled.getValue(target);
	}
	
	// WRITE
	
	@Override
	public void setValue(final Object target, final Object value) {
		final ICompiledProperty<?> cache = currentCompilation;
		if (target == null) {
			throw new NullPointerException("Cannot write value on null target.");
		}
		if (cache != null && cache.getTargetClass() == target.getClass()) {
			// noinspection unchecked
			cache.setValue(target, value);
		} else {
			final ICompiledProperty<?> compiled = compileFor(target.getClass());
			currentCompilation = compiled;
			// noinspection unchecked
			compiled.setValue(target, value);
		}
	}
	
	// Serializable
	
	/**
	 * The writeReplace method. The object to be serialized is replaced by a {@link Serializer} instance.
	 * 
	 * @return the object that represent this property before serialization
	 * @throws ObjectStreamException if a problem has occurred
	 */
	private Object writeReplace() throws ObjectStreamException { return new Serializer(getName(), getExpression()); }
	
	/*
	 * SERIALIZATION DEFINITION
	 */
	
	/**
	 * The serialization class for this class.
	 */
	static class Serializer extends APropertySerializer {
		
		/**
		 * The constructor.
		 */
		@SuppressWarnings("unused")
		public Serializer() { }
		
		/**
		 * The constructor.
		 * 
		 * @param name       the name to apply to this property
		 * @param expression the unparsed string expression
		 */
		public Serializer(String name, String expression) {
			super(name, expression);
		}
		
		@Override
		protected IProperty createProperty() {
			// A property read back from serialization loses any chain that was passed explicitly
			// to the constructor and reparses its expression.
			return new Property(name, expression);
		}
	}
	
	/**
	 * A default implementation of {@link ICompiledProperty} showing that compilation failed.
	 */
	protected static class UnsupportedCompilation extends CompiledProperty {
		
		/**
		 * Generated unique id.
		 */
		private static final long serialVersionUID = 3632900357995844077L;
		
		/**
		 * The constructor.
		 */
		public UnsupportedCompilation() {
			// This shared marker instance is only compared by identity and its methods always
			// throw.
			super(null, null, null);
		}
		
		@Override
		public Object getValue(final Object target) {
			throw new UnsupportedOperationException("Property could not be compiled.");
		}
		
		@Override
		public void setValue(final Object target, final Object value) {
			throw new UnsupportedOperationException("Property could not be compiled.");
		}
		
	}
	
}
