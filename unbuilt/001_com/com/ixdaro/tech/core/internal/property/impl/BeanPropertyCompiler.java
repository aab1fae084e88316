package com.ixdaro.tech.core.internal.property.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.property.ICompiledProperty;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.CannotCompileException;
import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.NotFoundException;

/**
 * Generates at runtime, with javassist, one subclass of CompiledProperty per accessed class and
 * getter name. The generated class calls the accessors directly instead of through reflection.
 */
public final class BeanPropertyCompiler {

	/**
	 * Utility class.
	 */
	private BeanPropertyCompiler() {
	}

	/**
	 * Per-class locks guarding the compilation of property classes.
	 */
	private static final Map<String, Object> locks = new ConcurrentHashMap<>();

	/**
	 * Create properties to access to fields used directly.
	 *
	 * @param name name of the field
	 * @param expression path to the field
	 * @param accessedClass class owning the field
	 * @param getter method used to get the field
	 * @param setter method used to set the field
	 *
	 * @param <T> typed path to the field
	 * @return compiled property
	 * @throws IxdaRoException if it fails to compile the property
	 */
	@SuppressWarnings("unchecked")
	public static <T> ICompiledProperty<T> compile(
			final String name,
			final String expression,
			final Class<T> accessedClass,
			final Method getter,
			final Method setter)
			throws IxdaRoException {

		// A getter is mandatory. A null setter gives a property without a generated setValue.
		if(null == getter) {
			throw new IllegalArgumentException();
		}

		try {
			//Init class pool
			final ClassPool classPool = ClassPool.getDefault();
			// Lets the pool find CompiledProperty even when it was loaded by a loader the default
			// pool does not see.
			classPool.insertClassPath(new ClassClassPath(CompiledProperty.class));

			//Generates class name 
			final String packagePrefix = "com.ixdaro.tech.core.internal.property.impl.";
			// The name depends on the class, the getter and the setter if any. For example, com.x.Foo
			// with getBar gives com_x_Foo_getBar, and with setBar too com_x_Foo_getBar_setBar.
			final String propertyClassSimpleName = accessedClass.getName().replace('.', '_') + "_" + getter.getName()
					+ (setter == null ? "" : "_" + setter.getName());
			final String propertyClassName = packagePrefix + propertyClassSimpleName;
			
			final Class<?> javaClass = lookupPropertyClass(accessedClass, getter, setter, classPool, propertyClassSimpleName, propertyClassName);
			
			// Must match the three-argument constructor generated in createConstructor.
			final Constructor<ICompiledProperty<T>> constructor =
					(Constructor<ICompiledProperty<T>>) javaClass.getConstructor(String.class, String.class, Class.class);

			return constructor.newInstance(name, expression, accessedClass);
		} catch (final Exception e) {
			throw new IxdaRoException(
					"Error compiling on the fly property, expression=" + expression + ", class=" + accessedClass, e);
		}
	}

	private static <T> Class<?> lookupPropertyClass(
			final Class<T> accessedClass,
			final Method getter,
			final Method setter,
			final ClassPool classPool,
			final String propertyClassSimpleName,
			final String propertyClassName) throws NotFoundException, CannotCompileException {
		Class<?> javaClass;
		try {
			// Fast path: the class was already defined next to CompiledProperty by an earlier
			// call.
			javaClass = Class.forName(propertyClassName);
		} catch (final ClassNotFoundException e) {
			// One lock per class name lets different properties compile in parallel. The second
			// lookup under the lock stops two threads from defining the same name twice, which
			// would fail.
			synchronized (locks.computeIfAbsent(propertyClassName, s -> new Object())) {
				try {
					javaClass = Class.forName(propertyClassName);
				} catch (final ClassNotFoundException e1) {
					// Still missing once the lock is held: compile it
					javaClass = compilePropertyClass(
							accessedClass,
							getter,
							setter,
							classPool,
							propertyClassSimpleName,
							propertyClassName);
				}
				// A thread arriving after removal gets a new lock, but its re-check finds the
				// class.
				locks.remove(propertyClassName);
			}
		}
		return javaClass;
	}

	private static <T> Class<?> compilePropertyClass(
			final Class<T> accessedClass,
			final Method getter,
			final Method setter,
			final ClassPool classPool,
			final String propertyClassSimpleName,
			final String propertyClassName) throws NotFoundException, CannotCompileException {

		// Creates the javassist class
		final CtClass propertyClass = classPool.makeClass(propertyClassName);

		final CtClass parentClass = classPool.get(CompiledProperty.class.getName());
		propertyClass.setSuperclass(parentClass);

		// Constructor
		final CtConstructor constructor = createConstructor(propertyClassSimpleName, propertyClass);
		propertyClass.addConstructor(constructor);

		// Getter
		final CtMethod getterMethod = createGetterMethod(accessedClass, getter, propertyClass);
		propertyClass.addMethod(getterMethod);

		// Setter
		if (setter != null) {
			final CtMethod setterMethod = createSetterMethod(accessedClass, setter, propertyClass);
			propertyClass.addMethod(setterMethod);
		}

		// Defines the class in the package and loader of CompiledProperty, which the generated
		// name and the Class.forName lookups rely on.
		return propertyClass.toClass(CompiledProperty.class);
	}

	private static CtConstructor createConstructor(String propertyClassSimpleName, CtClass propertyClass)
			throws CannotCompileException {
		// The constructor must carry the simple class name and forwards everything to
		// CompiledProperty.
		final String constructorSource =
				"public " + propertyClassSimpleName + "(String name, String expression, Class accessedClass) { " +
						"super(name, expression, accessedClass); }";
		return CtNewConstructor.make(constructorSource, propertyClass);
	}

	private static <T> CtMethod createGetterMethod(Class<T> accessedClass, Method getter, CtClass propertyClass)
			throws CannotCompileException {
		final String getterName = getter.getName();
		final Class<?> returnType = getter.getReturnType();
		// $1 is the javassist name for the first method parameter.
		final String castTargetG = "((" + accessedClass.getName() + ") $1)";
		final String getterSource =
				"public Object getValue(Object target) { " + " return " +
						autoBoxing(returnType, castTargetG + "." + getterName + "( )") + ";}";
		final CtMethod methodG = CtNewMethod.make(getterSource, propertyClass);
		methodG.setModifiers(methodG.getModifiers() & ~Modifier.ABSTRACT); // unset this
		return methodG;
	}

	private static <T> CtMethod createSetterMethod(Class<T> accessedClass, Method setter, CtClass propertyClass)
			throws CannotCompileException {

		// Getting important parts
		final Class<?> parameterType = setter.getParameterTypes()[0];
		final String setterName = setter.getName();

		// Computing source
		final String castTarget = "((" + accessedClass.getName() + ") target)";
		final String castValue = getCastToClassSource(parameterType, "value");
		final String setterSource =
				"public void setValue(Object target, Object value) {" + castTarget + "." + setterName + "("
						+ castValue + ");" + "}";

		// Creating method
		return CtNewMethod.make(setterSource, propertyClass);
	}

	/**
	 * Compute the source for a boxed object from a primitive expression.
	 *
	 * @param cls class of the expression
	 * @param expression expression to box
	 * @return the source for a boxed object
	 */
	public static String autoBoxing(final Class<?> cls, final String expression) {
		// A void getter is primitive in reflection and ends in the unrecognized-type exception of
		// getBoxedType.
		if (cls.isPrimitive()) {
			final Class<?> boxedType = getBoxedType(cls);
			return boxedType.getSimpleName() + ".valueOf(" + expression + ")";
		}
		return expression;
	}

	/**
	 * Get the right boxed class corresponding to a primitive class.
	 *
	 * @param cls primitive class
	 * @return boxed type
	 */
	private static Class<?> getBoxedType(final Class<?> cls) {
		if (int.class == cls) {
			return Integer.class;
		}
		if (boolean.class == cls) {
			return Boolean.class;
		}
		if (byte.class == cls) {
			return Byte.class;
		}
		if (char.class == cls) {
			return Character.class;
		}
		if (short.class == cls) {
			return Short.class;
		}
		if (long.class == cls) {
			return Long.class;
		}
		if (float.class == cls) {
			return Float.class;
		}
		if (double.class == cls) {
			return Double.class;
		}
		// Reached only for void, the one primitive class not listed above.
		throw new IxdaRoRuntimeException("Unrecognized primitive type: " + cls);
	}

	/**
	 * Get the source to cast an expression to a target class.
	 *
	 * @param cls target class
	 * @param target expression
	 * @return the source of the cast to the target class
	 */
	public static String getCastToClassSource(final Class<?> cls, final String target) {
		// getName on an array class gives a descriptor such as [[I, which is not valid source. The
		// cast is rebuilt instead: int[][] gives (int[][]) value.
		if (cls.isArray()) {
			// Computing dimension and component type
			int dimensionCount = 0;
			StringBuilder source = null;
			Class<?> componentType = cls.getComponentType();
			while (source == null) {
				++dimensionCount;
				if (componentType.isArray()) {
					componentType = componentType.getComponentType();
				} else {
					source = new StringBuilder(componentType.getName());
				}
			}
			// Adding dimension arrays to building expression
			source.append("[]".repeat(Math.max(0, dimensionCount)));

			// Returning expression
			return "(" + source + ") " + target;
		}
		if (cls.isPrimitive()) {
			final Class<?> boxedType = getBoxedType(cls);
			// Unboxes through the wrapper. For example, int gives ((Integer) value).intValue(). A
			// null throws NullPointerException, and a Long for an int throws ClassCastException.
			return "((" + boxedType.getSimpleName() + ") " + target + ")." + cls.getSimpleName() + "Value()";
		}
		return "(" + cls.getName() + ") " + target;
	}

}
