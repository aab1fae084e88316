/*
 * JMX dynamic MBean contract that wraps an underlying object and forms a tree of child beans, each
 * with a name, object name, depth and registration.
 */
package com.ixdaro.tech.core.internal.monitoring;

import java.util.List;

import javax.management.DynamicMBean;
import javax.management.MBeanServer;
import javax.management.ObjectName;

public interface IDynamicMonitoring<TypeT> extends DynamicMBean {

	TypeT getUnderlying();

	List<? extends IDynamicMonitoring<?>> getChildren();

	// Gives a simple name to the Bean.
	String getName();

	ObjectName getObjectName();

	int getDepth();

	void register(MBeanServer mbs);

	void unregister();
}
