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

import java.io.ObjectStreamException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import lombok.EqualsAndHashCode;

import org.jspecify.annotations.Nullable;

/**
 * Equality comes from the inherited fields; the caches are transient and take no part in it.
 */
@EqualsAndHashCode(callSuper = true)
public final class Property extends BaseProperty implements ICompilableProperty {

  /** Serial version UID */
  private static final long serialVersionUID = 60200L;

  /**
   * A shared marker stored in compilationCache so that a class whose getter lookup failed is not
   * compiled again.
   */
  private static final ICompiledProperty FAILED_COMPILATION = new UnsupportedCompilation();

  // ~ Instance fields
  // --------------------------------------------------------------------------------------------
  // ---------------------------------

  transient ConcurrentMap<Class, ICompiledProperty> compilationCache;

  /** Cache to avoid read and write to retain the current class. */
  transient ICompiledProperty<?> currentCompilation;

  private transient IxdaRoRuntimeException noGetterException;
  private transient IxdaRoRuntimeException notIterableException;
  private transient IxdaRoRuntimeException javaBeanUnsupportedException;
  private transient IxdaRoRuntimeException compilationFailureException;

  // ~ Constructors
  // -----------------------------------------------------------------------------------------
  // ------------------------------

  public Property() {
    // Passes a null expression, which makes parseExpression fail when it calls split.
    this(null, null, null);
  }

  /**
   * Constructor using the name as expression.
   *
   * @param name property's name, also used as its expression.
   */
  public Property(final String name) {
    this(name, name);
  }

  /**
   * Constructor.
   *
   * @param name property's name.
   * @param expression the expression to retrieve a value from objects.
   */
  public Property(final String name, final String expression) {
    this(name, expression, null);
  }

  /**
   * Constructor.
   *
   * @param name property's name.
   * @param expression the expression to retrieve a value from objects.
   * @param propertyChain sequence of subproperties.
   */
  public Property(
      final String name, final String expression, @Nullable final List<IProperty> propertyChain) {
    super(name, expression, propertyChain);

    // The cache is rebuilt here and also lazily in compileFor, because transient fields are null
    // after deserialization.
    initialize();
  }

  /** Initialize all the transient fields. */
  private void initialize() {
    this.compilationCache = new ConcurrentHashMap<>(4);
  }

  // ~ Methods
  // -------------------------------------------------------------------------------------------
  // ----------------------------

  /** {@inheritDoc} */
  @Override
  public Property copy() {
    // The chain list is copied, but its elements are shared with the original.
    return new Property(
        name, expression, propertyChain == null ? null : new ArrayList<>(propertyChain));
  }

  @Override
  protected IProperty newProperty(final String name) {
    return new Property(name);
  }

  /**
   * Factory method to compile property for a given class.
   *
   * @param cls class for which compiled property is reqeusted.
   * @return compiled property which has a better performance.
   * @throws IxdaRoRuntimeException when reflection fails.
   */
  @Override
  public <T> ICompiledProperty<T> compileFor(final Class<T> cls)
      throws IxdaRoRuntimeException {
    if (cls == null) {
      // The null check comes first because ConcurrentHashMap.get rejects null keys.
      throw new NullPointerException("Cannot compile property for a null class.");
    } else if (compilationCache == null) {
      initialize();
    }
    ICompiledProperty<T> compiled = compilationCache.get(cls);
    if (compiled != FAILED_COMPILATION && compiled != null) {
      return compiled;
    } else if (compiled == FAILED_COMPILATION) {
      // This always throws, so control never falls through to compile a class that has already
      // failed.
      throwWithFailedCompilation(cls);
    }

    compiled = doCompile(cls);

    // because the code can be run by several threads,
    // we must ensure that everyone returns the same compiled property!
    final ICompiledProperty<T> previous = compilationCache.putIfAbsent(cls, compiled);
    if (previous != null) {
      compiled = previous;
    }
    return compiled;
  }

  private <T> void throwWithFailedCompilation(final Class<T> cls) {
    // The exception is built once and then reused. Its message names the first class that failed,
    // even when a later failure is for another class.
    if (compilationFailureException == null) {
      compilationFailureException =
          new IxdaRoRuntimeException(
              "Property [" + name + ", " + expression + "] could not be compiled for " + cls + ".");
    }
    throw compilationFailureException;
  }

  private <T> ICompiledProperty<T> doCompile(final Class<T> cls) {
    // The order matters: a chain takes precedence, then an index, then Map targets, and bean
    // access comes last.
    if (propertyChain != null) {
      return doCompilePropertyChain(cls);
    }

    if (index != Integer.MIN_VALUE) {
      return doCompileListOrArray(cls);
    }

    if (Map.class.isAssignableFrom(cls)) {
      return new MapProperty<>(name, expression, cls);
    }

    return doCompileJavaBean(cls);
  }

  @SuppressWarnings("unchecked")
private <T> ICompiledProperty<T> doCompilePropertyChain(final Class<T> cls) {

    // The chain holds plain IProperty elements: only a compilable first one can be compiled.

    if (this.propertyChain.getFirst() instanceof ICompilableProperty compilableProperty) {
      if (this.propertyChain.size() > 1) {
        final IProperty[] rem = new IProperty[this.propertyChain.size() - 1];
        for (int i = 1; i < this.propertyChain.size(); i++) {
          rem[i - 1] = this.propertyChain.get(i);
        }

        // Only the first link is compiled for cls; the remaining links are handed over uncompiled.
        return new CompiledAndChainProperty<>(
            name, expression, cls, compilableProperty.compileFor(cls), rem);
      }

      return compilableProperty.compileFor(cls);
    }

    // A non-compilable head falls back to per-call dynamic resolution.
    return new DynamicProperty<>(name, expression, cls);
  }

  @SuppressWarnings("unchecked")
private <T> ICompiledProperty<T> doCompileListOrArray(final Class<T> cls) {
    if (List.class.isAssignableFrom(cls)) {
      if (index == Integer.MAX_VALUE) {
        return new ListLastElementProperty<>(name, cls);
      }
      return new ListProperty<>(name, index, cls);
    }

    // Only reference arrays qualify; primitive arrays such as int[] fall through to the error
    // below.
    if (Object[].class.isAssignableFrom(cls)) {
      if (index == Integer.MAX_VALUE) {
        return new ArrayLastElementProperty<>(name, cls);
      }
      return new ArrayProperty<>(name, index, cls);
    }

    if (notIterableException == null) {
      notIterableException =
          new IxdaRoRuntimeException(
              "Property ["
                  + name
                  + ", "
                  + expression
                  + "] cannot operate, target is not an array nor a list: "
                  + cls
                  + ".");
    }
    // Unlike bean failures, this path does not cache a failure, so a later call retries the
    // compilation.
    throw notIterableException;
  }

  @SuppressWarnings("unchecked")
private <T> ICompiledProperty<T> doCompileJavaBean(final Class<T> cls) {
    if (getterName != null && setterName != null) {
      try {
        final Method getter = resolveGetter(cls);
        final Method setter = setterMethod(cls);
        return (ICompiledProperty<T>) BeanPropertyCompiler.compile(getterName, expression, cls, getter, setter);
      } catch (final Exception e) {
        // Avoid trying to compile this property if the getter is not available on the given class.
        compilationCache.putIfAbsent(cls, FAILED_COMPILATION);
        if (e instanceof IxdaRoRuntimeException ixdaRoRuntimeException) {
          throw ixdaRoRuntimeException;
        } else {
          throw new IxdaRoRuntimeException("Error compiling " + this + " for " + cls + ".", e);
        }
      }
    }

    if (javaBeanUnsupportedException == null) {
      javaBeanUnsupportedException =
          new IxdaRoRuntimeException(
              "Property [" + name + ", " + expression + "] does not support Java Beans.");
    }
    // Reached by indexed or chained pieces, which have no getter or setter name.
    throw javaBeanUnsupportedException;
  }

  private <T> Method resolveGetter(final Class<T> cls) throws NoSuchMethodException {
    try {
      return cls.getMethod(getterName);
    } catch (final NoSuchMethodException e) {
      if (noGetterException == null) {
        // This exception is prepared but never thrown here; the NoSuchMethodException is rethrown
        // instead and wrapped by doCompileJavaBean.
        noGetterException =
            new IxdaRoRuntimeException(
                "Property ["
                    + name
                    + ", "
                    + expression
                    + "] cannot find a getter method on "
                    + cls
                    + ".");
      }
      throw e;
    }
  }

  /**
   * {@inheritDoc} The created object is cached and used again if any successive call is made w/ an
   * object of the same class. That means the successive compiled version may not be the most
   * efficient ones.
   */
  @Override
  public Object getValue(final Object target) {
    // The field is read once into a local, so a concurrent update cannot split the class check
    // from its use.
    final ICompiledProperty<?> cache = currentCompilation;

    if (target == null) {
      throw new NullPointerException("Cannot read value on null target.");
    } else if (cache != null && cache.getTargetClass() == target.getClass()) {
      return cache.getValue(target);
    } else {
      final ICompiledProperty<?> compiled = compileFor(target.getClass());

      // Only the most recent class is held here; alternating target classes fall back to the map
      // lookup each time.
      currentCompilation = compiled;
      return compiled.getValue(target);
    }
  }

  /**
   * {@inheritDoc} The created object is cached and used again if any successive call is made w/ an
   * object of the same class. That means the successive compiled version may not be the most
   * efficient ones.
   */
  @Override
  public void setValue(final Object target, final Object value) {
    final ICompiledProperty<?> cache = currentCompilation;

    if (target == null) {
      throw new NullPointerException("Cannot write value on null target.");
    } else if (cache != null && cache.getTargetClass() == target.getClass()) {
      cache.setValue(target, value);
    } else {
      final ICompiledProperty<?> compiled = compileFor(target.getClass());

      currentCompilation = compiled;
      compiled.setValue(target, value);
    }
  }

  // ~ Serialization methods
  // -------------------------------------------------------------------------------------------
  // ------------
  private Object writeReplace() throws ObjectStreamException {
    // Only the name and expression are serialized. Serializer rebuilds the Property from them, so
    // all caches start empty.
    return new Property.Serializer(this.getName(), this.getExpression());
  }

  // ~ Inner classes
  // --------------------------------------------------------------------------------------------
  // ---------------------------------

  /** Serialization mediator of property */
  static class Serializer extends APropertySerializer {

    // ~ Constructors
    // -------------------------------------------------------------------------------------------
    // ----------------------------
    /** Required constructor */
    public Serializer() {}

    /** Constructor */
    public Serializer(final String name, final String expression) {
      super(name, expression);
    }

    // ~ Methods
    // ----------------------------------------------------------------------------------------
    // ---------------------------

    /** {@inheritDoc} Create the property. */
    @Override
    protected IProperty createProperty() {
      return new Property(name, expression);
    }
  }

  /** This property is used to cache compilation failure. */
  protected static class UnsupportedCompilation extends CompiledProperty {

    /** Serial version UID */
    private static final long serialVersionUID = 60200L;

    public UnsupportedCompilation() {
      // Null name, expression and class are fine, because this marker is only compared by identity
      // and never asked for its target class.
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
