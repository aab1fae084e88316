package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IFactory;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.log.MessagesComposer;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Logger;

/**
 * A simple implementation of IFactory which instantiates the implementation class when requested
 * by the registry.
 *
 * @see IFactory
 */
public class Factory<T> implements IFactory<T> {

	private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;

	private static final Logger OLD_LOGGER = MessagesComposer.getLogger(
			Factory.class);

	/**
	 * The implementation class associated to this entry.
	 */
	protected Class<? extends T> implementationClass = null;

	/**
	 * The default parameters used for instantiation.
	 */
	protected Class[] defaultParameters = null;

	/**
	 * Cached default constructor
	 */
	protected Constructor<T> constructor = null;
	/**
	 * Cached constructors of all arities other than the vararg constructors.
	 */
	protected Constructor<T>[][] sortedConstructors;
	/**
	 * Cached vararg constructors.
	 */
	protected Constructor<T>[] varargConstructors;

	/**
	 * Statistic on the amount of created instances.
	 */
	protected final AtomicLong instantiationCount = new AtomicLong(0);

	/**
	 * Protected constructor.
	 */
	@SuppressWarnings("unused")
	protected Factory() {

	}

	/**
	 * Without default parameters the cached default constructor stays null, so create goes
	 * straight to the arity-sorted and vararg constructors.
	 */
	public <V extends T> Factory(final Class<V> implementationClass) {
		this.implementationClass = implementationClass;
		setupConstructors();
	}

	public Factory(final Class<T> implementationClass, final Class[] parms) {
		this.defaultParameters = parms;
		this.implementationClass = implementationClass;
		try {
			// A lookup failure is logged rather than thrown, leaving constructor null so create
			// falls back to the arity search.
			this.constructor = implementationClass.getConstructor(defaultParameters);
		} catch (final Exception e) {
			LoggerSwitcher.severe(OLD_LOGGER, LOGGER,
					() -> MessageUtil.formMessage(
							"An error occurred retrieving the default constructor for {0}, params={1}",
							implementationClass,
							parms), e);
		}
		// Runs even when the default constructor lookup failed, so the other constructors stay
		// usable.
		setupConstructors();
	}

	protected void setupConstructors() {
		try {
			final Constructor[] constructors;
			// Starting at -1 gives a zero-length sortedConstructors array when only vararg
			// constructors exist.
			int maxsize = -1;
			final Map<Integer, List<Constructor>> cs = new HashMap<>();
			final List<Constructor> vcs = new ArrayList<>();
			constructors = implementationClass.getConstructors();

			for (Constructor c : constructors) {
				final int l = c.getParameterTypes().length;
				// A vararg constructor is kept out of the arity table, so it is only tried after
				// every fixed-arity match has failed.
				if (l > 0 && c.isVarArgs()) {
					vcs.add(c);
				} else {
					List<Constructor> lc = cs.get(c.getParameterTypes().length);
					if(lc == null){
						lc = new ArrayList();
						cs.put(l, lc);
					}
					lc.add(c);
					if(l > maxsize){
						maxsize = c.getParameterTypes().length;
					}
				}
			}
			// Indexed by arity, so an arity with no constructor leaves a null slot; create checks
			// for it. Example: arities 0 and 2 give length 3 with slot 1 null.
			sortedConstructors = new Constructor[maxsize+1][];
			for(Map.Entry<Integer, List<Constructor>> constructorEntry : cs.entrySet()){
				final List<Constructor> cList = constructorEntry.getValue();
				final Constructor[] ck = new Constructor[cList.size()];
				cList.toArray(ck);
				sortedConstructors[constructorEntry.getKey()] = ck;
			}
			varargConstructors = new Constructor[vcs.size()];
			vcs.toArray(varargConstructors);
		} catch (final Exception e) {
			// On failure the arrays can stay null; create checks both before use.
			LoggerSwitcher.warning(OLD_LOGGER, LOGGER,
					() -> MessageUtil.formMessage("Could not setup factory constructors.",
							implementationClass), e);
		}
	}

	/**
	 * Create an instance using the parameters specified.
	 *
	 * @param params Parameters matching the implementation class constructor.
	 */
	@Override
	public T create(final Object... params) throws IxdaRoRuntimeException {
		Exception lastException = null;
		// First Try Default Constructor
		if (this.constructor != null && this.constructor.getParameterTypes().length == params.length) {
			try {
				return this.constructor.newInstance(params);
			} catch (final Exception e) {
				lastException = e;
			} finally {
				// Counts only a successful instantiation; the finally block also runs on the
				// successful return.
				if (lastException == null) {
					instantiationCount.incrementAndGet();
				}
			}
		}

		// Try the non-vararg constructors that have the correct number of parameters
		if(sortedConstructors!=null && params.length < sortedConstructors.length){
			if(sortedConstructors[params.length]!=null){
				for (Constructor<T> c : sortedConstructors[params.length]) {
					try {
						boolean matches = true;
						for (int i = 0; i < params.length; ++i) {
							// A null argument matches any parameter type, so with overloads the
							// first constructor in the array wins.
							if (params[i] != null &&
									!compatiblePrimitives(c.getParameterTypes()[i], params[i]) &&
									!c.getParameterTypes()[i].isAssignableFrom(params[i].getClass())) {
								matches = false;
								break;
							}
						}
						if (matches) {
							final T instance = c.newInstance(params);
							instantiationCount.incrementAndGet();
							return instance;
						}
					} catch (final Exception ee) {
						// The failure is kept and the next candidate is tried; only the last
						// failure is reported.
						lastException = ee;
					}
				}
			}
		}


		// Last Resort, look at potential matches with varargs.
		if (varargConstructors != null) {
			boolean usingEllipses;

			for (Constructor<T> varargConstructor : varargConstructors) {
				usingEllipses = true;
				final int numParams = varargConstructor.getParameterTypes().length;
				if (params.length < numParams - 1) {
					// not enough arguments for the fixed leading parameters
					continue;
				}
				final Class<?> lastParamType =
						varargConstructor.getParameterTypes()[numParams - 1].getComponentType();
				// The vararg element type is inferred from the first non-null trailing argument;
				// all-null or absent trailing arguments count as assignable.
				final Class<?> lastArgType = getArrayType(numParams - 1, params);
				final boolean isAssignable = lastArgType == null
						|| lastParamType.isAssignableFrom(lastArgType);
				if (!isAssignable) {
					// Otherwise the trailing argument may be an array passed whole, accepted when
					// its component type fits.
					if (!lastArgType.isArray() || !lastParamType.isAssignableFrom(
							lastArgType.getComponentType())) {
						continue;
					} else {
						usingEllipses = false;
					}
				}

				// Example: a (String, Object...) constructor called with ("a", 1, 2) gives ps =
				// {"a", [1, 2]} with s = 3 - 2 + 1 = 2.
				final Object[] ps = new Object[numParams];
				System.arraycopy(params, 0, ps, 0, numParams - 1);
				final int s = usingEllipses
						? params.length - numParams + 1
						: Array.getLength(params[params.length - 1]);
				final Object last = Array.newInstance(lastParamType, s);
				try {
					if (usingEllipses) {
						System.arraycopy(params, numParams - 1, last, 0, s);
					} else {
						System.arraycopy(params[params.length - 1], 0, last, 0, s);
					}

					ps[numParams - 1] = last;

					final T instance = varargConstructor.newInstance(ps);
					instantiationCount.incrementAndGet();
					return instance;
				} catch (final Exception e) {
					lastException = e;
				}
			}
		}

		// No candidate was even attempted, which is reported differently from a constructor that
		// threw.
		if (lastException == null) {
			throw new IxdaRoRuntimeException("No constructor found for {0} with params {1}",
					implementationClass,
					Arrays.asList(params));
		}
		// A runtime exception of this type from the candidate is rethrown as is, not wrapped.
		if (lastException instanceof IxdaRoRuntimeException) {
			throw (IxdaRoRuntimeException) lastException;
		}

		throw new IxdaRoRuntimeException(lastException,
				"Factory instantiation error for {0} with params {1}",
				implementationClass,
				Arrays.asList(params));
	}

	/**
	 * Determine the array type to determine which Varargs array was passed in.
	 *
	 * @param index Which argument begins all varargs.
	 * @param param Arguments to inspect, starting at {@code index}.
	 * @return Class of the first non-null argument from {@code index}. null if cannot be determined.
	 */
	protected Class<?> getArrayType(final int index, final Object... param) {
		// Returns null when index is at or past the end, e.g. no arguments for the vararg part.
		for (int i = index; i < param.length; i++) {
			if (param[i] != null) {
				return param[i].getClass();
			}
		}
		return null;
	}

	/**
	 * Indicate whether a constructor argument and a given value are compatible wrt their primitive
	 * types. For example, an int.class param is considered compatible with a built-in integer
	 * value.
	 *
	 * @param constructorArgumentClass The class required by a constructor argument.
	 * @param argument The value used as an argument to {@link #create}.
	 * @return {@code true} if both parameters match a same pair of primitive and wrapper classes.
	 */
	protected boolean compatiblePrimitives(final Class<?> constructorArgumentClass, final Object argument) {
		// Only exact wrapper classes match, so an Integer is never accepted for a long parameter.
		if (!constructorArgumentClass.isPrimitive()) {
			// A constructor argument that is not a primitive is irrelevant to this method.
			return false;
		} else if (argument == null) {
			// null is not associated to a primitive value.
			return false;
		}
		final Class<?> argumentClass = argument.getClass();
		// Arguments are passed as objects, so primitives always arrive boxed.
		assert !argumentClass.isPrimitive() : "The Registry should never be called with primitive arguments";

		if (int.class == constructorArgumentClass) {
			return Integer.class == argumentClass;
		} else if (boolean.class == constructorArgumentClass) {
			return Boolean.class == argumentClass;
		} else if (byte.class == constructorArgumentClass) {
			return Byte.class == argumentClass;
		} else if (char.class == constructorArgumentClass) {
			return Character.class == argumentClass;
		} else if (short.class == constructorArgumentClass) {
			return Short.class == argumentClass;
		} else if (long.class == constructorArgumentClass) {
			return Long.class == argumentClass;
		} else if (float.class == constructorArgumentClass) {
			return Float.class == argumentClass;
		} else if (double.class == constructorArgumentClass) {
			return Double.class == argumentClass;
		} else {
			// Reached for void.class, the only primitive not listed above.
			throw new IxdaRoRuntimeException(
					"Unrecognized primitive type: " + constructorArgumentClass);
		}
	}

	/**
	 * Retrieve the implementation class managed by this wrapper.
	 *
	 * @return The implementation class.
	 */
	public Class getImplementationClass() {
		return this.implementationClass;
	}

	/**
	 * Retrieve the number of times this factory has created instances.
	 *
	 * @return The number of instances.
	 */
	@Override
	public long getInstantiationCount() {
		return this.instantiationCount.get();
	}

	@Override
	public String toString() {
		return "Factory using implementation " + this.implementationClass;
	}
}
