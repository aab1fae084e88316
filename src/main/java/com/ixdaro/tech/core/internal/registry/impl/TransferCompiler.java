package com.ixdaro.tech.core.internal.registry.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.registry.ITransfer;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;

/**
 * Tool for keeping class internal state transfer between a former instance to a new (fresh) instance.
 *
 */
public final class TransferCompiler {

	/**
	 * Creates a new TransferCompiler.
	 */
	private TransferCompiler() {
		super();
	}

	/** Classes compiled */
	@SuppressWarnings("rawtypes")
	static final Map<Class<?>, Class<? extends ITransfer>> transferClasses = new HashMap<>();

	/**
	 * Create a transfer object for compiled class. If transfer has been compiled before, a new instance
	 * of the previously compiled transfer class is returned, otherwise compilation is done, and new instance is returned.
	 *
	 * @param targetClass The code to extract field from.
	 * @return The internal state transfer object created.
 	 */
	@SuppressWarnings("unchecked")
	public static synchronized ITransfer compile(Class<?> targetClass) {
		// Check if transfer has been compiled
		Class<? extends ITransfer> transferClass = transferClasses.get(targetClass);
		if ( transferClass != null ) {
			try {
				return transferClass.getDeclaredConstructor().newInstance();
			}
			catch ( Exception e ) {
				throw new IxdaRoRuntimeException("Transfer class could not be instantiated.",e);
			}
		}

		// Extract internal fields and setters
		Map<String, Method> setters = extractSetters(targetClass);

		// The default pool is shared JVM-wide; adding the target's class path lets Javassist
		// resolve classes from its loader.
		ClassPool classPool = ClassPool.getDefault();
		classPool.insertClassPath(new ClassClassPath(targetClass));


		try {
			CtClass baseClass	= classPool.get(AbstractTransfer.class.getName());
			// Generated name is the target's name plus "_Transfer"; compiling the same target
			// twice in one loader would clash, hence the cache.
			CtClass proxyClass	= classPool.makeClass(targetClass.getName()+"_Transfer",baseClass);
			// Create the transfer method body
			StringBuilder transferBody = new StringBuilder("{\r");

			// For each setter; add a field and override the setter
			// add corresponding transfer calls
			for ( Method originalSetter : setters.values() ) {
				Class<?> fieldClass = originalSetter.getParameterTypes()[0];
				CtClass fieldType = classPool.get(fieldClass.getName());
				// Field name is the setter name without "set", e.g. setSize gives field Size.
				String fieldName = originalSetter.getName().substring(3);
				// Create a field in the transfer class
				CtField field = new CtField(fieldType,fieldName,proxyClass);
				proxyClass.addField(field);
				// Override the initial setter to add a call to 'activate'
				CtClass[] parameters = new CtClass[1];
				parameters[0] = fieldType;
				// Each generated setter stores the value and marks the field activated, so
				// transfer copies only fields that were actually set.
				String setterBody = "{ this."+fieldName+" = $1; activate(\""+fieldName+"\");"+" }";
				CtMethod setter = CtNewMethod.make(
						CtClass.voidType,
						originalSetter.getName(),
						parameters,
						new CtClass[0],
						setterBody,
						proxyClass);

				proxyClass.addMethod(setter);

				// Add transfer body contribution
				String transferBodyContribution = "if(isActivated(\""+fieldName+"\")) (("+targetClass.getName()+") $1)." +setter.getName()+"("+fieldName+");";
				transferBody.append(transferBodyContribution).append("\r");
			}
			transferBody.append("}");
			CtClass objectClass		= classPool.get(Object.class.getName());
			CtMethod transfer		= CtNewMethod.make(
					CtClass.voidType,
					"transfer",
					new CtClass[]{objectClass},
					new CtClass[0],
					transferBody.toString(),
					proxyClass);
			proxyClass.addMethod(transfer);

			// Create the new class.
			Class<? extends ITransfer> javaClass = (Class<? extends ITransfer>)proxyClass.toClass(targetClass);
			transferClasses.put(targetClass,javaClass);

			return javaClass.getDeclaredConstructor().newInstance();

		}
		catch (Exception e) {
			throw new IxdaRoRuntimeException("Failure during transfer compilation for " + targetClass,e);
		}
	}

	public static Map<String, Method> extractSetters(Class<?> cls) {
		Map<String, Method> setters = new HashMap<>();

		for ( Method method : cls.getMethods() ) {
			if ( method.getName().startsWith("set") ) {
				int modifiers = method.getModifiers();
				if ( Modifier.isPublic(modifiers) ) {
					final Class<?>[] exceptions = method.getExceptionTypes();
					final Class<?>[] parameters = method.getParameterTypes();
					final Class<?> returnType   = method.getReturnType();
					// Only public single-argument void setters that declare no checked exceptions
					// are kept; overloads with the same name overwrite each other in the map.
					if ( exceptions.length <= 0 && parameters.length == 1 && "void".equals(returnType.getName()) ) {
						setters.put(method.getName(), method);
					}
				}
			}
		}

		return setters;
	}

}
