package com.ixdaro.tech.partitioning.api.node;

import java.util.Collections;

/**
 * The description of a leaf node in the graph of partitioning function, which is a node with a
 * single partitioning.
 *
 */
public final class SinglePartitionPartitioningNodeDescription extends PartitioningNodeDescription {
	/**
	 * Singleton leaf. Equality is by identity with this instance.
	 */
	public static final SinglePartitionPartitioningNodeDescription INSTANCE = new SinglePartitionPartitioningNodeDescription();

	private SinglePartitionPartitioningNodeDescription() {
		// Empty fields, functions and children. The parent rendering would fail on get(0), which
		// is why it is overridden below.
		super(Collections.emptyList(), Collections.emptyList(), Collections.emptyMap());
	}

	@Override
	protected void toHumanString(final StringBuilder sb,
	                             final int indentLevel) {
		// The indent level is ignored. The text follows the parent's "-->" prefix on the same
		// line.
		sb.append("Single partition").append(LINE_SEPARATOR);
	}

	@Override
	public boolean equals(final Object o) {
		return o == INSTANCE;
	}
}
