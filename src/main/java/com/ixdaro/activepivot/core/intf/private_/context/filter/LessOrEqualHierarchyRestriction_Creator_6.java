/*
 * Supplies LessOrEqualHierarchyRestriction instances without this class calling the constructor
 * directly. A static create method is written as Java source, compiled to bytes with Javassist,
 * and defined as a hidden class in the nest of LessOrEqualHierarchyRestriction. A handle to that
 * method is stored at construction and used by create for each new object.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessOrEqualHierarchyRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtNewMethod;

import lombok.NonNull;

public final class LessOrEqualHierarchyRestriction_Creator_6 {

	final private MethodHandle creator;

	public LessOrEqualHierarchyRestriction_Creator_6() {
		this.creator = createObjectFactory();
	}

	/**
	 * For example, create(h, new Object[] {a, b}) calls the generated create(h, path), which
	 * returns new LessOrEqualHierarchyRestriction(h, path) with the same array reference.
	 */
	public LessOrEqualHierarchyRestriction create(@NonNull final HierarchyIdentifier hierarchy, final Object[] path) {
		try {
			return (LessOrEqualHierarchyRestriction) this.creator.invokeExact(hierarchy, path);
		} catch (Throwable ex) {
			// The cause keeps the original exception, so a failure inside the restriction's
			// constructor stays visible in the stack trace.
			throw new IllegalStateException("Generated code cannot create instance", ex);
		}
	}

	private static MethodHandle createObjectFactory() {
		try {
			// The template is defined as a hidden nestmate of the target class
			final var lookup = MethodHandles.privateLookupIn(LessOrEqualHierarchyRestriction.class, MethodHandles.lookup());
			final var template = createClassTemplate();
			final var clazz = lookup.defineHiddenClass(template, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
			// The Object[] type here fixes the call shape that invokeExact in create must match.
			return lookup.findStatic(clazz, "create", MethodType.methodType(LessOrEqualHierarchyRestriction.class, HierarchyIdentifier.class, Object[].class));
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot access generated method", e);
		}
	}


	private static byte[] createClassTemplate() {
		try {
			final var pool = ClassPool.getDefault();
			final var clazz = pool.makeClass("com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessOrEqualHierarchyRestriction_Creator_6_SecretTemplate");
			final var method = CtNewMethod.make(
					"public static com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessOrEqualHierarchyRestriction create("
							+ "\n    com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier hierarchy, java.lang.Object[] path"
							+ "\n    ) {\n" + "  return new com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessOrEqualHierarchyRestriction(hierarchy, path);"
							+ "\n}\n", clazz);
			clazz.addMethod(method);
			return clazz.toBytecode();
		} catch (final CannotCompileException | IOException e) {
			// This exception is unchecked and not caught by createObjectFactory, so a compile or
			// write failure makes the creator's constructor throw it.
			throw new UnsupportedOperationException("Cannot build template", e);
		}
	}
}
