/*
 * Builds EqualHierarchyRestriction instances by calling a static method that is compiled with
 * Javassist and defined at run time as a hidden class nested with EqualHierarchyRestriction. The
 * constructor runs createObjectFactory once; that method gets the bytes from createClassTemplate,
 * defines the class and looks up its create method. create only forwards hierarchy and path
 * through the stored handle. Errors while building end the constructor with an unchecked
 * exception, while errors during a call are wrapped in IllegalStateException.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.EqualHierarchyRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

import lombok.NonNull;

public final class EqualHierarchyRestriction_Creator_1 {

  private final MethodHandle creator;

  public EqualHierarchyRestriction_Creator_1() {
    this.creator = createObjectFactory();
  }

  public EqualHierarchyRestriction create(@NonNull HierarchyIdentifier hierarchy, @NonNull Object[] path) {
    try {
      // The cast and the two static argument types give the exact (HierarchyIdentifier,
      // Object[])EqualHierarchyRestriction signature that invokeExact demands. Changing any of
      // them raises WrongMethodTypeException, which is then wrapped below.
      return (EqualHierarchyRestriction) this.creator.invokeExact(hierarchy, path);
    } catch (Throwable ex) {
      throw new IllegalStateException("Generated code cannot create instance", ex);
    }
  }

  private static MethodHandle createObjectFactory() {
    try {
      final MethodHandles.Lookup lookup =
          MethodHandles.privateLookupIn(EqualHierarchyRestriction.class, MethodHandles.lookup());
      final byte[] classBytes = createClassTemplate();
      final Class<?> hiddenClass =
          lookup.defineHiddenClass(classBytes, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
      // The name and method type must match the generated source below exactly, or
      // NoSuchMethodException is thrown.
      return lookup.findStatic(
          hiddenClass,
          "create",
          MethodType.methodType(EqualHierarchyRestriction.class, HierarchyIdentifier.class, Object[].class));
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
              "com.ixdaro.activepivot.core.intf.api.experimental.context.filter.EqualHierarchyRestriction_Creator_1_SecretTemplate");

      final String source =
          "public static com.ixdaro.activepivot.core.intf.api.experimental.context.filter.EqualHierarchyRestriction create(\n"
              + "    com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier hierarchy, java.lang.Object[] path\n"
              + "    ) {\n"
              + "  return new com.ixdaro.activepivot.core.intf.api.experimental.context.filter.EqualHierarchyRestriction(hierarchy, path);\n"
              + "}\n";

      final CtMethod newMethod = CtNewMethod.make(source, cls);
      cls.addMethod(newMethod);
      // toBytecode only produces the bytes; the class is loaded later by defineHiddenClass, not by
      // Javassist.
      return cls.toBytecode();
    } catch (CannotCompileException | IOException e) {
      // Compilation failures are rethrown unchecked, so they surface from the constructor of this
      // creator.
      throw new UnsupportedOperationException("Cannot build template", e);
    }
  }
}
