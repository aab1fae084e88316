package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.property.ICompiledProperty;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.BaseProperty;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Property whose value and retrieval method are not known at compilation time.
 *
 */
@EqualsAndHashCode(callSuper = true)
public class DynamicProperty<T> extends BaseProperty implements ICompiledProperty<T> {

  /** SUID */
  private static final long serialVersionUID = -6988656992375903236L;

  /**
   * Exception thrown when reading or writing a value on a null target.
   */
  protected static final IxdaRoRuntimeException NULL_TARGET_EXCEPTION =
      new IxdaRoRuntimeException("Trying to read or write from a 'null' target");

  /** The class of the targets on which the dynamic targets will be evaluated */
  @Getter
  protected final Class<T> targetClass;

  /**
   * Constructor for a property that can handle any kinds of objects: maps, collections,
   * arrays or Java Beans. Its type is unknown, it will be return as an Object.
   * <p>
   * Must be used when the property needs to be created before
   * any original target is known.
   * Same if target that will be used will have different classes
   * when evaluation on it.
   */
  public DynamicProperty() {
    super();
    // A null targetClass means the target type is unknown until evaluation.
    this.targetClass = null;
  }

  /**
   * Creates a {@link DynamicProperty} to access any possible types of
   * target inputs.
   *
   * @param name The name of the property
   */
  public DynamicProperty(final String name) {
    super(name, name);
    this.targetClass = null;
  }

  /**
   * Creates a {@link DynamicProperty} to access any possible types of
   * target inputs.
   *
   * @param name       The name of the property
   * @param expression The expression of the property.
   *                   It is a single name when the goal is to access the same field/method
   *                   for each type.
   * @param targetClass The class of the targets on which the {@link ICompiledProperty} will be evaluated
   */
  public DynamicProperty(final String name, String expression, Class<T> targetClass) {
    super(name, expression);
    this.targetClass = targetClass;
  }

  @Override
  public DynamicProperty<T> copy() {
    return new DynamicProperty<>(this.name, this.expression, this.targetClass);
  }

  @Override
  protected IProperty newProperty(String pName) {
    // Sub-properties are dynamic as well and carry no target class.
    return new DynamicProperty<>(pName);
  }

  // methods related to ICompiledProperty

  @Override
  public Object getValue(final Object target) {
    // Checked in order: chain, then index, then Map, then bean. A Map target with an index set is
    // read by index, not by key.
    if (target == null) {
      // a dynamic property cannot operate on a null target
      throw NULL_TARGET_EXCEPTION;
    } else if (null != this.propertyChain) {
      return this.getValueInPropertyChain(target);
    } else if (this.index != Integer.MIN_VALUE) {
      return this.getValueInIndexedProperty(target);
    } else if (target instanceof Map) {
      // A map is read with the whole expression as key; a missing key gives null.
      return ((Map<?, ?>) target).get(this.expression);
    } else {
      if (this.getterName == null) {
        throw new IxdaRoRuntimeException("This property cannot handle java beans. " + this);
      }
      try {
        // The getter is looked up again on every call, on the target's runtime class, so targets
        // of different classes are all handled.
        final Method getter = target.getClass().getMethod(this.getterName);
        return getter.invoke(target);
      } catch (Exception e) {
        throw new IxdaRoRuntimeException(
            "Error invoking " + this.getterName + " on " + target + '.', e);
      }
    }
  }

  /**
   * Path dealing with a property that <b>is</b> a property chain.
   *
   * @param target the object to evaluate the property chain on.
   * @return the value dynamically resolved given the target object.
   */
  private Object getValueInPropertyChain(final Object target) {
    // this would return the sub property
    Object value = target;
    for (final IProperty property : this.propertyChain) {
      value = property.getValue(value);
      // A null at any step ends the walk with null rather than passing null to the next property.
      if (value == null) {
        return null;
      }
    }
    return value;
  }

  /**
   * Returns the {@link DynamicProperty#index index}-nth element of the target object.
   * Note that if the target object is a java.util.List or an array
   * and {@link DynamicProperty#index} is {@link Integer#MAX_VALUE},
   * the last element is retrieved.
   *
   * @param target object to index.
   * @return the element at the index.
   */
  private Object getValueInIndexedProperty(final Object target) {
    // check if it is array or list etc.
    if (target instanceof List) {
      final List<?> list = (List<?>) target;
      if (this.index == Integer.MAX_VALUE) {
        // An empty list throws IndexOutOfBoundsException here.
        return list.get(list.size() - 1);
      } else {
        return list.get(this.index);
      }
    } else if (target instanceof Object[]) {
      final Object[] array = (Object[]) target;
      if (this.index == Integer.MAX_VALUE) {
        return array[array.length - 1];
      } else {
        return array[this.index];
      }
    } else {
      throw new IxdaRoRuntimeException(
          "Target object " + target + " is not an array neither a list.");
    }
  }

  @Override
  public void setValue(final Object target, final Object value) throws IxdaRoRuntimeException {
    if (target == null) {
      // a dynamic property cannot operate on a null target
      throw NULL_TARGET_EXCEPTION;
    } else if (null != this.propertyChain) {
      this.setValueInPropertyChain(target, value);
    } else if (this.index != Integer.MIN_VALUE) {
      this.setValueInIndexedProperty(target, value);
    } else if (target instanceof Map) {
      ((Map<String, Object>) target).put(this.expression, value);
    } else {
      this.setValueInJavaBean(target, value);
    }

  }

  /**
   * Preps a property that <b>is</b> a property chain.
   * Updates the dynamic value of the last property in the chain.
   *
   * @param target the object to indirectly call 'setValue' on
   * @param value  the 'new value' of the chained property
   */
  private void setValueInPropertyChain(final Object target, final Object value) {
    // this would set the sub property
    Object endTarget = target;
    final int size = this.propertyChain.size();
    // Walks all but the last step, with no null check, unlike the read path; a null step reaches
    // the last property as a null target.
    for (int i = 0; i < size - 1; i++) {
      endTarget = this.propertyChain.get(i).getValue(endTarget);
    }
    this.propertyChain.get(size - 1).setValue(endTarget, value);
  }


  /**
   * Drills down into an array or list to update a value at a specific index.
   *
   * @param target the array/list to modify
   * @param value  the new element for the modified array/list
   */
  private void setValueInIndexedProperty(final Object target, final Object value) {
    // check if it is array or list etc.
    if (target instanceof List) {
      List<Object> list = (List<Object>) target;
      if (this.index == Integer.MAX_VALUE) {
        // The list must support set; an empty list throws IndexOutOfBoundsException.
        list.set(list.size() - 1, value);
      } else {
        list.set(this.index, value);
      }

    } else if (target instanceof Object[]) {
      Object[] array = (Object[]) target;
      if (this.index == Integer.MAX_VALUE) {
        array[array.length - 1] = value;
      } else {
        array[this.index] = value;
      }
    } else {
      throw new IxdaRoRuntimeException(
          "Target object " + target + " is neither an array nor a list.");
    }
  }

  /**
   * Sets the java bean value. This requires the bean to have an associated setter
   * for the current expression.
   *
   * @param target the java bean object
   * @param value  the new value for the object
   */
  private void setValueInJavaBean(final Object target, final Object value) {
    if (this.setterName == null) {
      // not a bean
      throw new IxdaRoRuntimeException("This property cannot handle java beans. " + this);
    }
    try {
      // assume a setter
      final Method setter = this.setterMethod(target.getClass());
      setter.invoke(target, value);
    } catch (Exception e) {
      // fail
      throw new IxdaRoRuntimeException(
          "Error invoking " + this.setterName + " on " + target + '.', e);
    }
  }

}
