package com.ixdaro.tech.core.internal.monitoring.impl;

import java.util.Comparator;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/** Orders the operations of an MBean by name, then overloads by their parameter types. */
public class MBeanOperationComparator implements Comparator<MBeanOperationInfo> {

	@Override
	public int compare(final MBeanOperationInfo o1, final MBeanOperationInfo o2) {
		final int byName = o1.getName().compareTo(o2.getName());
		if (byName != 0) {
			return byName;
		}
		final MBeanParameterInfo[] s1 = o1.getSignature();
		final MBeanParameterInfo[] s2 = o2.getSignature();
		for (int i = 0; i < Math.min(s1.length, s2.length); ++i) {
			// Types compare as class-name strings, so "int" sorts before "java.lang.String".
			final int byType = s1[i].getType().compareTo(s2[i].getType());
			if (byType != 0) {
				return byType;
			}
		}
		// Over a shared prefix the shorter signature sorts first, so (int) precedes (int, long).
		return Integer.compare(s1.length, s2.length);
	}
}
