/*
 * Generates, at run time, a factory for LikeHierarchyRestriction that takes a hierarchy and a
 * String[] path. createClassTemplate compiles the factory source with Javassist.
 * createObjectFactory defines it as a hidden nestmate of LikeHierarchyRestriction and finds its
 * static create method. create on this class passes each call to that handle.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtNewMethod;

import lombok.NonNull;

public final class LikeHierarchyRestriction_Creator_7 {

	final private MethodHandle creator;

	public LikeHierarchyRestriction_Creator_7() {
		this.creator = createObjectFactory();
	}

	/**
	 * The path is typed String[] here, in the MethodType and in the generated source; invokeExact
	 * needs all three to agree or it throws WrongMethodTypeException, which is rewrapped below.
	 */
	public LikeHierarchyRestriction create(@NonNull final HierarchyIdentifier hierarchy, final String[] path) {
		try {
			return (LikeHierarchyRestriction) this.creator.invokeExact(hierarchy, path);
		} catch (Throwable ex) {
			throw new IllegalStateException("Generated code cannot create instance", ex);
		}
	}

	private static MethodHandle createObjectFactory() {
		try {
			// The template is defined as a hidden nestmate of the target class
			final var lookup = MethodHandles.privateLookupIn(LikeHierarchyRestriction.class, MethodHandles.lookup());
			final var template = createClassTemplate();
			// Passing true initialises the hidden class when it is defined, and NESTMATE adds it
			// to LikeHierarchyRestriction's nest so it can use that class's private members.
			final var clazz = lookup.defineHiddenClass(template, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
			return lookup.findStatic(clazz, "create", MethodType.methodType(LikeHierarchyRestriction.class, HierarchyIdentifier.class, String[].class));
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot access generated method", e);
		}
	}


	private static byte[] createClassTemplate() {
		try {
			final var pool = ClassPool.getDefault();
			// The class name lies in the target's package because defineHiddenClass requires the
			// bytes to belong to the lookup class's package.
			final var clazz = pool.makeClass("com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction_Creator_7_SecretTemplate");
			final var method = CtNewMethod.make(
					"public static com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction create("
							+ "\n    com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier hierarchy, java.lang.String[] path"
							+ "\n    ) {\n" + "  return new com.ixdaro.activepivot.core.intf.api.experimental.context.filter.LikeHierarchyRestriction(hierarchy, path);"
							+ "\n}\n", clazz);
			clazz.addMethod(method);
			return clazz.toBytecode();
		} catch (final CannotCompileException | IOException e) {
			throw new UnsupportedOperationException("Cannot build template", e);
		}
	}
}
