/*
 * Produces GreaterOrEqualHierarchyRestriction instances by calling its constructor from a class
 * generated at run time. createClassTemplate compiles Java source for a static create method into
 * bytes. createObjectFactory loads those bytes as a hidden nestmate of
 * GreaterOrEqualHierarchyRestriction and looks up that method. The handle stored by the
 * constructor is reused by every create call.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterOrEqualHierarchyRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtNewMethod;

import lombok.NonNull;

public final class GreaterOrEqualHierarchyRestriction_Creator_3 {

	/**
	 * Typed (HierarchyIdentifier, Object[]) returning GreaterOrEqualHierarchyRestriction, matching
	 * both the source in createClassTemplate and the lookup in createObjectFactory.
	 */
	final private MethodHandle creator;

	public GreaterOrEqualHierarchyRestriction_Creator_3() {
		this.creator = createObjectFactory();
	}

	public GreaterOrEqualHierarchyRestriction create(@NonNull final HierarchyIdentifier hierarchy, final Object[] path) {
		try {
			return (GreaterOrEqualHierarchyRestriction) this.creator.invokeExact(hierarchy, path);
		} catch (Throwable ex) {
			throw new IllegalStateException("Generated code cannot create instance", ex);
		}
	}

	private static MethodHandle createObjectFactory() {
		// The lookup is taken in the target class so the hidden class is defined in that class's
		// package and nest; this needs the target's package to be open to this class's module.
		try {
			// The template is defined as a hidden nestmate of the target class
			final var lookup = MethodHandles.privateLookupIn(GreaterOrEqualHierarchyRestriction.class, MethodHandles.lookup());
			final var template = createClassTemplate();
			final var clazz = lookup.defineHiddenClass(template, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
			return lookup.findStatic(clazz, "create", MethodType.methodType(GreaterOrEqualHierarchyRestriction.class, HierarchyIdentifier.class, Object[].class));
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot access generated method", e);
		}
	}


	private static byte[] createClassTemplate() {
		try {
			final var pool = ClassPool.getDefault();
			final var clazz = pool.makeClass("com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterOrEqualHierarchyRestriction_Creator_3_SecretTemplate");
			final var method = CtNewMethod.make(
					"public static com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterOrEqualHierarchyRestriction create("
							+ "\n    com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier hierarchy, java.lang.Object[] path"
							+ "\n    ) {\n" + "  return new com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterOrEqualHierarchyRestriction(hierarchy, path);"
							+ "\n}\n", clazz);
			clazz.addMethod(method);
			return clazz.toBytecode();
		} catch (final CannotCompileException | IOException e) {
			throw new UnsupportedOperationException("Cannot build template", e);
		}
	}
}
