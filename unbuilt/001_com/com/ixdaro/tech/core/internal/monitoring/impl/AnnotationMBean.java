package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.monitoring.IDynamicMonitoring;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.monitoring.JmxParam;
import com.ixdaro.tech.core.internal.util.ClassUtil;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import javax.management.Attribute;
import javax.management.AttributeNotFoundException;
import javax.management.InstanceAlreadyExistsException;
import javax.management.IntrospectionException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import lombok.Getter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Root of an MBean tree structure.
 */
public class AnnotationMBean extends AMonitoring implements IDynamicMonitoring<Object> {

	/** Logger */
	private static final Logger LOGGER =
			LoggerSwitcher.select(
					TechLoggerConstants.JMX_LOGGER,
					LoggerFactory.getLogger(AnnotationMBean.class));

	/** An additional prefix of MBean */
	public static final String ADDITIONAL_PREFIX = "Additional_";

	/** JMX attributes */
	@Getter protected final Map<String, MBeanAttributeInfo> attributes;

	/** JMX operations */
	@Getter protected final Map<String, MBeanOperationInfo> operations;

	/**
	 * Associates the name of an operation to the name of the method implementing it. The operation
	 * name can be different from the method name if it is specified using the
	 * {@link JmxOperation#name()}.
	 */
	protected final Map<String, Method> methodByOperation;

	/**
	 * Java methods annotated as {@link JmxAttribute} or {@link JmxOperation}.
	 *
	 * <p>The keys of this map are the actual method names.
	 */
	@Getter protected final Map<String, Method> methods;

	/** Nested MBeans */
	protected final List<AnnotationMBean> children;

	/** Methods returning children */
	protected final List<Method> childrenMethods;

	/** The object associated with this MBean */
	protected final Object target;

	/**
	 * Constructor.
	 *
	 * @param name The MBean's name
	 * @param parent The MBean's hierarchy parent
	 * @param target The underlying object which relate to the MBean. This object should follow the
	 *     MBeanAPI specifications
	 */
	public AnnotationMBean(final String name, final AMonitoring parent, final Object target) {
		this(name, "", parent, target);
	}

	/**
	 * Constructor.
	 *
	 * @param name The MBean's name
	 * @param type the MBean's type
	 * @param parent The MBean's hierarchy parent
	 * @param target The underlying object which relate to the MBean. This object should follow the
	 *     MBeanAPI specifications
	 */
	public AnnotationMBean(
			final String name, final String type, final AMonitoring parent, final Object target) {
		// The null check runs before the super call (flexible constructor body), so a null target
		// fails before any registration state is built and before getClass() is called on it.
		if (target == null) {
			throw new NullPointerException("Target monitored object cannot be null.");
		}
		super(name, type, parent, null);

		// Registers the object
		this.target = target;

		this.attributes = new HashMap<>();
		this.operations = new HashMap<>();
		this.methodByOperation = new HashMap<>();
		this.methods = new HashMap<>();
		this.childrenMethods = new ArrayList<>();
		this.children = new ArrayList<>();

		// Read the bean's annotations
		initializeBeanMethods(name, target);
	}

	/**
	 * Analyzes the methods of the target class and initializes the MBean's information accordingly.
	 *
	 * @param name The MBean's name
	 * @param target The underlying object which relate to the MBean. This object should follow the
	 *     MBeanAPI specifications
	 */
	protected void initializeBeanMethods(final String name, final Object target) {
		// Superclasses and interfaces are all scanned, and registerMethod decides which
		// declaration of a name wins; every method is registered before the annotations are read,
		// so attribute lookups see the complete methods map.
		ClassUtil.getExtendedClassesAndImplementedInterfaces(target.getClass())
				.forEach(
						currentClass -> {
							for (final Method m : currentClass.getDeclaredMethods()) {
								registerMethod(m);
							}
						});
		ClassUtil.getExtendedClassesAndImplementedInterfaces(target.getClass())
				.forEach(
						currentClass -> {
							final Method[] methodsArray = currentClass.getDeclaredMethods();
							for (final Method m : methodsArray) {
								try {
									readJmxAttributeAnnotation(target, m);
									readJmxOperationAnnotation(target, m);
									final JmxChildren childrenAnnotation = m.getAnnotation(JmxChildren.class);
									if (childrenAnnotation != null && !childrenMethods.contains(m)) {
										childrenMethods.add(m);
									}
								} catch (final RuntimeException e) {
									// Any runtime failure on one method aborts construction,
									// naming the bean, class and method so a bad annotation is
									// easy to locate.
									throw new IxdaRoRuntimeException(
											"Error with bean "
													+ name
													+ " (class="
													+ currentClass.getName()
													+ ") with method "
													+ m.getName(),
											e);
								}
							}
						});
		// These two entries are advertised through getMBeanInfo but have no method in
		// methodByOperation; invoke matches them by their plain names further down its chain,
		// after the operations map is checked.
		operations.put(
				ADDITIONAL_PREFIX + "Refresh underlying MBeans",
				new MBeanOperationInfo(
						"Refresh underlying MBeans", "Refresh underlying MBeans", null, "void", 0));
		operations.put(
				ADDITIONAL_PREFIX + "Refresh underlying MBeans (recursively)",
				new MBeanOperationInfo(
						"Refresh underlying MBeans (recursively)",
						"Refresh underlying MBeans (recursively)",
						null,
						"void",
						0));
		// Children are built once here from the JmxChildren methods; they stay unregistered until
		// register is called, since server is still null.
		refreshChildren();
	}

	private void checkAccess(Object target, Method m) {
		// Static methods need no instance, so canAccess is skipped for them.
		if (Modifier.isStatic(m.getModifiers())) {
			return;
		}
		if (!m.canAccess(target)) {
			throw new UnsupportedOperationException(target.getClass().getName() + " cannot read " + m);
		}
	}

	/**
	 * Keeps one method per name: a subclass declaration replaces its superclass one, a class
	 * method replaces an interface one, and two unrelated interfaces declaring the same name are
	 * rejected.
	 */
	protected void registerMethod(Method m) throws IxdaRoRuntimeException {
		Method prev = this.methods.get(m.getName());
		if (prev == null) {
			this.methods.put(m.getName(), m);
		} else {
			Class<?> prevDeclaringClass = prev.getDeclaringClass();
			Class<?> currentDeclaringClass = m.getDeclaringClass();
			// Overloads with the same name also collide here; the most derived declaration seen
			// wins regardless of parameters.
			if (prevDeclaringClass.isAssignableFrom(currentDeclaringClass)) {
				this.methods.put(m.getName(), m);
			} else if (prevDeclaringClass.isInterface()) {
				if (!currentDeclaringClass.isInterface()) {
					this.methods.put(m.getName(), m);
				} else if (currentDeclaringClass.isAssignableFrom(prevDeclaringClass)) {
					// prev method is the implementation :
					// skip new method
				} else {
					throw new IxdaRoRuntimeException(
							currentDeclaringClass
									+ " and "
									+ prevDeclaringClass
									+ " both define a method named "
									+ m.getName()
									+ ", but they are not related by inheritance. "
									+ "Please override the method in your MBean class and choose which "
									+ "implementation you want to use.");
				}
			}
		}
	}

	/**
	 * Scans a specific method of the target object for the {@link JmxOperation} annotation.
	 *
	 * <p>If the method has been properly annotated, adds the relevant {@link MBeanOperationInfo} to
	 * {@link #operations}.
	 *
	 * @param m The method to analyze.
	 */
	protected void readJmxOperationAnnotation(Object target, Method m) {
		JmxOperation operationAnnotation = m.getAnnotation(JmxOperation.class);
		if (operationAnnotation != null) {
			checkAccess(target, m);

			// Method has JMX operation annotation
			final MBeanParameterInfo[] parameters = new MBeanParameterInfo[m.getParameterTypes().length];
			// Every Java parameter needs a name in JmxOperation.params, in declaration order, or
			// registration fails.
			if (parameters.length != operationAnnotation.params().length) {
				throw new IllegalArgumentException(
						"The number of parameters on the annotation is incorrect");
			}

			for (int i = 0; i < parameters.length; ++i) {
				final String paramName = operationAnnotation.params()[i];

				// Extracts the relevant annotation
				final Optional<Annotation> paramAnnotation =
						Stream.of(m.getParameterAnnotations()[i])
								.filter(JmxParam.class::isInstance)
								.findFirst();

				// Defaults to using the parameter name, if unspecified
				final String paramDescription =
						paramAnnotation
								.map(JmxParam.class::cast)
								.map(JmxParam::desc)
								.orElse(paramName);

				parameters[i] =
						new MBeanParameterInfo(paramName, m.getParameterTypes()[i].getName(), paramDescription);
			}

			// An empty annotation name falls back to the method name; this key is what JMX clients
			// pass to invoke.
			String operationName =
					operationAnnotation.name().equals("") ? m.getName() : operationAnnotation.name();

			MBeanOperationInfo operationInfo =
					new MBeanOperationInfo(
							operationName,
							operationAnnotation.desc(),
							parameters,
							m.getReturnType().getName(),
							MBeanOperationInfo.INFO);

			// Add to the operation map
			this.operations.put(operationName, operationInfo);
			this.methodByOperation.put(operationName, m);
		}
	}

	/**
	 * Scans a specific method of the target object for the {@link JmxAttribute} annotation.
	 *
	 * <p>If the method has been properly annotated, adds the relevant {@link MBeanAttributeInfo} to
	 * {@link #attributes}.
	 *
	 * @param m The method to analyze.
	 */
	protected void readJmxAttributeAnnotation(Object target, Method m) {
		final JmxAttribute attributeAnnotation = m.getAnnotation(JmxAttribute.class);
		if (attributeAnnotation != null) {

			final String removedPrefix = this.removePrefix(m.getName());
			final String prefix = this.getPrefix(m.getName());

			try {
				// Works for both getter and setter annotations: for setFoo, the prefix is "set",
				// so getter and setter resolve to the same method.
				Method setter = this.methods.get("set" + removedPrefix);
				Method getter = this.methods.get(prefix + removedPrefix);

				// A getter missing from the map at this point is passed through as null.
				checkAccess(target, getter);
				if (setter != null) {
					checkAccess(target, setter);
				}

				// An annotation on the setter alone adds no attribute; the attribute is only
				// published from the getter side.
				if (m != setter) {
					this.attributes.put(
							removedPrefix,
							new MBeanAttributeInfo(removedPrefix, attributeAnnotation.desc(), getter, setter));
				}
			} catch (final IntrospectionException e) {
				throw new IxdaRoRuntimeException(
						"Could not create attribute info for method " + m.getName(), e);
			}
		}
	}

	/** @return the children. */
	@Override
	public List<AnnotationMBean> getChildren() {
		return this.children;
	}

	@Override
	public Object getUnderlying() {
		return this.target;
	}

	/**
	 * Creates MBeans for the children described in the annotations of the target class.
	 *
	 * @return list of MBeans
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected List<AnnotationMBean> createChildren() {
		final List<AnnotationMBean> result = new LinkedList<>();

		// Each children method must return a Map from child name to object; a nested non-empty Map
		// becomes a JmxNode so groups show as intermediate tree nodes, and empty groups are
		// dropped.
		for (final Method f : this.childrenMethods) {
			final Map<String, Object> childrenMap;
			try {
				childrenMap = (Map) f.invoke(this.target);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new IxdaRoRuntimeException(
						"Could not create list of children, could not invoke " + f + " on " + this.target + ".",
						e);
			} catch (final ClassCastException e) {
				throw new IxdaRoRuntimeException(
						"Could not create list of children, " + f + " does not return a Map<String, Object>.",
						e);
			}

			for (final Map.Entry<String, Object> childEntry : childrenMap.entrySet()) {
				if (childEntry.getValue() instanceof Map) {
					final Map group = (Map) childEntry.getValue();
					if (!group.isEmpty()) {
						final AnnotationMBean node =
								new AnnotationMBean(childEntry.getKey(), this, new JmxNode(group));
						result.add(node);
					}
				} else {
					result.add(new AnnotationMBean(childEntry.getKey(), this, childEntry.getValue()));
				}
			}
		}

		return result;
	}

	/**
	 * Removes the prefix if there is one to the method name : get, is, set
	 *
	 * @param methodName complete name of the method
	 * @return the name without the first prefix.
	 */
	protected String removePrefix(final String methodName) {
		// Only the first matching prefix is stripped, e.g. "getIsOpen" gives "IsOpen" and "issue"
		// gives "sue".
		if (methodName.startsWith("get") || methodName.startsWith("set")) {
			return methodName.substring(3);
		} else if (methodName.startsWith("is")) {
			return methodName.substring(2);
		} else {
			return methodName;
		}
	}

	/**
	 * Get the prefix of the method name if there is one among : get, is, set.
	 *
	 * @param methodName complete name of the method
	 * @return the prefix, if none an empty string.
	 */
	protected String getPrefix(final String methodName) {
		if (methodName.startsWith("get")) {
			return "get";
		} else if (methodName.startsWith("set")) {
			return "set";
		} else if (methodName.startsWith("is")) {
			return "is";
		} else {
			return "";
		}
	}

	/** @see javax.management.DynamicMBean#getMBeanInfo() */
	@Override
	public MBeanInfo getMBeanInfo() {
		final MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[1];
		// Only the first public constructor is advertised; a subclass with none would fail here.
		final Constructor[] classConstructors = this.getClass().getConstructors();
		constructors[0] =
				new MBeanConstructorInfo(
						"Constructs a " + this.getClass().getSimpleName() + " object", classConstructors[0]);

		MBeanAttributeInfo[] attributesArray = this.attributes.values().toArray(new MBeanAttributeInfo[0]);
		Arrays.sort(attributesArray, new MBeanAttributeComparator());
		final MBeanOperationInfo[] operationsArray =
				this.operations.values().toArray(new MBeanOperationInfo[0]);
		Arrays.sort(operationsArray, new MBeanOperationComparator());

		return new MBeanInfo(
				this.getClass().getName(),
				this.getClass().getSimpleName() + " Monitor",
				attributesArray,
				constructors,
				operationsArray,
				null);
	}

	/** @see javax.management.DynamicMBean#getAttribute(java.lang.String) */
	@Override
	public Object getAttribute(final String attribute)
			throws AttributeNotFoundException, MBeanException, ReflectionException {
		Object value = null;
		// The "get" form is tried before "is" when both exist.
		Method m = this.methods.get("get" + attribute);
		if (m == null) {
			m = this.methods.get("is" + attribute);
		}
		if (m != null) {
			try {
				value = m.invoke(target);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new MBeanException(e, "Could not evaluate method.");
			}
		} else if (this.statistics != null
				&& attribute.startsWith("Statistics - ")
				&& this.statistics
						.getAvailableStatistics()
						.contains(attribute.substring("Statistics - ".length()))) {
			value = this.statistics.retrieveStatistic(attribute.substring("Statistics - ".length()));
		} else {
			LOGGER.atInfo().log(() -> "Unknown attribute: " + attribute);
		}

		// Unknown attributes return the formatted null instead of AttributeNotFoundException.
		return this.formatValue(value);
	}

	/** @see javax.management.DynamicMBean#setAttribute(javax.management.Attribute) */
	@Override
	public synchronized void setAttribute(final Attribute attribute)
			throws AttributeNotFoundException,
					InvalidAttributeValueException,
					MBeanException,
					ReflectionException {
		final Method m = this.methods.get("set" + attribute.getName());
		if (m != null) {
			try {
				m.invoke(this.target, attribute.getValue());
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new MBeanException(e, "Could not evaluate method.");
			}
		} else {
			LOGGER.atInfo().log(() -> "Attribute: " + attribute + " has no setter defined");
		}
	}

	/**
	 * @see javax.management.DynamicMBean#invoke(java.lang.String, java.lang.Object[],
	 *     java.lang.String[])
	 */
	@Override
	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		final Object value;
		// Statistics monitor names are checked before declared operations, so a monitor name
		// shadows an operation of the same name.
		if (this.statistics != null
				&& actionName.startsWith("Statistics - ")
				&& this.statistics
						.getAvailableMonitors()
						.contains(actionName.substring("Statistics - ".length()))) {
			final String monitorName = actionName.substring("Statistics - ".length());
			this.statistics.enable(monitorName);
			value = "The statistic '" + monitorName + "' has been successfully resettled";
		} else if (this.operations.containsKey(actionName)) {
			value = invokeOperation(actionName, params);
		} else if (this.statistics != null && actionName.equals("Statistics - ENABLE ALL")) {
			this.statistics.enableAll();
			value = "All statistics are enabled";
		} else if (this.statistics != null && actionName.equals("Statistics - DISABLE ALL")) {
			this.statistics.disableAll();
			value = "All statistics are disabled";
		} else if (actionName.equals("Refresh underlying MBeans")) {
			this.refreshChildren();
			value = "The child MBean has been refreshed";
		} else if (actionName.equals("Refresh underlying MBeans (recursively)")) {
			this.refreshChildrenRecursively();
			value = "The child MBeans have been refreshed recursively";
		} else if (actionName.equals("Statistics - ENABLE ALL RECURSIVELY")) {
			this.enableAllStatisticsRecursively();
			value = "All statistics (including children's statistics) are enabled";
		} else if (actionName.equals("Statistics - DISABLE ALL RECURSIVELY")) {
			this.disableAllStatisticsRecursively();
			value = "All statistics (including children's statistics) are disabled";
		} else {
			// Unknown actions are not an error; the formatted null is returned.
			value = null;
		}
		return this.formatValue(value);
	}

	private Object invokeOperation(final String actionName, final Object[] params)
			throws MBeanException {
		final Method method = this.methodByOperation.get(actionName);
		try {
			return method.invoke(this.target, params);
		} catch (final Exception e) {
			Exception cause = e;
			String message = "";
			if (e instanceof InvocationTargetException) {
				final StringBuilder sb = new StringBuilder();
				Throwable parentCause = e.getCause();
				// The exception thrown by the target itself becomes the wrapped cause, and the
				// messages of the whole cause chain are joined so clients see them without the
				// stack.
				if (parentCause instanceof Exception) {
					cause = (Exception) parentCause;
				}
				while (parentCause != null) {
					sb.append(parentCause.getMessage());
					parentCause = parentCause.getCause();
					if (parentCause != null) {
						sb.append("\n Caused by: ");
					}
				}
				message = sb.toString();
			}
			final MBeanException mbe =
					new MBeanException(
							new Exception(message, cause),
							MessageUtil.formMessage(
									"An exception occurred when invoking {0} with parameters {1} on MBean {2}.",
									actionName, Arrays.toString(params), getName()));
			LOGGER.atWarn().setCause(mbe).log(mbe::getMessage);
			throw mbe;
		}
	}

	/**
	 * Updates the list of children MBeans by refreshing and recreating them.
	 *
	 * <p>Also registers the children MBeans if this one is registered.
	 */
	public synchronized void refreshChildren() {
		// Old children must leave the server before being replaced, otherwise their object names
		// stay taken and the new ones get "(1)" suffixes.
		if (this.server != null) {
			for (final AnnotationMBean child : this.children) {
				child.unregister();
			}
		}

		this.children.clear();
		this.children.addAll(this.createChildren());

		if (this.server != null) {
			for (final AnnotationMBean child : this.children) {
				child.register(this.server);
			}
		}
	}

	/** Refresh children MBeans recursively. */
	public synchronized void refreshChildrenRecursively() {
		refreshChildren();
		for (final AnnotationMBean child : this.children) {
			child.refreshChildrenRecursively();
		}
	}

	/** Register the Mbeans within the server */
	@Override
	public synchronized void register(final MBeanServer server) {
		try {
			this.tryRegisteringWithDifferentNames(server);
			// server is set only after this bean is in the server, so unregister on a failed
			// registration throws instead of removing nothing.
			this.server = server;
			for (final AnnotationMBean child : this.children) {
				child.register(server);
			}
		} catch (final Exception e) {
			LOGGER.atError().setCause(e).log("Issue while registering MBean {} in server {}", this.objectName, server);
		}
	}

	/**
	 * Try to register the Mbeans within the server with different names until we register it
	 *
	 * @param server for registering
	 * @throws NotCompliantMBeanException In case of not compliant mBean
	 * @throws MBeanRegistrationException Exception of registration
	 * @throws MalformedObjectNameException In case of malformed Object name
	 */
	private void tryRegisteringWithDifferentNames(MBeanServer server)
			throws NotCompliantMBeanException, MBeanRegistrationException, MalformedObjectNameException {
		// On a name clash the name gets a counter suffix, e.g. "a:b=c" then "a:b=c(1)",
		// "a:b=c(2)"; each retry starts from the original name, not the previous suffix.
		int count = 0;
		final String originalName = this.objectName.getCanonicalName();
		boolean alreadyExist;
		do {
			try {
				server.registerMBean(this, this.objectName);
				alreadyExist = false;
			} catch (final InstanceAlreadyExistsException e) {
				alreadyExist = true;
				count++;
				this.objectName = new ObjectName(originalName + "(" + count + ")");
				LOGGER.atDebug().log("A MBean with the same name {} already exist in server {}", this.objectName, server);
			}
		} while (alreadyExist);
	}

	/** Unregister the Mbeans from the server */
	@Override
	public synchronized void unregister() {
		if (this.server == null) {
			throw new IllegalStateException("Trying to unregister an MBean that has never been registered.");
		}
		try {
			// Children are removed first so none are left in the server under a parent that is
			// gone.
			for (final AnnotationMBean child : this.children) {
				child.unregister();
			}
			this.server.unregisterMBean(this.objectName);
			this.server = null;
		} catch (final Exception e) {
			LOGGER.atError().setCause(e).log("Issue while unregistering MBean {} from server {}", this.objectName, this.server);
		}
	}

	/** Enables all statistics for this MBean and every MBean it owns */
	public void enableAllStatisticsRecursively() {
		if (this.statistics != null) {
			this.statistics.enableAll();
		}
		if (this.children != null) {
			for (final AnnotationMBean child : this.children) {
				child.enableAllStatisticsRecursively();
			}
		}
	}

	/** Disables all statistics for this MBean and every MBean it owns */
	public void disableAllStatisticsRecursively() {
		if (this.statistics != null) {
			this.statistics.disableAll();
		}
		for (final AnnotationMBean child : this.children) {
			child.disableAllStatisticsRecursively();
		}
	}
}
