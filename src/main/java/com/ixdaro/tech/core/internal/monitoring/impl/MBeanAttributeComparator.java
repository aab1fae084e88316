package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.Comparator;
import javax.management.MBeanAttributeInfo;

/** Orders the attributes of an MBean by name. */
public class MBeanAttributeComparator implements Comparator<MBeanAttributeInfo> {

	@Override
	public int compare(final MBeanAttributeInfo a1, final MBeanAttributeInfo a2) {
		// Case-sensitive String order, so "Zeta" sorts before "alpha".
		return a1.getName().compareTo(a2.getName());
	}
}
