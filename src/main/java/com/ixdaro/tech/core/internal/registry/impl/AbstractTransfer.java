/*
 * Keeps a set of property names that subclasses mark through activate and callers test with
 * isActivated, and injects values into a subclass by reflection. One inject form derives a setter
 * name from a property name; the other picks the single one-argument setter whose parameter type
 * accepts the value's class. Both search only methods declared on the runtime class itself, so
 * inherited setters are not found, and a failed invocation is wrapped in IxdaRoRuntimeException.
 */
package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.ITransfer;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * An abstract class that implements the {@link ITransfer} methods and implements a default
 * implementation for the isActivated method.
 *
 */

public abstract class AbstractTransfer implements ITransfer {

  private final Set<String> activatedFields;

  /**
   * Construct an empty transfer object. By default all values are NOT activated (i.e. the fields
   * will not be copied)
   */
  public AbstractTransfer() {
    this.activatedFields = new HashSet<>();
  }

  @Override
  public boolean isActivated(final String property) {
    return activatedFields.contains(property);
  }

  /**
   * Activate the given property.
   *
   * @param property
   *            the property to activate
   */
  protected void activate(final String property) {
    activatedFields.add(property);
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public <T> void inject(final String property, final T object) {

    // An empty name must be rejected here because charAt(0) below would throw on it.
    if (property == null || property.isEmpty()) {
      throw new NullPointerException("Property name required for injection in " + this);
    }

    // write the conventional setter method
    String setterMethodName = "set" + Character.toUpperCase(property.charAt(0))+ property.substring(1);
    Method setterMethod = null;

    // Example: property "name" gives setName. The search stops at the first declared method with
    // that name and only then checks that it takes exactly one parameter.
    Method[] allMethods = getClass().getDeclaredMethods();
    for (Method method : allMethods) {
      String candidateMethodName = method.getName();
      if (setterMethodName.equals(candidateMethodName)) {
        setterMethod = method;
        break;
      }
    }

    if (setterMethod != null) {
      Class[] paramClasses = setterMethod.getParameterTypes();
      if (paramClasses != null && paramClasses.length == 1) {
        try {
          setterMethod.invoke(this, object);
          return;
        } catch (Exception e) {
          throw new IxdaRoRuntimeException("Error when injecting property " + property + " with " + object, e);
        }
      }

      throw new IllegalArgumentException("Unexpected parameter types for a setter method: " + setterMethod);
    }

    throw new IllegalArgumentException("Could not find setter " + setterMethodName + " on " + this);
  }

  @SuppressWarnings({ "rawtypes", "unchecked" })
  @Override
  public <T> void inject(final T object) {

    Method setterMethod = null;

    // A method is a candidate if its name starts with "set", it takes one parameter, and that type
    // accepts the value's runtime class. A second candidate stops the search with an exception, so
    // a String matching both setName(String) and setTarget(Object) fails.
    Method[] allMethods = getClass().getDeclaredMethods();
    for (Method method : allMethods) {
      String methodName = method.getName();
      if (methodName.startsWith("set")) {
        Class[] paramClasses = method.getParameterTypes();
        if (paramClasses != null && paramClasses.length == 1) {
          // A primitive parameter such as int is not assignable from Integer, so setters taking
          // primitives never match a value here.
          if (paramClasses[0].isAssignableFrom(object.getClass())) {
            if (setterMethod != null) {
              throw new IllegalArgumentException("Cannot inject " + object + " into " + this
                      + ", more than one setters are compatible: " + Arrays.asList(setterMethod, method));
            }
            setterMethod = method;
          }
        }
      }
    }

    if (setterMethod != null) {
      try {
        setterMethod.invoke(this, object);
        return;
      } catch (Exception e) {
        throw new IxdaRoRuntimeException("Error when injecting " + object + " in " + this, e);
      }
    }

    throw new IllegalArgumentException("Could not find a setter method to inject " + object + " on " + this);
  }

}
