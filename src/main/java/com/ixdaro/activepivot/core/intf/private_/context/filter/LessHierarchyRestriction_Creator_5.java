/*
 * Makes LessHierarchyRestriction objects from a hierarchy and a path by way of code generated at
 * run time. Construction runs createClassTemplate and createObjectFactory once to get a method
 * handle for a static create method inside a hidden nestmate of LessHierarchyRestriction. create
 * only invokes that handle and casts the result.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessHierarchyRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtNewMethod;

import lombok.NonNull;

public final class LessHierarchyRestriction_Creator_5 {

	/**
	 * Set once in the constructor and final, so one creator can serve many create calls without
	 * redoing the code generation.
	 */
	final private MethodHandle creator;

	public LessHierarchyRestriction_Creator_5() {
		this.creator = createObjectFactory();
	}

	public LessHierarchyRestriction create(@NonNull final HierarchyIdentifier hierarchy, final Object[] path) {
		try {
			return (LessHierarchyRestriction) this.creator.invokeExact(hierarchy, path);
		} catch (Throwable ex) {
			throw new IllegalStateException("Generated code cannot create instance", ex);
		}
	}

	private static MethodHandle createObjectFactory() {
		try {
			// The template is defined as a hidden nestmate of the target class
			final var lookup = MethodHandles.privateLookupIn(LessHierarchyRestriction.class, MethodHandles.lookup());
			final var template = createClassTemplate();
			// Hidden classes cannot be found by name, so the Class object returned by lookupClass
			// is what findStatic searches next.
			final var clazz = lookup.defineHiddenClass(template, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
			return lookup.findStatic(clazz, "create", MethodType.methodType(LessHierarchyRestriction.class, HierarchyIdentifier.class, Object[].class));
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot access generated method", e);
		}
	}


	private static byte[] createClassTemplate() {
		try {
			final var pool = ClassPool.getDefault();
			final var clazz = pool.makeClass("com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessHierarchyRestriction_Creator_5_SecretTemplate");
			// The method source uses fully qualified names so compilation does not depend on
			// imports; its signature must stay identical to the MethodType passed to findStatic.
			final var method = CtNewMethod.make(
					"public static com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessHierarchyRestriction create("
							+ "\n    com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier hierarchy, java.lang.Object[] path"
							+ "\n    ) {\n" + "  return new com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LessHierarchyRestriction(hierarchy, path);"
							+ "\n}\n", clazz);
			clazz.addMethod(method);
			return clazz.toBytecode();
		} catch (final CannotCompileException | IOException e) {
			throw new UnsupportedOperationException("Cannot build template", e);
		}
	}
}
