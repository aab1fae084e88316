/*
 * Instantiates InHierarchyRestriction through a factory method that is compiled and defined when
 * the creator is built. Javassist turns a source string into class bytes. Those bytes become a
 * hidden class joined to the nest of InHierarchyRestriction, so its static method can reach the
 * constructor even if that constructor is private. create forwards each hierarchy and path to the
 * resolved handle.
 */
package com.ixdaro.activepivot.core.intf.private_.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.experimental.context.filter.InHierarchyRestriction;

import java.io.IOException;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtNewMethod;

import lombok.NonNull;

public final class InHierarchyRestriction_Creator_4 {

	final private MethodHandle creator;

	public InHierarchyRestriction_Creator_4() {
		this.creator = createObjectFactory();
	}

	public InHierarchyRestriction create(@NonNull final HierarchyIdentifier hierarchy, final Object[] path) {
		try {
			return (InHierarchyRestriction) this.creator.invokeExact(hierarchy, path);
		} catch (Throwable ex) {
			// Catching Throwable turns anything the constructor or invokeExact throws, checked or
			// not, into an IllegalStateException that keeps the original as its cause.
			throw new IllegalStateException("Generated code cannot create instance", ex);
		}
	}

	private static MethodHandle createObjectFactory() {
		try {
			// The template is defined as a hidden nestmate of the target class
			final var lookup = MethodHandles.privateLookupIn(InHierarchyRestriction.class, MethodHandles.lookup());
			final var template = createClassTemplate();
			final var clazz = lookup.defineHiddenClass(template, true, MethodHandles.Lookup.ClassOption.NESTMATE).lookupClass();
			// findStatic fails with NoSuchMethodException if the name or the (HierarchyIdentifier,
			// Object[]) type differs from the generated source, and that failure is rethrown as
			// IllegalStateException.
			return lookup.findStatic(clazz, "create", MethodType.methodType(InHierarchyRestriction.class, HierarchyIdentifier.class, Object[].class));
		} catch (NoSuchMethodException | IllegalAccessException e) {
			throw new IllegalStateException("Cannot access generated method", e);
		}
	}


	private static byte[] createClassTemplate() {
		try {
			// The default pool searches the system class path, so the restriction and identifier
			// classes named in the source must be loadable from it for compilation to succeed.
			final var pool = ClassPool.getDefault();
			final var clazz = pool.makeClass("com.ixdaro.activepivot.core.intf.api.experimental.context.filter.InHierarchyRestriction_Creator_4_SecretTemplate");
			final var method = CtNewMethod.make(
					"public static com.ixdaro.activepivot.core.intf.api.experimental.context.filter.InHierarchyRestriction create("
							+ "\n    com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier hierarchy, java.lang.Object[] path"
							+ "\n    ) {\n" + "  return new com.ixdaro.activepivot.core.intf.api.experimental.context.filter.InHierarchyRestriction(hierarchy, path);"
							+ "\n}\n", clazz);
			clazz.addMethod(method);
			return clazz.toBytecode();
		} catch (final CannotCompileException | IOException e) {
			throw new UnsupportedOperationException("Cannot build template", e);
		}
	}
}
