/*
 * Reads the compiled pattern list of a LikeHierarchyRestriction through a small class generated at
 * construction, whose static access method calls getCompiledPath on its argument. Javassist builds
 * the class bytes, the bytes are defined as a hidden nestmate class within the restriction's own
 * lookup, and the resulting static method handle is invoked on each read.
 */
package com.ixdaro.activepivot.core.intf.internal.context.filter;

import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;
import java.util.regex.Pattern;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;

/**
 * Accessor to the compiled path of a {@link LikeHierarchyRestriction}.
 */
public final class LikeHierarchyRestriction_Accessor_11 {

  /** Handle to the static accessor of the generated hidden class. */
  private final MethodHandle creator;

  public LikeHierarchyRestriction_Accessor_11() {
    this.creator = createObjectFactory();
  }

  /**
   * Access to the compiled path.
   *
   * @param that The restriction to read.
   * @return The compiled path of the restriction.
   */
  public List<Pattern> access(final LikeHierarchyRestriction that) {
    try {
      // invokeExact needs the call site type to match the handle exactly,
      // (LikeHierarchyRestriction)List, which the cast provides; any failure is wrapped.
      return (List<Pattern>) this.creator.invokeExact(that);
    } catch (final Throwable ex) {
      throw new IllegalStateException("Generated code cannot create instance", ex);
    }
  }

  private static MethodHandle createObjectFactory() {
    try {
      // The private lookup in LikeHierarchyRestriction lets the defined hidden class join its nest
      // and call getCompiledPath.
      final MethodHandles.Lookup lookup =
          MethodHandles.privateLookupIn(LikeHierarchyRestriction.class, MethodHandles.lookup());
      final byte[] classBytes = createClassTemplate();
      final Class<?> hiddenClass =
          lookup
              .defineHiddenClass(classBytes, true, MethodHandles.Lookup.ClassOption.NESTMATE)
              .lookupClass();
      return lookup.findStatic(
          hiddenClass, "access", MethodType.methodType(List.class, LikeHierarchyRestriction.class));
    } catch (NoSuchMethodException | IllegalAccessException e) {
      throw new IllegalStateException("Cannot access generated method", e);
    }
  }

  private static byte[] createClassTemplate() {
    try {
      final ClassPool classPool = ClassPool.getDefault();
      // The generated name uses the restriction's package because defineHiddenClass only accepts a
      // class in the lookup class's package.
      final CtClass cls =
          classPool.makeClass(
              "com.ixdaro.activepivot.core.intf.api.experimental.context.filter"
                  + ".LikeHierarchyRestriction_Accessor_11_SecretTemplate");
      // The raw List return type matches the MethodType later passed to findStatic.
      final CtMethod newMethod =
          CtNewMethod.make(
              "public static java.util.List access(com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction that) {\n"
                  + "  return that.getCompiledPath();\n"
                  + "}\n",
              cls);
      cls.addMethod(newMethod);
      return cls.toBytecode();
    } catch (final CannotCompileException | IOException e) {
      throw new UnsupportedOperationException("Cannot build template", e);
    }
  }
}
