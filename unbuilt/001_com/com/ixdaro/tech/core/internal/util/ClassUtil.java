package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.jspecify.annotations.Nullable;

/** Utility class for classes. */
public class ClassUtil {

  private ClassUtil() {}

  /**
   * Map.of makes this immutable and null-hostile; it is queried only for non-null primitives, so a
   * lookup never receives null.
   */
  private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER_MAPPING =
      Map.of(
          Boolean.TYPE, Boolean.class,
          Byte.TYPE, Byte.class,
          Character.TYPE, Character.class,
          Short.TYPE, Short.class,
          Integer.TYPE, Integer.class,
          Long.TYPE, Long.class,
          Double.TYPE, Double.class,
          Float.TYPE, Float.class,
          Void.TYPE, Void.class);

  /**
   * Cast the provided {@code Object} to the requested parametric type T.
   *
   * <p>Note that <b>no check is performed on the type</b>, so a {@link ClassCastException} may be
   * thrown at anytime in the calling code.
   *
   * @param o input object
   * @return the cast object
   * @param <T> type to cast to
   */
  public static <T> T cast(final Object o) {
    // Unchecked because of erasure: the cast does nothing at runtime, and a wrong type fails only
    // where the caller uses the value.
    return (T) o;
  }

  /**
   * Returns all the classes as a stream, starting with the specified class and going all the way up
   * to the Object class and ending with all the interfaces that are implemented by any of these
   * classes.
   *
   * @param clazz the class to start with
   * @return all the classes and interfaces, without duplication.
   */
  public static Stream<Class<?>> getExtendedClassesAndImplementedInterfaces(Class<?> clazz) {
    // Super classes come first, from clazz up to Object, then interfaces; distinct drops an
    // interface reached by more than one path.
    return Stream.concat(getSuperClasses(clazz), getInterfaces(clazz)).distinct();
  }

  /**
   * Returns all the classes as a stream, starting with the specified class and going all the way up
   * to the Object class.
   *
   * @param clazz the class to start with
   * @return all the classes
   */
  public static Stream<Class<?>> getSuperClasses(Class<?> clazz) {
    final Class<?> superClazz = clazz.getSuperclass();
    // Recursion stops at Object, interfaces, primitives or void, whose getSuperclass returns null.
    return Stream.concat(
        Stream.of(clazz), superClazz == null ? Stream.empty() : getSuperClasses(superClazz));
  }

  /**
   * Returns all the interfaces that are either directly or indirectly implemented by the given
   * class, without duplications. The order of the interfaces in the stream is arbitrary.
   *
   * @param clazz the class to start with
   * @return all the super interfaces that can be found going up the class hierarchy.
   */
  public static Stream<Class<?>> getInterfaces(Class<?> clazz) {
    final Class<?> superClazz = clazz.getSuperclass();
    final Class<?>[] interfaces = clazz.getInterfaces();
    Stream<Class<?>> interfacesStream;
    // Interfaces have no superclass, so only their super interfaces are followed, listing the
    // interface itself first.
    if (clazz.isInterface()) {
      // The given is actually an interface, we list all its parents + itself.
      interfacesStream =
          Stream.concat(
              Stream.of(clazz),
              Arrays.stream(interfaces).flatMap(ClassUtil::getInterfaces));
    } else {
      // We're analyzing a regular class. Start with the interfaces found on the current class
      // and add the ones inherited from the super classes.
      interfacesStream =
          Stream.concat(
              Arrays.stream(interfaces).flatMap(ClassUtil::getInterfaces),
              superClazz != null
                  ? getInterfaces(superClazz)
                  : Stream.empty());
    }
    return interfacesStream.distinct();
  }

  /**
   * Returns the class of the wrapper if cls is primitive. Returns the class itself if it is not a
   * primitive.
   */
  public static Class<?> primitiveToWrapper(@Nullable final Class<?> cls) {
    // Null passes through unchanged, and a non-primitive class is returned as it is.
    return cls != null && cls.isPrimitive()
        ? PRIMITIVE_TO_WRAPPER_MAPPING.getOrDefault(cls, cls)
        : cls;
  }

  /**
   * Convenience method to close potential {@link AutoCloseable} objects. Whether the provided
   * {@link Object} is {@link AutoCloseable} or not is determined at runtime.
   *
   * @param resource resource to close.
   */
  public static void closeIfAutoCloseable(final @Nullable Object resource) {
    if (resource instanceof AutoCloseable ac) {
      try {
        // Checked exceptions from close are wrapped as unchecked ones so callers need no throws
        // clause; the object's toString goes into the message.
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
   * Runs the {@code closeOperations}s sequentially. If at least one exception is thrown, throws an
   * exception of type {@link RuntimeException} and adds the thrown exception as suppressed
   * exceptions.
   *
   * @param errorSupplier Provides the thrown exception containing the suppressed {@link Exception}.
   * @param closeOperations Operations to be ran.
   */
  public static void closeObject(
      Supplier<RuntimeException> errorSupplier, List<Runnable> closeOperations) {
    closeObject(errorSupplier, closeOperations, () -> {});
  }

  /**
   * Runs the {@code closeOperations}s sequentially and a {@code finalOperation}. If at least one
   * exception is thrown, throws an exception of type {@link RuntimeException} and adds the thrown
   * exception as suppressed exceptions. If several {@link Exception} are thrown, they are added in
   * order in {@code errorSupplier}. If no exception is thrown, no exception is in {@code
   * errorSupplier}
   *
   * @param errorSupplier Provides the thrown exception containing the suppressed {@link Exception}.
   * @param closeOperations Operations to be ran.
   * @param finalOperation Operation ran whether an exception as been thrown or not.
   */
  public static void closeObject(
      Supplier<RuntimeException> errorSupplier,
      List<Runnable> closeOperations,
      Runnable finalOperation) {
    final List<Exception> exceptions = new ArrayList<>();

    for (final Runnable operation : closeOperations) {
      // Each operation is attempted even if an earlier one failed, so one failure does not stop
      // the remaining resources from being closed.
      try {
        operation.run();
      } catch (final Exception e) {
        // Only Exception is caught; an Error from an operation propagates at once and skips the
        // rest, including finalOperation.
        exceptions.add(e);
      }
    }
    // Runs after all close operations but outside any finally, so an exception thrown here skips
    // reporting the collected ones.
    finalOperation.run();

    if (!exceptions.isEmpty()) {
      // The supplier is called only on failure; its exception carries every collected failure as
      // suppressed, in the order they occurred.
      final RuntimeException error = errorSupplier.get();
      exceptions.forEach(error::addSuppressed);
      throw error;
    }
  }
}
