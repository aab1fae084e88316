/*
 * Builds AndCubeRestriction instances through a method generated at run time instead of calling
 * the constructor directly. The constructor compiles a one-method class with Javassist, defines it
 * as a hidden nestmate of AndCubeRestriction and keeps a handle to that class's static create
 * method. create then only invokes this handle, so the class is generated once per creator
 * instance and every later call reuses it.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.AndCubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import lombok.NonNull;

public final class AndCubeRestriction_Creator_9 {

  /**
   * Handle of type (List)AndCubeRestriction pointing to the generated static create method; it is
   * set once in the constructor and never changed.
   */
  private final MethodHandle creator;

  public AndCubeRestriction_Creator_9() {
    this.creator = createObjectFactory();
  }

  public AndCubeRestriction create(@NonNull List<? extends ICubeRestriction> subRestrictions) {
    try {
      // invokeExact needs the call-site type to match the handle exactly, so both the cast to
      // AndCubeRestriction and the List argument type must stay as they are. Any throwable,
      // including one thrown by the AndCubeRestriction constructor, is rethrown as
      // IllegalStateException.
      return (AndCubeRestriction) this.creator.invokeExact(subRestrictions);
    } catch (Throwable ex) {
      throw new IllegalStateException("Generated code cannot create instance", ex);
    }
  }

  private static MethodHandle createObjectFactory() {
    try {
      // The private lookup in AndCubeRestriction lets the hidden class be defined in that class's
      // package and nest, which gives the generated code access to its constructor even when it is
      // not public.
      final MethodHandles.Lookup lookup =
          MethodHandles.privateLookupIn(AndCubeRestriction.class, MethodHandles.lookup());
      final byte[] classBytes = createClassTemplate();
      final Class<?> hiddenClass =
          lookup.defineHiddenClass(classBytes, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
      // The name and method type here must match the generated source below, or
      // NoSuchMethodException is thrown.
      return lookup.findStatic(
          hiddenClass, "create", MethodType.methodType(AndCubeRestriction.class, List.class));
    } catch (NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalStateException("Cannot access generated method", e);
    }
  }

  @SuppressWarnings("WeakerAccess")
  private static byte[] createClassTemplate() {
    try {
      final ClassPool classPool = ClassPool.getDefault();
      final CtClass cls =
          classPool.makeClass(
              "com.ixdaro.activepivot.core.intf.api.experimental.context.filter.AndCubeRestriction_Creator_9_SecretTemplate");

      // The parameter is a raw List because the Javassist compiler does not accept generic type
      // arguments.
      final String source = "public static com.ixdaro.activepivot.core.intf.api.experimental.context.filter.AndCubeRestriction create(\n"
          + "    java.util.List subRestrictions\n"
          + "    ) {\n"
          + "  return new com.ixdaro.activepivot.core.intf.api.experimental.context.filter.AndCubeRestriction(subRestrictions);\n"
          + "}\n";

      final CtMethod newMethod = CtNewMethod.make(source, cls);
      cls.addMethod(newMethod);
      return cls.toBytecode();
    } catch (CannotCompileException | IOException e) {
      // Compilation failures are rethrown unchecked, so they surface from the creator's
      // constructor.
      throw new UnsupportedOperationException("Cannot build template", e);
    }
  }
}
