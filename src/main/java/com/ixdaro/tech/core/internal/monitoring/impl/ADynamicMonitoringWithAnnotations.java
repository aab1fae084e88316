package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.format.IFormatter;

import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

/**
 * Provides MBeans based on annotations.
 * <p>
 * The MBean takes care of attributes and operations defined by annotations.
 * </p>
 * <p>
 * {@link #internalGetAttribute(String)} and {@link #internalInvoke(String, Object[], String[])}
 * should be implemented.
 * </p>
 */
public abstract class ADynamicMonitoringWithAnnotations<T> extends ADynamicMonitoring<T> {

	/**
	 * MBean delegate for annotations.
	 */
	protected final AnnotationMBean annotations;

	/**
	 * Constructor.
	 *
	 * @param name       The name of the monitoring linked to the underlying object.
	 * @param underlying The underlying object that you want to monitor.
	 */
	protected ADynamicMonitoringWithAnnotations(final String name, final T underlying) {
		this(name, underlying, null);
	}

	/**
	 * Constructor.
	 *
	 * @param name           The name of the monitoring linked to the underlying object.
	 * @param underlying     The underlying object that you want to monitor.
	 * @param typeFormatters Map of {@link IFormatter} to use when displaying values on collections.
	 */
	protected ADynamicMonitoringWithAnnotations(final String name, final T underlying,
			final Map<Class<?>, IFormatter> typeFormatters) {
		this(name, "", null, underlying, typeFormatters);
	}

	/**
	 * Constructor.
	 *
	 * @param name           The name of the monitoring linked to the underlying object.
	 * @param type           The type of the monitoring linked to the underlying object.
	 * @param parent         The parent monitoring component.
	 * @param underlying     The underlying object that you want to monitor.
	 * @param typeFormatters Map of {@link IFormatter} to use when displaying values on collections.
	 */
	protected ADynamicMonitoringWithAnnotations(final String name, final String type, final ADynamicMonitoring<?> parent,
			final T underlying, final Map<Class<?>, IFormatter> typeFormatters) {
		super(name, type, parent, underlying, typeFormatters);
		// Uses a separate delegate with no parent so the annotation-derived attributes and
		// operations can be copied into this MBean's own maps.
		this.annotations = new AnnotationMBean(name, null, underlying);
		// These are put after the superclass entries, so an annotation entry replaces a statistics
		// or property entry with the same name in the MBean info, although the superclass lookups
		// are still checked first.
		this.attributes.putAll(this.annotations.attributes);
		this.operations.putAll(this.annotations.operations);
	}

	@Override
	protected Object doGetAttribute(final String attribute)
			throws AttributeNotFoundException, MBeanException, ReflectionException {
		// Only names not already handled by ADynamicMonitoring reach this point, and annotation
		// attributes are looked up before the subclass's own attributes.
		if (this.annotations.attributes.containsKey(attribute)) {
			return this.annotations.getAttribute(attribute);
		} else {
			return internalGetAttribute(attribute);
		}
	}

	/**
	 * @see #getAttribute(String)
	 */
	protected abstract Object internalGetAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException, ReflectionException;

	@Override
	protected Object doInvoke(final String actionName, final Object[] params, final String[] signature)
			throws MBeanException, ReflectionException {
		// Annotation operations are tried before the subclass's operations, so internalInvoke
		// never sees a name the delegate declares.
		if (this.annotations.operations.containsKey(actionName)) {
			return this.annotations.invoke(actionName, params, signature);
		} else {
			return internalInvoke(actionName, params, signature);
		}
	}

	/**
	 * @see #invoke(String, Object[], String[])
	 */
	protected abstract Object internalInvoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException;
}
