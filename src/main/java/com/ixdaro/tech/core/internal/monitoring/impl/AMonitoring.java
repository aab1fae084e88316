package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.agent.IAgent;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessagesComposer;
import com.ixdaro.tech.core.internal.monitoring.IDynamicMonitoring;
import com.ixdaro.tech.core.internal.monitoring.IStatistics;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import lombok.Getter;

/**
 * Abstract Monitoring facility.
 *
 */
public abstract class AMonitoring implements DynamicMBean {

	/** Logger. */
	private static final Logger LOGGER = TechLoggerConstants.REGISTRY_LOGGER;

	/** Logger to be replaced. */
	private static final Logger OLD_LOGGER = MessagesComposer
			.getLogger(AMonitoring.class);

	/** The package name. */
	public static final String PACKAGE_NAME = "com.ixdaro";

	/** Statically defined default formatters. */
	protected static final Map<Class<?>, IFormatter> DEFAULT_TYPE_FORMATTERS = new HashMap<>();

	/** Monitoring operation prefix. */
	public static final String MONITOR_OPERATION_PREFIX = "Statistics - ";

	/** Enable all operation name. */
	public static final String ENABLE_ALL_MONITORS_OPERATION = MONITOR_OPERATION_PREFIX
			+ "ENABLE ALL";

	/** Disable all operation name. */
	public static final String DISABLE_ALL_MONITORS_OPERATION = MONITOR_OPERATION_PREFIX
			+ "DISABLE ALL";

	/** Refresh objects names operation name. */
	public static final String REFRESH_CHILDREN = "Refresh underlying MBeans";

	/** Enable all recursively operation name. */
	public static final String ENABLE_ALL_RECURSIVELY_MONITORS_OPERATION = MONITOR_OPERATION_PREFIX
			+ "ENABLE ALL RECURSIVELY";

	/** Disable all recursively operation name. */
	public static final String DISABLE_ALL_RECURSIVELY_MONITORS_OPERATION = MONITOR_OPERATION_PREFIX
			+ "DISABLE ALL RECURSIVELY";

	/** Check if a statistic is enable or not operation name. */
	public static final String STATISTICS_IS_ENABLED = "Statistics-isEnabled";

	static {
		// Registered in a static block, so every node that falls back to the defaults formats
		// agent states through this formatter.
		DEFAULT_TYPE_FORMATTERS.put(
				IAgent.State.class,
				new IFormatter() {
					private static final long serialVersionUID = 4982751012151217321L;

					@Override
					public String getType() {
						return "STATE_FORMATTER";
					}

					@Override
					public String format(final Object object) {
						// A null state formats as an empty string rather than throwing.
						if (object == null) {
							return "";
						}
						final IAgent.State state = (IAgent.State) object;
						String s;
						switch (state) {
						case INIT:
							s = "INIT";
							break;
						case NONE:
							s = "NONE";
							break;
						case PAUSED:
							s = "PAUSED";
							break;
						case STARTED:
							s = "STARTED";
							break;
						case STOPPED:
							s = "STOPPED";
							break;
						default:
							// Any state not listed above falls back to the enum's own toString.
							s = object.toString();
							break;
						}
						return s;
					}
				});
	}

	/** Statistics holder for this monitor. */
	protected IStatistics statistics = null;

	/** Empty String. */
	public static final String EMPTY_STRING = "";
	/** Monitor name. */
	@Getter
	private final String name;
	/** Node depth. */
	@Getter
	private final int depth;
	/** MBean type. */
	protected final String type;
	/** MBean name. */
	@Getter
	protected ObjectName objectName;
	/** Server to register with. */
	protected MBeanServer server;
	/** Formatters. */
	@Getter
	private final Map<Class<?>, IFormatter> typeFormatters;

	/**
	 * Constructor.
	 *
	 * @param name
	 *            Node name
	 * @param type
	 *            MBean type
	 * @param parent
	 *            Parent node
	 * @param typeFormatters
	 *            Type formatter this node should use. Formatter from the parent node are used if this
	 *            argument is null.
	 */
	protected AMonitoring(
			final String name,
			final String type,
			final AMonitoring parent,
			final Map<Class<?>, IFormatter> typeFormatters) {
		this.name = name;
		// The root node has depth 0 and each child is one deeper, so the depth keys of an
		// ObjectName never collide along a branch, e.g. root "node0=...", its child adds
		// "node1=...".
		this.depth = parent == null ? 0 : parent.getDepth() + 1;
		this.type = type;

		// A null map means inherit: the root falls back to the shared static defaults, a child
		// reuses its parent's map instance rather than a copy.
		if (typeFormatters == null) {
			this.typeFormatters = parent == null ? DEFAULT_TYPE_FORMATTERS
					: parent.getTypeFormatters();
		} else {
			this.typeFormatters = typeFormatters;
		}
		try {
			// The parent's object name must already be set, because the child's name is built by
			// appending to the parent's canonical name.
			this.objectName = getCurrentName(parent == null ? null : parent.getObjectName());
		} catch (final IxdaRoException e) {
			// Name building throws a checked exception, which a constructor can only surface as an
			// unchecked one.
			throw new IxdaRoRuntimeException("Could not get object name.", e);
		}
	}

	/**
	 * Formats a Java object in order to return a JMX-compliant object.
	 *
	 * @param value
	 *            the Java object
	 * @return the JMX-compliant object
	 */
	protected Object formatValue(final Object value) {
		Object formattedValue;
		if (value != null) {
			// Collections and object arrays are turned into Object arrays with each element
			// formatted on its own, so the result holds no collection types.
			if (value instanceof Collection<?>) {
				final Collection<?> valueAsCollec = (Collection<?>) value;
				formattedValue = formatCollection(valueAsCollec);
			} else if (value instanceof Object[]) {
				final Object[] valueAsArray = (Object[]) value;
				formattedValue = formatArray(valueAsArray);
			} else {
				final IFormatter formatter =
						getTypeFormatters().get(value.getClass());
				if (formatter != null) {
					formattedValue = formatter.format(value);
				} else {
					formattedValue = value;
				}
			}
		} else {
			formattedValue = null;
		}
		return formattedValue;
	}

	private Object formatCollection(final Collection<?> collection) {
		final Map<Class<?>, IFormatter> actualTypeFormatters =
				getTypeFormatters();
		final Object[] values = new Object[collection.size()];
		int i = 0;
		// A null element leaves its slot null, but the index still advances so positions match the
		// source collection.
		for (final Object o : collection) {
			if (o != null) {
				final IFormatter formatter =
						actualTypeFormatters.get(o.getClass());
				if (formatter != null) {
					values[i] = formatter.format(o);
				} else {
					values[i] = o;
				}
			}
			i += 1;
		}
		return values;
	}

	private Object formatArray(final Object[] array) {
		final Map<Class<?>, IFormatter> actualTypeFormatters =
				getTypeFormatters();
		final Object[] values = new Object[array.length];
		for (int i = 0; i < array.length; i++) {
			final Object o = array[i];
			// A null element has no class to look up, so it is copied through as null.
			final IFormatter formatter = o == null ? null : actualTypeFormatters.get(o.getClass());
			if (formatter == null) {
				values[i] = o;
			} else {
				values[i] = formatter.format(o);
			}
		}
		return values;
	}

	@Override
	public synchronized void setAttribute(final Attribute attribute) throws AttributeNotFoundException,
			InvalidAttributeValueException,
			MBeanException,
			ReflectionException {
		// Do nothing
	}

	/**
	 * Attribute writes are ignored and this returns null instead of a list of set attributes.
	 */
	@Override
	public synchronized AttributeList setAttributes(final AttributeList attributes) {
		// Do nothing
		return null;
	}

	@Override
	public synchronized AttributeList getAttributes(final String[] attributes) {
		// Null is refused outright; an empty array yields an empty list.
		if (attributes == null) {
			throw new IxdaRoRuntimeException("attributes[] can not be null");
		}
		final AttributeList attributeList = new AttributeList(attributes.length);
		for (final String attribute : attributes) {
			try {
				final Object value = getAttribute(attribute);
				attributeList.add(new Attribute(attribute, value));
			} catch (final Exception e) {
				LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> "An exception has been thrown when retrieving attribute.", e);
			}
		}
		return attributeList;
	}

	/**
	 * Returns the name suffix of the Jmx object.
	 *
	 * @return the name suffix
	 */
	protected String getNameSuffix() {
		// Depth in the key keeps names unique per level, e.g. a node at depth 2 named "a,b" gives
		// node2="a,b".
		return "node" + this.depth + "=" + cleanObjectName(this.name);
	}

	/**
	 * Return the suffix according to its type.
	 *
	 * @return the typed suffix
	 */
	protected String getTypedSuffix() {
		return this.type != null && !this.type.isEmpty() ? "type=" + this.type : EMPTY_STRING;
	}

	/**
	 * Build a new child monitor of the given parent node.
	 *
	 * @param name
	 *            the monitor name
	 * @param parent
	 *            the parent monitor
	 * @param underlying
	 *            underlying Java object
	 * @return the generated child
	 */
	protected IDynamicMonitoring<?> buildChild(final String name, final ADynamicMonitoring<?> parent, final Object underlying) {
		return new BasicMBean<>(name, parent, underlying);
	}

	/**
	 * Computes the current name.
	 *
	 * @param parentName
	 *            the parent name
	 * @return the object name of this node, built on the parent name if there is one
	 * @throws IxdaRoException
	 *             if the name is malformed
	 */
	protected ObjectName getCurrentName(final ObjectName parentName) throws IxdaRoException {
		try {
			final String typedSuffix = getTypedSuffix();
			// The type key is appended only when a type is given, so an untyped node has no
			// trailing comma.
			final String scope = typedSuffix.equals("") ? "" : ("," + typedSuffix);
			if (parentName == null) {
				return new ObjectName(PACKAGE_NAME + ":" + getNameSuffix() + scope);
			} else {
				// The canonical form of the parent name is used, which lists keys in sorted order
				// rather than insertion order.
				return new ObjectName(parentName.getCanonicalName() + "," + getNameSuffix() + scope);
			}
		} catch (final Exception e) {
			throw new IxdaRoException("Malformed name.", e);
		}
	}

	/**
	 * Modifies the provided sting to make it transportable in JMX ObjectName. <br>
	 * In order to avoid some special characters such as quotes or commas to mislead ObjectName, the
	 * provided String is wrapped in quotes and non-permitted characters are escaped with a leading
	 * backslash. If the provided string doesn't have any of those special characters, it is return
	 * untouched.
	 *
	 * @param name
	 *            the string to clean
	 * @return clean String
	 */
	public static String cleanObjectName(final String name) {
		// A name with none of these characters is valid as an unquoted ObjectName value and is
		// returned as is.
		if (name.indexOf('\\') < 0
				&& name.indexOf('"') < 0
				&& name.indexOf('?') < 0
				&& name.indexOf(',') < 0
				&& name.indexOf(':') < 0
				&& name.indexOf('*') < 0
				&& name.indexOf('\n') < 0
				&& name.indexOf('=') < 0) {
			return name;
		} else {
			// Backslashes are escaped first, so the backslashes added for the other characters are
			// not doubled afterwards.
			return "\""
					+ name.replace("\\", "\\\\")
					.replace("\"", "\\\"")
					.replace("*", "\\*")
					.replace("\n", "\\\\n")
					.replace("?", "\\?") + "\"";
		}
	}
}
