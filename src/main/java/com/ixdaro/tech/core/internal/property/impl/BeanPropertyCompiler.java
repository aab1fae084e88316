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
 * Compiler of {@link ICompiledProperty}.
 *
 */
public final class BeanPropertyCompiler {

	private BeanPropertyCompiler() {
		super();
	}
	
	/** Locks used to avoid generating the same class multiple times */
	private static final Map<String, Object> locks = new ConcurrentHashMap<>();

	/**
	 * Compiles a custom property.
	 * 
	 * @param name the name of the property
	 * @param expression the associated expression
	 * @param accessedClass the class on which this will evaluate
	 * @param getter the getter method, must not be <code>null</code>
	 * @param setter optional setter method, no setter is generated if <code>null</code>
	 * @return the compiled expression
	 * @throws IxdaRoException if the property class cannot be generated or instantiated
	 */
	public static <T> ICompiledProperty<T> compile(
					final String name,
					final String expression,
					final Class<T> accessedClass, 
					final Method getter, 
					final Method setter) throws IxdaRoException {

		// The generated getValue needs a getter to call; the setter alone may be null.
		if (null == getter) {
			throw new IllegalArgumentException();	
		}

		try {
			// The shared default pool; adding the CompiledProperty class path lets Javassist
			// resolve the superclass when the default search path does not reach it.
			final ClassPool classPool = ClassPool.getDefault();
			classPool.insertClassPath(new ClassClassPath(CompiledProperty.class));
			
			final String packagePrefix = BeanPropertyCompiler.class.getPackage().getName() + '.';
			// The generated name is derived from the accessed class and getter, e.g. com.x.Foo
			// with getBar gives com_x_Foo_getBar, so a later call for the same pair reuses that
			// class. A non-null setter adds its name, so classes with and without setValue differ.
			final String propertyClassSimpleName = accessedClass.getName().replace('.', '_') + '_' + getter.getName()
					+ (setter == null ? "" : "_" + setter.getName());
			final String propertyClassName = packagePrefix + propertyClassSimpleName;
			final Class<?> javaClass = lookupPropertyClass(accessedClass, getter, setter, classPool, propertyClassSimpleName, propertyClassName);
			// Every generated class exposes only the (String, String, Class) constructor built by
			// createConstructor.
			final Constructor<ICompiledProperty<T>> constructor = (Constructor<ICompiledProperty<T>>) javaClass.getConstructor(String.class, String.class, Class.class);

			return constructor.newInstance(name, expression, accessedClass);
		} catch (final Exception e) {
			// Any reflection or Javassist failure, including a getter that does not belong to
			// accessedClass, ends up here with its cause attached.
			throw new IxdaRoException("Error compiling on the fly property, expression=" + expression + ", class=" + accessedClass, e);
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
			javaClass = Class.forName(propertyClassName);
		} catch (final ClassNotFoundException e) {
			// Double-checked: threads that missed the first lookup wait on a per-name lock, and
			// only the first generates the class; the others find it on the second lookup.
			synchronized (locks.computeIfAbsent(propertyClassName, k -> new Object())) {
				try {
					javaClass = Class.forName(propertyClassName);
				} catch (final ClassNotFoundException ee) {
					javaClass = compilePropertyClass(accessedClass, getter, setter, classPool, propertyClassSimpleName, propertyClassName);
				}
				// Drops the lock once the class exists so the map does not keep one entry per
				// generated class; later callers take the first lookup path.
				locks.remove(propertyClassName);
			}
		}
		return javaClass;
	}

	private static <T> Class<?> compilePropertyClass(final Class<T> accessedClass, final Method getter, final Method setter,
					final ClassPool classPool, final String propertyClassSimpleName, final String propertyClassName)
					throws NotFoundException, CannotCompileException {
		final CtClass propertyClass = classPool.makeClass(propertyClassName);
		final CtClass parentClass = classPool.get(CompiledProperty.class.getName());
		propertyClass.setSuperclass(parentClass);
		
		final CtConstructor constructor = createConstructor(propertyClassSimpleName, propertyClass);
		propertyClass.addConstructor(constructor);
		
		final CtMethod getterMethod = createGetterMethod(accessedClass, getter, propertyClass);
		propertyClass.addMethod(getterMethod);

		if (setter != null) { // If null, we don't need setter method
			final CtMethod setterMethod = createSetterMethod(accessedClass, setter, propertyClass);
			propertyClass.addMethod(setterMethod);
		}

		// Defines the class next to CompiledProperty, in the same package and loader, so
		// Class.forName here can find it afterwards.
		return propertyClass.toClass(CompiledProperty.class);
	}

	private static CtConstructor createConstructor(final String propertyClassSimpleName, final CtClass propertyClass)
			throws CannotCompileException {
		// Javassist source must name the constructor with the simple class name, not the dotted
		// one.
		final String constructorSource = "public " + propertyClassSimpleName + "(String name, String expression, Class accessedClass) { super(name, expression, accessedClass); }";
		return CtNewConstructor.make(constructorSource, propertyClass);
	}

	private static <T> CtMethod createGetterMethod(final Class<T> accessedClass, final Method getter, final CtClass propertyClass)
			throws CannotCompileException {
		final String getterName = getter.getName();
		final Class<?> returnType = getter.getReturnType();
		final String castTarget = "((" + accessedClass.getName() + ") $1)";
		// $1 is Javassist's name for the first parameter; primitive getter results are boxed
		// because getValue returns Object.
		final String getterSource = "public Object getValue(Object target) {  return "
				+ autoBoxing(returnType, castTarget + '.' + getterName + "( )") + ";}";
		final CtMethod getterMethod = CtNewMethod.make(getterSource, propertyClass);
		// Clears the ABSTRACT flag in case the new method inherits it from the abstract
		// declaration, so the class can be instantiated.
		getterMethod.setModifiers(getterMethod.getModifiers() & ~Modifier.ABSTRACT);
		return getterMethod;
	}
	
	private static <T> CtMethod createSetterMethod(final Class<T> accessedClass, final Method setter, final CtClass propertyClass)
			throws CannotCompileException {
		// Only the first parameter is used, so the setter is expected to take exactly one
		// argument.
		final Class<?> parameterType = setter.getParameterTypes()[0];
		final String setterName = setter.getName();
		final String castTarget = "((" + accessedClass.getName() + ") target)";
		// For a primitive parameter the value is unboxed, e.g. int gives ((Integer)
		// value).intValue(); a null value then throws NullPointerException.
		final String castValue = getCastToClassSource(parameterType, "value");
		final String setterSource = "public void setValue(Object target, Object value)"
				+ "{" + castTarget + '.' + setterName + '(' + castValue + ");}";
		return CtNewMethod.make(setterSource, propertyClass);
	}

	/**
	 * returns a call to a primitive wrapper type's valueOf method. ex: expression = "5", clazz =
	 * byte.class -> returns "Byte.valueOf(5)". If clazz is a reference type, the expression is
	 * returned "as is". Ex: expression = "toString()", clazz = String.class -> returns
	 * "toString()"
	 *
	 * @param clazz
	 *            the type expected at the end of the generated code
	 * @param expression
	 *            some java code calling a method
	 * @return the same expression, optionally boxed into a primitive wrapper if clazz is
	 *         primitive
	 */
	public static String autoBoxing(Class<?> clazz, String expression) {
		// The wrapper's simple name is emitted unqualified; it resolves because java.lang is
		// visible to generated code.
		if (clazz.isPrimitive()) {
			final Class<?> boxed = getBoxedType(clazz);
			return boxed.getSimpleName() + ".valueOf(" + expression + ')';
		} else {
			return expression;
		}
	}

	/**
	 * Returns the boxed version of a primitive class.
	 *
	 * @param primitive
	 *            some primitive class
	 * @return the boxed version of the primitive
	 */
	private static Class<?> getBoxedType(Class<?> primitive) {
		if (int.class == primitive) {
			return Integer.class;
		}
		if (boolean.class == primitive) {
			return Boolean.class;
		}
		if (byte.class == primitive) {
			return Byte.class;
		}
		if (char.class == primitive) {
			return Character.class;
		}
		if (short.class == primitive) {
			return Short.class;
		}
		if (long.class == primitive) {
			return Long.class;
		}
		if (float.class == primitive) {
			return Float.class;
		}
		if (double.class == primitive) {
			return Double.class;
		}
		// Only void is left among the primitives, so a void getter fails here.
		throw new IxdaRoRuntimeException("Unrecognized primitive type: " + primitive);
	}
	
	/**
	 * Generates code that casts an object as an instance of the given class.
	 * The cast structure depends on the class of the cast and thus the object passed in.
	 * In particular:
	 * <ol>
	 * <li>In the case of an array, all levels of indirection from the class passed in are accounted for.
	 * <li>ex: clazz = int[][] and variable = "$1" results in "(int[][]) $1"
	 * <li>In the case of a primitive, its corresponding wrapper type is used to cast the object.
	 * This class is wrapped with a call to the primitive type's "Value()" method,
	 * to ensure the cast object is of the proper primitive.
	 * <li>ex: clazz= double.class and variable = "$1" results in "((Double) $1).doubleValue()"
	 * <li>Note that this returns a primitive, so the result should not be used as an object directly
	 * </ol>
	 * @param clazz some class representing the type to cast to
	 * @param variable the java code representing the variable to be cast
	 *
	 * @return the code representing the object cast to the given type
	 */
	public static String getCastToClassSource(Class<?> clazz, String variable) {
		// Class.getName on an array returns a descriptor form like [[I, which is not valid source,
		// so the element type and the bracket pairs are rebuilt.
		if (clazz.isArray()) {
			int depth = 0;
			StringBuilder source = null;
			Class<?> currentType = clazz.getComponentType();

			while(null == source) {
				// depth counts the array levels, e.g. int[][] goes round twice, giving depth 2 and
				// "(int[][]) variable".
				depth++;
				if (currentType.isArray()) {
					currentType = currentType.getComponentType();
				} else {
					// base case: no more nested arrays
					source = new StringBuilder(currentType.getName());
				}
			}
			source.append("[]".repeat(Math.max(0, depth)));
			return "(" + source + ") " + variable;
		}
		else if (clazz.isPrimitive()) {
			final Class<?> boxed = getBoxedType(clazz);
			// e.g. double gives ((Double) variable).doubleValue().
			return "((" + boxed.getSimpleName() + ") " + variable + ")." + clazz.getSimpleName() + "Value()";
		}
		else {
			// getName puts a dollar sign in nested class names, which Javassist accepts in source.
			return "(" + clazz.getName() + ") " + variable;
		}
	}
}
