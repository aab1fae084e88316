/*
 * Builds an OrCubeRestriction from a list of sub-restrictions through a factory compiled at run
 * time. createClassTemplate compiles a static create method that takes a raw java.util.List.
 * createObjectFactory defines it as a hidden nestmate of OrCubeRestriction and resolves it, and
 * create passes its list to that handle.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.OrCubeRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtNewMethod;

public final class OrCubeRestriction_Creator_10 {

	final private MethodHandle creator;

	public OrCubeRestriction_Creator_10() {
		this.creator = createObjectFactory();
	}

	public OrCubeRestriction create(final List<? extends ICubeRestriction> subRestrictions) {
		try {
			// After erasure the call-site type is (List)OrCubeRestriction, which equals the handle
			// type built from List.class.
			return (OrCubeRestriction) this.creator.invokeExact((List) subRestrictions);
		} catch (Throwable ex) {
			throw new IllegalStateException("Generated code cannot create instance", ex);
		}
	}

	private static MethodHandle createObjectFactory() {
		try {
			// The template is defined as a hidden nestmate of the target class
			final var lookup = MethodHandles.privateLookupIn(OrCubeRestriction.class, MethodHandles.lookup());
			final var template = createClassTemplate();
			final var clazz = lookup.defineHiddenClass(template, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
			// List.class here must match the raw java.util.List parameter in the generated source,
			// or findStatic fails.
			return lookup.findStatic(clazz, "create", MethodType.methodType(OrCubeRestriction.class, List.class));
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot access generated method", e);
		}
	}


	private static byte[] createClassTemplate() {
		try {
			final var pool = ClassPool.getDefault();
			final var clazz = pool.makeClass("com.ixdaro.activepivot.core.intf.api.experimental.context.filter.OrCubeRestriction_Creator_10_SecretTemplate");
			// The generated method takes a raw List, so element types are not checked on the way
			// to the constructor.
			final var method = CtNewMethod.make(
					"public static com.ixdaro.activepivot.core.intf.api.experimental.context.filter.OrCubeRestriction create("
							+ "\n    java.util.List subRestrictions"
							+ "\n    ) {\n" + "  return new com.ixdaro.activepivot.core.intf.api.experimental.context.filter.OrCubeRestriction(subRestrictions);"
							+ "\n}\n", clazz);
			clazz.addMethod(method);
			return clazz.toBytecode();
		} catch (final CannotCompileException | IOException e) {
			throw new UnsupportedOperationException("Cannot build template", e);
		}
	}
}
