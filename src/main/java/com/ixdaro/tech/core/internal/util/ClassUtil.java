package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

/** collection of methods used to cast or manipulate Classes. */
public class ClassUtil {

  private ClassUtil() {}

  /** Mapping primitives to wrapper. */
  private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER_MAPPING =
      Map.of(
          boolean.class, Boolean.class,
          byte.class, Byte.class,
          char.class, Character.class,
          short.class, Short.class,
          int.class, Integer.class,
          long.class, Long.class,
          double.class, Double.class,
          float.class, Float.class,
          void.class, Void.class);

  /**
   * Cast an `Object` to a parameterized type of generic `T`.
   *
   * <p>The cast will be done on the class erasure, thus it is unchecked. This will simply satisfy
   * Java's type system.
   *
   * @param o the object to cast
   * @param <T> syntactic sugar for the object cast
   * @return the object instance as the desired type.
   */
  public static <T> T cast(final Object o) {
    // Unavoidable unchecked cast for utility method.
    return (T) o;
  }

  /**
   * Return the stream containing given class and all its interfaces and super classes.
   *
   * @param clazz class to get all the types for
   * @return a stream containing given class and all its interfaces and super classes.
   */
  public static Stream<Class<?>> getExtendedClassesAndImplementedInterfaces(final Class<?> clazz) {
    // A class can be reached both as a superclass and through interfaces, so duplicates are
    // removed.
    return Stream.concat(getSuperClasses(clazz), getInterfaces(clazz)).distinct();
  }

  /**
   * Return stream containing given class and all its super classes.
   *
   * @param clazz class to get all the types for
   * @return a stream containing given class and all its super classes.
   */
  public static Stream<Class<?>> getSuperClasses(Class<?> clazz) {
    final Class<?> superClazz = clazz.getSuperclass();
    // Recursion stops at Object, interfaces and primitives, whose superclass is null.
    return Stream.concat(
        Stream.of(clazz),
        superClazz == null ? Stream.empty() : getSuperClasses(superClazz));
  }

  /**
   * Return the stream of the classes interfaces.
   *
   * @param clazz class of the object
   * @return the stream of its interfaces
   */
  public static Stream<Class<?>> getInterfaces(Class<?> clazz) {
    final Class<?> superClazz = clazz.getSuperclass();
    final Class<?>[] interfaces = clazz.getInterfaces();
    Stream<Class<?>> interfacesStream;

    // if provided class is an interface, then the class itself should be included to the stream
    if (clazz.isInterface()) {
      // An interface's getInterfaces gives its super-interfaces, which are walked recursively.
      interfacesStream =
          Stream.concat(
              Stream.of(clazz), Arrays.stream(interfaces).flatMap(ClassUtil::getInterfaces));
    }
    // if provided class is NOT an interface, then all classes should be searched for interfaces
    else {
      interfacesStream =
          Stream.concat(
              Arrays.stream(interfaces).flatMap(ClassUtil::getInterfaces),
              superClazz != null ? getInterfaces(superClazz) : Stream.empty());
    }
    // need to eliminate duplicate classes
    return interfacesStream.distinct();
  }

  /**
   * Returns the boxed version of type if cls is primitive.
   *
   * @param cls The class to wrap.
   */
  public static Class<?> primitiveToWrapper(@Nullable final Class<?> cls) {
    if (cls != null && cls.isPrimitive()) {
      // Every primitive type, void included, is in the map, so the default is never reached.
      return PRIMITIVE_TO_WRAPPER_MAPPING.getOrDefault(cls, cls);
    }
    return cls;
  }

  /**
   * Closes an auto-closable object.
   *
   * @param resource The object to close.
   */
  public static void closeIfAutoCloseable(@Nullable final Object resource) {
    // A non-closeable object or null is ignored.
    if (resource instanceof AutoCloseable ac) {
      try {
        ac.close();
      } catch (final Exception e) {
        throw new IxdaRoRuntimeException(
            "An error occurred while trying to close the following AutoCloseable object: "
                + resource
                + ".",
            e);
      }
    }
  }

  /**
   * Closes an object by doing required operations.
   *
   * @param errorSupplier Supplies an exception to throw if error occurs.
   * @param closeOperations List of operations to run to close the object.
   */
  public static void closeObject(
      final Supplier<RuntimeException> errorSupplier, final List<Runnable> closeOperations) {
    closeObject(errorSupplier, closeOperations, () -> {});
  }

  /**
   * Closes an object by doing required operations.
   *
   * @param errorSupplier Supplies an exception to throw if error occurs.
   * @param closeOperations List of operations to run to close the object.
   * @param finalOperation Operation to run at the end before eventually throwing the exception.
   */
  public static void closeObject(
      final Supplier<RuntimeException> errorSupplier,
      final List<Runnable> closeOperations,
      final Runnable finalOperation) {
    final ArrayList<Exception> exceptions = new ArrayList<>();
    // Every operation runs even after one fails, so a failure does not stop the others from
    // releasing their resources.
    for (final Runnable operation : closeOperations) {
      try {
        operation.run();
      } catch (final Exception e) {
        exceptions.add(e);
      }
    }
    // Runs whether or not an operation failed; if it throws, the collected exceptions are lost.
    finalOperation.run();
    if (!exceptions.isEmpty()) {
      final RuntimeException error = errorSupplier.get();
      // The first failures are attached as suppressed exceptions; only exceptions, not errors,
      // were caught.
      exceptions.forEach(error::addSuppressed);
      throw error;
    }
  }
}
