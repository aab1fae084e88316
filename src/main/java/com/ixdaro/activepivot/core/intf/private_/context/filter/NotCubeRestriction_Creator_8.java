/*
 * Wraps one ICubeRestriction in a NotCubeRestriction by calling a constructor through generated
 * code. At construction, Javassist compiles a single-argument static create method from source.
 * That method is defined as a hidden nestmate of NotCubeRestriction and resolved to a method
 * handle, which create invokes with the sub-restriction.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.NotCubeRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtNewMethod;

import lombok.NonNull;

public final class NotCubeRestriction_Creator_8 {

	final private MethodHandle creator;

	public NotCubeRestriction_Creator_8() {
		this.creator = createObjectFactory();
	}

	/**
	 * A null subRestriction fails the Lombok check with NullPointerException before the handle is
	 * reached, so it is never wrapped in IllegalStateException.
	 */
	public NotCubeRestriction create(@NonNull final ICubeRestriction subRestriction) {
		try {
			// The argument's static type ICubeRestriction and the NotCubeRestriction cast form the
			// exact call type (ICubeRestriction)NotCubeRestriction that invokeExact checks against
			// the handle.
			return (NotCubeRestriction) this.creator.invokeExact(subRestriction);
		} catch (Throwable ex) {
			throw new IllegalStateException("Generated code cannot create instance", ex);
		}
	}

	private static MethodHandle createObjectFactory() {
		try {
			// The template is defined as a hidden nestmate of the target class
			final var lookup = MethodHandles.privateLookupIn(NotCubeRestriction.class, MethodHandles.lookup());
			final var template = createClassTemplate();
			final var clazz = lookup.defineHiddenClass(template, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
			// A mismatch between this one-parameter type and the generated signature surfaces here
			// as NoSuchMethodException, which is rethrown as IllegalStateException.
			return lookup.findStatic(clazz, "create", MethodType.methodType(NotCubeRestriction.class, ICubeRestriction.class));
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot access generated method", e);
		}
	}


	private static byte[] createClassTemplate() {
		try {
			// The shared default pool is used for compiling, so the names in the source resolve
			// against the system class path.
			final var pool = ClassPool.getDefault();
			final var clazz = pool.makeClass("com.ixdaro.activepivot.core.intf.api.experimental.context.filter.NotCubeRestriction_Creator_8_SecretTemplate");
			final var method = CtNewMethod.make(
					"public static com.ixdaro.activepivot.core.intf.api.experimental.context.filter.NotCubeRestriction create("
							+ "\n    com.ixdaro.activepivot.core.intf.api.experimental.context.filter.ICubeRestriction subRestriction"
							+ "\n    ) {\n" + "  return new com.ixdaro.activepivot.core.intf.api.experimental.context.filter.NotCubeRestriction(subRestriction);"
							+ "\n}\n", clazz);
			clazz.addMethod(method);
			return clazz.toBytecode();
		} catch (final CannotCompileException | IOException e) {
			throw new UnsupportedOperationException("Cannot build template", e);
		}
	}
}
