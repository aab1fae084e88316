package com.ixdaro.tech.core.internal.monitoring.impl;

import com.ixdaro.tech.core.internal.monitoring.JmxChildren;

import java.util.Map;

/**
 * Temporary MBean based on a map.
 */
public class JmxNode {

	/** The children as MBeans */
	protected final Map<String, Object> children;

	/** Constructor. */
	public JmxNode(final Map<String, Object> children) {
		// The map is kept as given, not copied; the JmxChildren getter makes its entries the child
		// MBeans of this node.
		this.children = children;
	}

	/** @return the children */
	@JmxChildren
	public Map<String, Object> getChildren() {
		return this.children;
	}
}
