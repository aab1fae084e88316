package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.registry.IFactory;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reflection-based implementation of {@link IFactory}. Instances are created by picking a public
 * constructor of the implementation class that is compatible with the given parameters. The
 * implementation class can be accessed through the {@link #getImplementationClass()} method.
 *
 *
 * @see IFactory
 */
public class Factory<T> implements IFactory<T> {

  private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;
  private static final Logger OLD_LOGGER = LoggerFactory.getLogger(Factory.class);

  /** the implementation class */
  protected Class<? extends T> implementationClass = null;

  /** the types of objects needed for a default constructor */
  protected Class[] defaultParameters = null;

  /** the object's default constructor */
  protected Constructor<T> constructor = null;

  // non-vararg constructors, indexed by their number of parameters
  protected Constructor<T>[][] sortedConstructors;

  // makes a simple assumption that vararg is at end
  protected Constructor<T>[] varargConstructors;

  /** current count of instantiations */
  protected final AtomicLong instantiationCount = new AtomicLong(0);

  protected Factory() {
    // hidden empty constructor
  }

  /**
   * Explicit constructor
   *
   * @param implementationClass
   *            the implementation class
   */
  public <V extends T> Factory(final Class<V> implementationClass) {
    this.implementationClass = implementationClass;

    setupConstructors();
  }

  /**
   * Explicit constructor
   *
   * @param implementationClass
   *            the implementation class
   * @param parms
   *            the parameter types of the constructor needed for an object construction
   */
  @SuppressWarnings("unchecked")
  public Factory(final Class<T> implementationClass, final Class[] parms) {
    this.defaultParameters = parms;
    this.implementationClass = implementationClass;

    // Initialize the Constructor needed
    try {
      // A missing constructor is only logged; constructor stays null and create falls back to the
      // other matching strategies.
      this.constructor = implementationClass.getConstructor(defaultParameters);
    } catch (final Exception e) {
      LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atError().setCause(e).log(() -> MessageUtil.formMessage("" +
          "An error occurred retrieving the default constructor " +
              "for {0}, params={1}", implementationClass, parms));
    }

    setupConstructors();
  }

  /**
   * Create the constructors to use
   */
  @SuppressWarnings("unchecked")
  protected void setupConstructors() {
    try {
      int maxsize = -1;
      final Map<Integer, List<Constructor>> cs = new HashMap<Integer, List<Constructor>>();
      final List<Constructor> vcs = new ArrayList<Constructor>();
      final Constructor[] constructors = implementationClass.getConstructors();
      for (final Constructor c : constructors) {
        final int l = c.getParameterTypes().length;
        // A vararg constructor always has at least one parameter; l > 0 only guards the check.
        if (l > 0 && c.isVarArgs()) {
          vcs.add(c);
        } else {
          List<Constructor> lc = cs.get(c.getParameterTypes().length);
          if (lc == null) {
            lc = new ArrayList<Constructor>();
            cs.put(l, lc);
          }
          lc.add(c);

          // Array size follows the largest fixed arity, e.g. constructors with 0 and 3 parameters
          // give a length of 4 with empty slots at 1 and 2.
          if (l > maxsize) {
            maxsize = c.getParameterTypes().length;
          }
        }
      }

      sortedConstructors = new Constructor[1 + maxsize][];
      for (final Map.Entry<Integer, List<Constructor>> constructor1 : cs.entrySet()) {
        final List<Constructor> cList = constructor1.getValue();

        final Constructor[] ck = new Constructor[cList.size()];
        cList.toArray(ck);

        sortedConstructors[constructor1.getKey()] = ck;
      }

      varargConstructors = new Constructor[vcs.size()];
      vcs.toArray(varargConstructors);
    } catch (final Exception e) {
      // On failure the arrays can stay null; create checks both for null before use.
      LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atWarn().setCause(e)
          .log(() -> MessageUtil.formMessage("Could not setup factory constructors.", implementationClass));
    }
  }

  @Override
  public T create(final Object... params) throws IxdaRoRuntimeException {

    // Default: we always try the default constructor first
    Exception lastException = null;
    // The default constructor is tried only when the parameter count matches exactly; its failure
    // is kept in lastException and the other strategies are still tried.
    if (constructor != null && constructor.getParameterTypes().length == params.length) {
      try {
        return constructor.newInstance(params);
      } catch (final Exception e) {
        lastException = e;
      } finally {
        if (lastException == null) {
          instantiationCount.incrementAndGet();
        }
      }
    }

    // Exact match: try to match parameter classes to constructor parameters
    if (sortedConstructors != null && params.length < sortedConstructors.length && sortedConstructors[params.length] != null) {
      constructorLoop:
      for (final Constructor<T> c : sortedConstructors[params.length]) {
        try {
          // Skip this constructor if one parameter is not assignable to the class parameter
          for (int i = 0; i < params.length; i++) {
            // A null argument is accepted for any parameter type, so the first constructor by
            // position wins; a null sent to a primitive parameter fails inside newInstance and the
            // next constructor is tried.
            if (params[i] == null || compatiblePrimitives(c.getParameterTypes()[i], params[i]) ||
                c.getParameterTypes()[i].isAssignableFrom(params[i].getClass())) {
              continue;
            }

            continue constructorLoop;
          }

          final T type = c.newInstance(params);
          instantiationCount.incrementAndGet();
          return type;
        } catch (final Exception ee) {
          lastException = ee;
        }
      }
    }

    // Try to match args of the vararg constructors, either as separate trailing arguments
    // or as a single trailing array
    if (varargConstructors != null) {
      for (final Constructor<T> varargConstructor : varargConstructors) {
        // figure out if we are using ellipses or array instantiation
        int numParams = varargConstructor.getParameterTypes().length;
        if (params.length < numParams - 1) {
          // not enough arguments for the fixed leading parameters
          continue;
        }
        // The component type of the trailing array parameter, e.g. String for String....
        Class<?> lastParamType = varargConstructor.getParameterTypes()[numParams - 1].getComponentType();
        // Uses the first non-null argument from the vararg position on. If all are null, it counts
        // as assignable and the arguments are passed as separate values.
        Class<?> lastArgType = getArrayType(numParams - 1, params);
        boolean usingEllipses = true;
        boolean isAssignable = lastArgType == null ||
                lastParamType.isAssignableFrom(lastArgType);
        if (!isAssignable) {
          // A single array argument whose component type fits is copied as the whole vararg array.
          if (lastArgType.isArray() &&
              lastParamType.isAssignableFrom(lastArgType.getComponentType())) {
            usingEllipses = false;
          } else {
            // ignore. move on to next vararg constructor
            continue;
          }
        }

        // construct the arguments by copying them in
        final Object[] ps = new Object[numParams];
        // Copies the fixed leading arguments.
        System.arraycopy(params, 0, ps, 0, ps.length - 1);

        // construct new array for all vararg parameters
        final int s = usingEllipses ? params.length - ps.length + 1 : Array.getLength(params[params.length - 1]);
        final Object last = Array.newInstance(lastParamType, s);

        try {
          if (usingEllipses) {
            System.arraycopy(params, numParams - 1, last, 0, s);
          } else {
            System.arraycopy(params[params.length - 1], 0, last, 0, s);
          }

          ps[ps.length - 1] = last;

          final T type = varargConstructor.newInstance(ps);
          instantiationCount.incrementAndGet();
          return type;
        } catch (final Exception ee) {
          lastException = ee;
        }
      }
    }

    // Error: nothing was found
    if (lastException == null) {
      throw new IxdaRoRuntimeException("No constructor found for {0} with params {1}", implementationClass, Arrays.asList(params));
    }

    if (lastException instanceof IxdaRoRuntimeException ixdaRoRuntimeException) {
      throw ixdaRoRuntimeException;
    }

    throw new IxdaRoRuntimeException(lastException, "Factory instantiation error for {0} with params {1}", implementationClass, Arrays.asList(params));
  }

  /**
   * Get the array class from the varargs
   *
   * @param index the index of the arguments
   * @param param the parameters to use
   * @return the array object type in the parameters starting at the index, or null if all parameters are null
   */
  protected Class<?> getArrayType(final int index, final Object... param) {
    for (int i = index; i < param.length; i++) {
      if (param[i] != null) {
        return param[i].getClass();
      }
    }
    return null;
  }

  /**
   * Return true if the argument's class is compatible and non-null with the constructor's
   * argument class which is a primitive.
   **/
  protected boolean compatiblePrimitives(final Class<?> constructorArgumentClass, final Object argument) {
    if (!constructorArgumentClass.isPrimitive()) {
      return false;
    }
    if (argument == null) {
      return false;
    }

    final Class<?> argumentClass = argument.getClass();
    // Boxed arguments are compared by exact wrapper class, so no widening happens: an Integer does
    // not match a long parameter.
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
      throw new IxdaRoRuntimeException("Unrecognized primitive type: " + constructorArgumentClass);
    }
  }

  /**
   * Getter for the implementation class
   *
   * @return the class of which instantiation is performed
   */
  public Class getImplementationClass() {
    return implementationClass;
  }

  @Override
  public long getInstantiationCount() {
    return instantiationCount.get();
  }

  @Override
  public String toString() {
    return "Factory using implementation " + implementationClass;
  }
}
