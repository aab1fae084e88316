/*
 * Creates GreaterHierarchyRestriction objects through a static method generated at run time. The
 * constructor has createClassTemplate compile a one-method class from Java source with Javassist.
 * createObjectFactory defines that class as a hidden nestmate of GreaterHierarchyRestriction and
 * resolves a handle to its create method. Each create call then invokes that handle with the
 * hierarchy and path.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterHierarchyRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtNewMethod;

import lombok.NonNull;

public final class GreaterHierarchyRestriction_Creator_2 {

	final private MethodHandle creator;

	public GreaterHierarchyRestriction_Creator_2() {
		// Each instance compiles and defines its own hidden class, so this cost is paid once per
		// construction rather than once per create call.
		this.creator = createObjectFactory();
	}

	public GreaterHierarchyRestriction create(@NonNull final HierarchyIdentifier hierarchy, final Object[] path) {
		try {
			// invokeExact needs the call-site types to match the handle type exactly, which is why
			// the result is cast here; any exception from the constructor is rewrapped below.
			return (GreaterHierarchyRestriction) this.creator.invokeExact(hierarchy, path);
		} catch (Throwable ex) {
			throw new IllegalStateException("Generated code cannot create instance", ex);
		}
	}

	private static MethodHandle createObjectFactory() {
		try {
			// The template is defined as a hidden nestmate of the target class
			final var lookup = MethodHandles.privateLookupIn(GreaterHierarchyRestriction.class, MethodHandles.lookup());
			final var template = createClassTemplate();
			// A hidden class must be in the lookup class's package, which is why the template is
			// named in the target's package; the true flag initialises the class at once.
			final var clazz = lookup.defineHiddenClass(template, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
			return lookup.findStatic(clazz, "create", MethodType.methodType(GreaterHierarchyRestriction.class, HierarchyIdentifier.class, Object[].class));
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot access generated method", e);
		}
	}


	private static byte[] createClassTemplate() {
		try {
			final var pool = ClassPool.getDefault();
			final var clazz = pool.makeClass("com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterHierarchyRestriction_Creator_2_SecretTemplate");
			final var method = CtNewMethod.make(
					"public static com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterHierarchyRestriction create("
							+ "\n    com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier hierarchy, java.lang.Object[] path"
							+ "\n    ) {\n" + "  return new com.ixdaro.activepivot.core.intf.api.experimental.context.filter.GreaterHierarchyRestriction(hierarchy, path);"
							+ "\n}\n", clazz);
			clazz.addMethod(method);
			return clazz.toBytecode();
		} catch (final CannotCompileException | IOException e) {
			throw new UnsupportedOperationException("Cannot build template", e);
		}
	}
}
