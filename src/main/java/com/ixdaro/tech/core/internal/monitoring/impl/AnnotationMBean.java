package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;
import com.ixdaro.tech.core.internal.monitoring.IDynamicMonitoring;
import com.ixdaro.tech.core.internal.monitoring.JmxAttribute;
import com.ixdaro.tech.core.internal.monitoring.JmxChildren;
import com.ixdaro.tech.core.internal.monitoring.JmxOperation;
import com.ixdaro.tech.core.internal.monitoring.JmxParam;
import com.ixdaro.tech.core.internal.util.ClassUtil;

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
import java.util.logging.Logger;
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

/**
 * Annotation based implementation of {@link IDynamicMonitoring}, built from the JMX annotations
 * found on the methods of the underlying object.
 */
public class AnnotationMBean extends AMonitoring implements IDynamicMonitoring<Object> {

	private static final Logger LOGGER = TechLoggerConstants.JMX_LOGGER;
	
	/** Logger named after this class, used alongside LOGGER */
	private static final Logger OLD_LOGGER = Logger.getLogger(AnnotationMBean.class.getName());
	
	/** Prefix of the keys of additional operations. */
	public static final String ADDITIONAL_PREFIX = "Additional_";

	/** Attributes by name */
	@Getter
	protected final Map<String, MBeanAttributeInfo> attributes;

	/** List of MBeanOperations */
	@Getter
	protected final Map<String, MBeanOperationInfo> operations;

	/**
	 * can be getters, setters or jmx operations, methods are important as we can use these binded
	 * methods to invoke them to get attribute value, set attribute value or to perform an operation
	 */
	@Getter
	protected final Map<String, Method> methods;

	/** Map between operation name and method */
	protected final Map<String, Method> methodByOperation;

	/** List of children of this bean */
	protected final List<AnnotationMBean> children;

	/**
	 * Methods, annotated using JmxChildren, that return children (a Map<String, Object>)
	 */
	protected final List<Method> childrenMethods;

	/**
	 * Object whose annotated methods are read and invoked; never null, checked in the constructor.
	 */
	protected final Object target;

	/**
	 * Constructor of {@link AnnotationMBean}.
	 *
	 * @param name
	 *          name of the bean
	 * @param parent
	 *          parent MBean of the bean
	 * @param target
	 *          underlying object monitored
	 */
	public AnnotationMBean(String name, AMonitoring parent, Object target) {
		this(name, "", parent, target);
	}

	/**
	 * Constructor of {@link AnnotationMBean}.
	 *
	 * @param name
	 *          name of the bean
	 * @param type
	 *          bean type displayed in the ObjectName
	 * @param parent
	 *          parent MBean of the bean
	 * @param target
	 *          underlying object monitored
	 */
	public AnnotationMBean(String name, String type, AMonitoring parent, Object target) {
		// The super constructor runs before the null check, so it receives no target and must not
		// depend on one.
		super(name, type, parent, null);
		if (target == null) {
			throw new NullPointerException("Target monitored object cannot be null.");
		}
		this.target = target;
		this.attributes = new HashMap<>();
		this.operations = new HashMap<>();
		this.methodByOperation=new HashMap<>();
		this.methods = new HashMap<>();
		this.childrenMethods = new ArrayList<>();
		this.children = new ArrayList<>();

		// Runs last because it fills every map above and builds the children, which call back into
		// this bean as their parent.
		initializeBeanMethods(name, target);
	}

	/**
	 * Determines all the methods annotated (annotated by JmxAttribute, JmxOperation or JmxChildren)
	 * of the bean.
	 *
	 * @param name
	 *          name of the bean
	 * @param target
	 *          underlying object monitored
	 */
	protected void initializeBeanMethods(String name, Object target) {
		// Every method is registered in the methods map before any annotation is read, so the
		// attribute lookup sees a setter met later than its getter.
		ClassUtil.getExtendedClassesAndImplementedInterfaces(target.getClass())
				.forEach(currentClass -> {
					for (Method m : currentClass.getDeclaredMethods()) {
						registerMethod(m);
					}
				});
		ClassUtil.getExtendedClassesAndImplementedInterfaces(target.getClass())
				.forEach(currentClass -> {
					// declared methods of each class of the hierarchy, including non-public ones
					final Method[] methodsArray = currentClass.getDeclaredMethods();
					for (Method m : methodsArray) {
						try {
							readJmxAttributeAnnotation(target, m);
							readJmxOperationAnnotation(target, m);
							final JmxChildren childrenAnnotation = m.getAnnotation(JmxChildren.class);
							// The same Method can be seen more than once across the hierarchy; the
							// contains check keeps each children method from being invoked twice
							// per refresh.
							if (childrenAnnotation != null && !this.childrenMethods.contains(m)) {
								this.childrenMethods.add(m);
							}
						} catch (RuntimeException e) {
							// Wraps any failure with the bean, class and method names so a bad
							// annotation can be located; one bad method aborts construction of the
							// whole bean.
							throw new IxdaRoRuntimeException(
									"Error with bean " + name
											+ " (class=" + currentClass.getName()
											+ ") with method " + m.getName(),
									e);
						}
					}
				});
	
		//we register an operation to refresh children (and their children recursively)
		this.operations.put("Additional_Refresh underlying MBeans",
				new MBeanOperationInfo("Refresh underlying MBeans", "Refresh underlying MBeans", null, "void", MBeanOperationInfo.INFO));
		// Children are built eagerly here, so creating a bean invokes every JmxChildren method on
		// the target once.
		this.refreshChildren();
	}

	/**
	 * Static methods need no instance and are never checked; instance methods must be accessible
	 * on the target or the bean fails to build.
	 */
	private void checkAccess(Object target, Method m) {
		if (Modifier.isStatic(m.getModifiers())) {
			return;
		}
		if (!m.canAccess(target)) {
			throw new UnsupportedOperationException(target.getClass()
					.getName() + " cannot read " + m);
		}
	}

	/**
	 * Registers <code>m</code> in {@link #methods}.
	 * <p>
	 * In case of collision, this proceeds in the following cases:
	 * <ul>
	 * <li>If the previously registered method has a more specific declaring class, the current method
	 * is not registered.</li>
	 * <li>If the previously registered method is declared in an interface, while the current method is
	 * not, the current method replaces it.</li>
	 * <li>If both methods are declared in interfaces and one is a sub-interface of the other, the most
	 * specific one is chosen. Conversely, if the methods are declared in unrelated interfaces, an
	 * exception is raised.</li>
	 * </ul>
	 * 
	 * @param m the method to be registered
	 */
	protected void registerMethod(final Method m) throws IxdaRoRuntimeException {
		// Collisions happen in particular when a derived class overrides a
		// method from one of its super-classes or super-interfaces.
		// First, look for the method in the map
		final Method prev = this.methods.get(m.getName());
		// Methods are keyed by simple name only, so overloads collide and are resolved like
		// overrides below.
		if (prev == null) {
			// If not already present, just register the method
			this.methods.put(m.getName(), m);
		} else {
			// There has been a collision. Figure out which one to take.
			final Class<?> prevDeclaringClass = prev.getDeclaringClass();
			final Class<?> currentDeclaringClass = m.getDeclaringClass();
			// Also true when both declaring classes are the same, so a later overload from the
			// same class replaces the earlier one.
			if (prevDeclaringClass.isAssignableFrom(currentDeclaringClass)) {
				// The currently registered method (prev) is declared by a super-class/interface.
				// We take the most specific one.
				// So we erase prev with m in the map
				this.methods.put(m.getName(), m);
			} else {
				// m is not a sub-class of prev.
				// Three cases to distinguish here depending on the hierarchy nature:
				// (1) if prev is declared in a class and m in an interface, we know we should keep prev
				// because its code is effectively run when m is called.
				// (2) if both are declared in an interface, we need to check if one is more specific
				// than the other. If it is the case, keep the most specific one.
				// Otherwise, there is an ambiguity and an exception must be raised.
				// (3) if prev is declared in an interface and m in a class, we know we should erase prev
				// with m for the same reason as (1)
				if (prevDeclaringClass.isInterface()) {
					// cases (2) and (3)
					if (!currentDeclaringClass.isInterface()) {
						// case (3)
						this.methods.put(m.getName(), m);
					} else if (!currentDeclaringClass.isAssignableFrom(prevDeclaringClass)) {
						// case (2), both have no inheritance relationship, there is a conflict
						throw new IxdaRoRuntimeException(currentDeclaringClass + " and " + prevDeclaringClass
								+ " both define a method named " + m.getName()
								+ ", but they are not related by inheritance. "
								+ "Please override the method in your MBean class and choose which "
								+ "implementation you want to use.");
					}
					// otherwise case (2), prev is more specific, we keep it in the map
				}
			}
		}
	}

	/**
	 * Registers an operation for the method m if it is annotated with {@link JmxOperation}.
	 */
	protected void readJmxOperationAnnotation(Object target, Method m) {
		// Operations are keyed by their JMX name; two methods with the same name overwrite each
		// other, the later one winning.
		final JmxOperation operationAnnotation = m.getAnnotation(JmxOperation.class);
		if (operationAnnotation != null) {
			checkAccess(target, m);
			MBeanParameterInfo[] parameters = new MBeanParameterInfo[m.getParameterTypes().length];
			// The annotation must name every parameter; for example a two-argument method needs
			// exactly two entries in params.
			if (parameters.length != operationAnnotation.params().length) {
				throw new IllegalArgumentException("The number of parameters on the annotation is incorrect");
			}
			for (int i = 0; i < parameters.length; i++) {
				String paramName = operationAnnotation.params()[i];

				final Optional<Annotation> paramAnnotation =
						Stream.of(m.getParameterAnnotations()[i])
								.filter(JmxParam.class::isInstance)
								.findFirst();
				// Without a JmxParam annotation the description falls back to the parameter name.
				final String paramDescription =
						paramAnnotation
								.map(JmxParam.class::cast)
								.map(JmxParam::desc)
								.orElse(paramName);
				parameters[i] = new MBeanParameterInfo(paramName, m.getParameterTypes()[i].getName(), paramDescription);
			}
			// An empty annotation name means the Java method name is used as the operation name.
			String operationName =
					operationAnnotation.name()
							.equals("") ? m.getName() : operationAnnotation.name();
			final MBeanOperationInfo operationInfo = new MBeanOperationInfo(operationName, operationAnnotation.desc(), parameters, m.getReturnType()
					.getName(), MBeanOperationInfo.INFO);
			
			operations.put(operationName, operationInfo);
			methodByOperation.put(operationName,m);
		}
	}

	/**
	 * Registers an attribute for a getter or is-method annotated with JmxAttribute, pairing it
	 * with the setter found by name, if any.
	 */
	protected void readJmxAttributeAnnotation(Object target, Method m) {
		final JmxAttribute attributeAnnotation = m.getAnnotation(JmxAttribute.class);

		// if the method has a JMX attribute annotation
		if (attributeAnnotation != null) {
			// retrieves the name without prefix
			String removedPrefix = removePrefix(m.getName());
			// retrieves the attribute prefix
			String prefix = getPrefix(m.getName());
			// For getFoo the attribute is "Foo", the getter is getFoo and the setter setFoo; both
			// are looked up among all registered methods.
			try {
				// retrieves the setter (if any)
				final Method setter = this.methods.get("set" + removedPrefix);

				// retrieves the getter
				final Method getter = this.methods.get(prefix + removedPrefix);

				// For an annotated method without a get, set or is prefix the lookup uses its own
				// name, so getter is the method itself.
				checkAccess(target, getter);

				// checks that the setter, if any, can be accessed
				// the setter can be null when there is only a getter
				if (setter != null) {
					checkAccess(target, setter);
				}

				// ensures that the annotated method is not the setter
				if (m != setter) {
					attributes.put(removedPrefix, new MBeanAttributeInfo(removedPrefix, attributeAnnotation.desc(), getter, setter));
				}
			} catch (IntrospectionException e) {
				throw new IxdaRoRuntimeException("Could not create attribute info for method " + m.getName(), e);
			}
		}
	}

	@Override
	public List<AnnotationMBean> getChildren() {
		return this.children;
	}

	@Override
	public Object getUnderlying() {
		return this.target;
	}

	/**
	 * Instantiates the children returned by the methods annotated with {@link JmxChildren}.
	 *
	 * @return the list of {@link AnnotationMBean} for all children
	 */
	@SuppressWarnings("unchecked")
	protected List<AnnotationMBean> createChildren() {
		// Children are rebuilt from scratch on every call; the previous instances are not reused.
		List<AnnotationMBean> result = new LinkedList<>();

		for (Method f : this.childrenMethods) {
			Map<String, Object> childrenMap;
			try {
				// The cast is unchecked here; a non-Map result fails at this cast, but wrong key
				// or value types only fail later while iterating.
				childrenMap = (Map<String, Object>) f.invoke(this.target);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new IxdaRoRuntimeException(
						"Could not create list of children, could not invoke " + f + " on " + this.target + ".",
						e);
			} catch (ClassCastException e) {
				throw new IxdaRoRuntimeException("Could not create list of children, "
						+ f + " does not return a Map<String, Object>.", e);
			}

			for (Map.Entry<String, Object> childEntry : childrenMap.entrySet()) {
				// Nested maps become intermediate nodes; empty maps produce no bean at all.
				if (childEntry.getValue() instanceof Map) {
					/* A map value is wrapped in a node grouping its entries */
					Map<String, Object> group = (Map<String, Object>) childEntry.getValue();
					if (!group.isEmpty()) {
						// Each child bean builds its own children in its constructor, so a deeply
						// nested map is expanded fully here.
						AnnotationMBean node = new AnnotationMBean(childEntry.getKey(), this, new JmxNode(group));
						result.add(node);
					}
				} else {
					/* Any other value is a leaf */
					result.add(new AnnotationMBean(childEntry.getKey(), this, childEntry.getValue()));
				}
			}
		}
		return result;
	}

	/**
	 * Removes the get, set or is prefix.
	 *
	 * @param methodName
	 *          method name
	 * @return the name of the attribute
	 */
	protected String removePrefix(String methodName) {
		// For "isValid" this gives "Valid"; a name such as "settle" also loses its first three
		// letters.
		if (methodName.startsWith("get") || methodName.startsWith("set")) {
			return methodName.substring(3);
		} else if (methodName.startsWith("is")) {
			return methodName.substring(2);
		} else {
			return methodName;
		}
	}

	/**
	 * Returns the prefix matched by removePrefix, or an empty string when there is none.
	 */
	protected String getPrefix(String methodName) {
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

	@Override
	public MBeanInfo getMBeanInfo() {
		final MBeanConstructorInfo[] constructors = new MBeanConstructorInfo[1];
		// Only the first public constructor is advertised; the order of getConstructors is not
		// specified.
		final Constructor<?>[] classConstructors = getClass().getConstructors();
		constructors[0] =
				new MBeanConstructorInfo("Constructs a " + getClass().getSimpleName() + " object", classConstructors[0]);

		// Attributes and operations are sorted so clients see a stable order despite the HashMap
		// storage.
		MBeanAttributeInfo[] attributesArray = attributes.values().toArray(new MBeanAttributeInfo[0]);
		Arrays.sort(attributesArray, new MBeanAttributeComparator());

		MBeanOperationInfo[] operationsArray = operations.values()
				.toArray(new MBeanOperationInfo[0]);
		Arrays.sort(operationsArray, new MBeanOperationComparator());

		return new MBeanInfo(getClass().getName(),
				getClass().getSimpleName() + " Monitor",
				attributesArray,
				constructors,
				operationsArray,
				null);
	}

	@Override
	public Object getAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException, ReflectionException {
		Object value = null;

		// Try to invoke the getter associated with the provided attribute
		// name, with the "get" prefix first, then with the "is" prefix.
		Method m = this.methods.get("get" + attribute);
		if (m == null) {
			m = this.methods.get("is" + attribute);
		}
		if (m != null) {
			try {
				value = m.invoke(this.target);
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new MBeanException(e, "Could not evaluate method.");
			}
		} else {
			//check first that an attribute of this name exist
			if (statistics != null && attribute.startsWith("Statistics - ")
					&& statistics.getAvailableStatistics()
					.contains(attribute.substring("Statistics - ".length()))) {
				value = statistics.retrieveStatistic(attribute.substring("Statistics - ".length()));
			} else {
				LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "Unknown attribute: " + attribute);
			}
		}

		// An unknown attribute is logged and yields the formatted null value rather than
		// AttributeNotFoundException.
		return formatValue(value);
	}

	@Override
	public synchronized void setAttribute(Attribute attribute)
			throws AttributeNotFoundException,
			InvalidAttributeValueException,
			MBeanException,
			ReflectionException {
		// The setter is found by name even when the attribute was not declared through
		// JmxAttribute.
		Method m = this.methods.get("set" + attribute.getName());
		if (m != null) {
			try {
				m.invoke(this.target, attribute.getValue());
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				throw new MBeanException(e, "Could not evaluate method.");
			}
		} else {
			LoggerSwitcher.info(OLD_LOGGER, LOGGER, () -> "Attribute: " + attribute + " has no setter defined");
		}
	}

	@Override
	public Object invoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		Object value;

		// A known monitor name takes precedence over an operation registered under the same name.
		if(statistics != null
				&& actionName.startsWith("Statistics - ")
				&& statistics.getAvailableMonitors()
				.contains(actionName.substring("Statistics - ".length()))){
			//we get the monitor name
			String monitorName=actionName.substring("Statistics - ".length());
			statistics.enable(monitorName);
			value="The statistic '"+monitorName+"' has been successfully resettled";
		}else if (operations.containsKey(actionName)) {
			value=invokeOperation(actionName,params);
		} else if (statistics!=null && actionName.equals("Statistics - ENABLE ALL")){
			statistics.enableAll();
			value="All statistics are enabled";
		} else if (statistics!=null && actionName.equals("Statistics - DISABLE ALL")){
			statistics.disableAll();
			value="All statistics are disabled";
		} else if (actionName.equals("Refresh underlying MBeans")){
			this.refreshChildren();
			value="The child MBean has been refreshed"; 
		} else if (actionName.equals("Statistics - ENABLE ALL RECURSIVELY")) {
			enableAllStatisticsRecursively();
			value = "All statistics (including children's statistics) are enabled";
		} else if (actionName.equals("Statistics - DISABLE ALL RECURSIVELY")) {
			disableAllStatisticsRecursively();
			value = "All statistics (including children's statistics) are disabled";
		} else {
			// Unknown actions are not reported as errors; they return the formatted null value.
			value = null;
		}

		return formatValue(value);
	}

	private Object invokeOperation(String actionName, Object[] params) throws MBeanException {
		final Method method = this.methodByOperation.get(actionName);
		try {
			return method.invoke(this.target, params);
		} catch (Exception e) {
			// For an InvocationTargetException the message chains every cause's message, joined by
			// "Caused by:", and the target's own exception becomes the cause.
			String message = "";
			Exception cause = e;
			if (e instanceof InvocationTargetException) {
				final StringBuilder sb = new StringBuilder();
				Throwable parentCause = e.getCause();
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
			final Exception throwable = new Exception(message, cause);
			final MBeanException mbe = new MBeanException(throwable,
					MessageUtil.formMessage("An exception occurred when invoking {0} with parameters {1} on MBean {2}.",
							actionName, Arrays.toString(params), getName()));
			// The exception is logged before being thrown so the failure is recorded even if the
			// JMX client discards it.
			LoggerSwitcher.warning(OLD_LOGGER, LOGGER, mbe::getMessage, mbe);
			throw mbe;
		}
	}

	public synchronized void refreshChildren() {
		// Old children are unregistered only when this bean is registered, since unregister throws
		// on a never-registered bean.
		if (this.server != null) {
			for (AnnotationMBean child : this.children) {
				child.unregister();
			}
		}
		this.children.clear();
		this.children.addAll(this.createChildren());
		if (this.server != null) {
			for (AnnotationMBean child : this.children) {
				child.register(server);
			}
		}
	}

	@Override
	public synchronized void register(MBeanServer server) {
		try {
			// The server is stored only after this bean's own registration succeeds, so children
			// are registered only beneath a registered parent.
			tryRegisteringWithDifferentNames(server);
			this.server=server;
			for (AnnotationMBean child : this.children) {
				child.register(server);
			}
		} catch (Exception e) {
			// Registration failures are logged, not thrown; the bean then stays unregistered with
			// a null server.
			LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> MessageUtil.formMessage("Issue while registering MBean {0} in server {1}", this.objectName ,server), e);
		}
	}

	private void tryRegisteringWithDifferentNames(MBeanServer server)
			throws NotCompliantMBeanException, MBeanRegistrationException, MalformedObjectNameException {

		boolean alreadyExist;
		int count = 0;
		final String originalName = this.objectName.getCanonicalName();
		do {
			try {
				server.registerMBean(this, this.objectName);
				alreadyExist = false;
			} catch (InstanceAlreadyExistsException e) {
				alreadyExist = true;
				count++;
				// Names are retried as base(1), base(2) and so on, always built from the original
				// name, until one is free.
				this.objectName = new ObjectName(originalName + "(" + count + ")");
				LoggerSwitcher.fine(
						OLD_LOGGER,
						LOGGER,
						() -> MessageUtil.formMessage("A MBean with the same name {0} already exist in server {1}", this.objectName, server));
			}
		} while(alreadyExist);
	}

	@Override
	public synchronized void unregister() {
		if (this.server == null) {
			throw new IllegalStateException("Trying to unregister an MBean that has never been registered.");
		}
		try {
			for (AnnotationMBean child : this.children) {
				child.unregister();
			}
			// Children are removed before the parent; on failure the server reference is kept.
			this.server.unregisterMBean(this.objectName);
			this.server = null;
		} catch (Exception e) {
			LoggerSwitcher.severe(OLD_LOGGER, LOGGER, () -> MessageUtil.formMessage("Issue while unregistering MBean {0} from server {1}", this.objectName, this.server), e);
		}
	}

	/**
	 * Enable all statistics of this MBean and its children
	 */
	public void enableAllStatisticsRecursively() {
		if (statistics != null) {
			statistics.enableAll();
		}
		// Always true here, since children is assigned in the constructor.
		if (children != null) {
			for (AnnotationMBean child : children) {
				child.enableAllStatisticsRecursively();
			}
		}
	}
	

	/**
	 * Disable all statistics of this MBean and its children
	 */
	public void disableAllStatisticsRecursively() {
		if (statistics != null) {
			statistics.disableAll();
		}
		for (AnnotationMBean child : children) {
			child.disableAllStatisticsRecursively();
		}
	}
}
