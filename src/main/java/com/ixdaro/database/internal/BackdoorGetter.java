/*
 * Returns the IInternalDatabase behind a public IDatabase. If the argument already implements the
 * internal type, it is returned as is. Otherwise the one Backdoor-annotated method declared on its
 * runtime class is made accessible, checked and invoked on it.
 */
package com.ixdaro.database.internal;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class BackdoorGetter {
	private BackdoorGetter() {}

	public static IInternalDatabase access(IDatabase userDatabase) {
		if (userDatabase instanceof IInternalDatabase internalDatabase) {
			return internalDatabase;
		}
		// getDeclaredMethods searches only the runtime class itself, so annotated methods
		// inherited from superclasses are not found.
		List<Method> methods = Arrays.stream(userDatabase.getClass().getDeclaredMethods())
				.filter(m -> m.isAnnotationPresent(Backdoor.class))
				.toList();
		if (methods.isEmpty()) {
			throw new IllegalStateException("No method");
		} else if (methods.size() == 1) {
			Method method = methods.get(0);

			if (!method.trySetAccessible()) {
				throw new IllegalStateException(
					"Cannot make method " + method + " accessible to extract the private database.");
			}

			MethodHandle handle = checkMethodType(method);

			try {
				// asType gave the handle exactly the type (IDatabase)IInternalDatabase, which this
				// argument and cast match, as invokeExact requires.
				return (IInternalDatabase) handle.invokeExact(userDatabase);
			} catch (Throwable e) {
				throw new IxdaRoRuntimeException(e);
			}
		} else {
			throw new IllegalStateException("Too many methods");
		}
	}

	private static MethodHandle checkMethodType(Method method) {
		MethodType wantedType = MethodType.methodType(IInternalDatabase.class, IDatabase.class);

		MethodHandle handle;
		try {
			handle = MethodHandles.lookup().unreflect(method);
		} catch (IllegalAccessException e) {
			throw new IxdaRoRuntimeException(e);
		}

		if (!IInternalDatabase.class.isAssignableFrom(handle.type().returnType())) {
			throw new IllegalStateException("Backdoored method " + method + " should return an IInternalDatabase");
		}
		// An unreflected instance method takes its receiver as first parameter, so one parameter
		// means a no-argument instance method and none means a static method.
		if (handle.type().parameterCount() > 1)
			throw new IllegalStateException("Backdoored method " + method + " should not have parameters");
		if (handle.type().parameterCount() == 0) {
			throw new IllegalStateException("Backdoored method " + method + " should not be static");
		}
		return handle.asType(wantedType);
	}
}
