/*
 * Decorates an annotated dynamic MBean with a second AnnotationMBean built over the decorator
 * object itself. The second bean's attributes and operations are merged into the inherited maps at
 * construction. Attribute reads and operation invocations are then answered by that second bean.
 */
package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.api.format.IFormatter;

import java.util.Map;

import javax.management.AttributeNotFoundException;
import javax.management.MBeanException;
import javax.management.ReflectionException;

public abstract class ADecoratingMonitoringWithAnnotations<T> extends ADynamicMonitoringWithAnnotations<T> {

	protected final AnnotationMBean additionalAnnotations;

	protected ADecoratingMonitoringWithAnnotations(
			String name,
			String type,
			ADynamicMonitoring<?> parent,
			T underlying,
			Map<Class<?>, IFormatter> typeFormatters) {
		super(name, type, parent, underlying, typeFormatters);
		// Built only after the superclass constructor has filled the inherited maps; on duplicate
		// keys, putAll lets the decorator's entries replace the inherited ones.
		this.additionalAnnotations = new AnnotationMBean(name, null, this);
		this.attributes.putAll(this.additionalAnnotations.attributes);
		this.operations.putAll(this.additionalAnnotations.operations);
	}

	protected ADecoratingMonitoringWithAnnotations(
			String name,
			ADynamicMonitoring<?> parent,
			T underlying,
			Map<Class<?>, IFormatter> typeFormatters) {
		this(name, "", parent, underlying, typeFormatters);
	}

	/**
	 * Drops the name from both the inherited annotations bean's operations and this bean's merged
	 * map.
	 */
	protected void removeOriginalOperation(String operationName) {
		this.annotations.getOperations().remove(operationName);
		this.operations.remove(operationName);
	}

	@Override
	protected Object internalGetAttribute(String attribute)
			throws AttributeNotFoundException, MBeanException, ReflectionException {
		// Reads go to the decorator's own annotation bean.
		return additionalAnnotations.getAttribute(attribute);
	}

	@Override
	protected Object internalInvoke(String actionName, Object[] params, String[] signature)
			throws MBeanException, ReflectionException {
		// Invocations likewise go to the decorator's annotation bean.
		return this.additionalAnnotations.invoke(actionName, params, signature);
	}
}
