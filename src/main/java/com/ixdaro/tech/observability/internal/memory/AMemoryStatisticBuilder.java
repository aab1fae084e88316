/*
 * Collects a statistic node's name, shallow off-heap and on-heap sizes, typed attributes and
 * children through chained setters, then builds the node in one call. Subclasses supply only the
 * empty typed node through createStatistic, and build fills it from the collected state. Build
 * also links each child that has no parent yet back to the new node. A "creatorClass" attribute
 * must be set before build, normally through withCreatorClasses, and it also gives the default
 * name. The attribute map itself is handed to the built node, so attributes added to the builder
 * afterwards also appear on that node.
 */
package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.BooleanArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.BooleanStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.DoubleArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.DoubleStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.FloatArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.FloatStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.IntegerArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.IntegerStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.LongArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.LongStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.StringArrayStatisticAttribute;
import com.ixdaro.tech.observability.internal.memory.attributes.StringStatisticAttribute;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IMemoryStatisticBuilder}.
 *
 * @param <StatisticT> Type of the built statistic
 */
public abstract class AMemoryStatisticBuilder<StatisticT extends AMemoryStatistic>
	implements IMemoryStatisticBuilder {

	/** The name of the statistic */
	private String name;

	/** The off heap memory of the statistic */
	private long offHeap;

	/** The on heap memory of the statistic */
	private long onHeap;

	/** The list of attributes */
	private final Map<String, IStatisticAttribute> attributes;

	/** The list of children */
	private final Collection<AMemoryStatistic> children;

	/**
	 * Both collections start small. The sizes stay 0 until withMemoryFootPrint sets them, so a
	 * node built without it reports zero shallow memory.
	 */
	protected AMemoryStatisticBuilder() {
		this.attributes = new HashMap<>(4);
		this.children = new ArrayList<>(4);
		this.offHeap = 0;
		this.onHeap = 0;
	}

	@Override
	public final StatisticT build() {
		// Fails before any node is created when no "creatorClass" attribute exists. The error
		// message shows the name, which may still be null at this point.
		final IStatisticAttribute parentClass = this.attributes.get("creatorClass");
		if (parentClass == null) {
			throw new IxdaRoRuntimeException("It is mandatory to add a parent class to statistic with name '"
				+ this.name + "'");
		}
		// With no explicit name, the node takes the text of its creator attribute as its name.
		if (this.name == null) {
			this.name = parentClass.asText();
		}

		// createStatistic only makes the empty node. Every field is set here afterwards, so
		// subclasses need not set them.
		final StatisticT statistic = createStatistic();
		statistic.setShallowOffHeap(this.offHeap);
		statistic.setShallowOnHeap(this.onHeap);
		statistic.setName(this.name);
		statistic.setAttributes(this.attributes);

		// The node's setChildren copies the builder's list. An empty builder list leaves the node
		// with its default empty children.
		if (this.children != null && !this.children.isEmpty()) {
			statistic.setChildren(this.children);
			this.children.forEach(child -> {
				// Only children without a parent are linked. setParent throws when a different
				// parent is already set, so a child already attached elsewhere keeps its first
				// parent instead of failing the build.
				if (child.getParent() == null) {
					child.setParent(statistic);
				}
			});
		}

		return statistic;
	}

	/**
	 * Creates the typed statistic.
	 *
	 * @return the typed statistic
	 * @see #build()
	 */
	protected abstract StatisticT createStatistic();

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withName(String name) {
		this.name = name;
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withCreatorClasses(Class<?>... parentClass) {
		// Joins the fully qualified class names with commas. For example, String.class and
		// Integer.class give "java.lang.String,java.lang.Integer". A second call replaces the
		// earlier value, since it uses the same key.
		withAttribute(
			"creatorClass",
			Arrays.stream(parentClass).map(Class::getName).collect(Collectors.joining(",")));

		return this;
	}

	/**
	 * Arguments come off-heap first, then on-heap. They become the built node's shallow sizes, not
	 * its retained sizes.
	 */
	@Override
	public final AMemoryStatisticBuilder<StatisticT> withMemoryFootPrint(long offHeap, long onHeap) {
		this.onHeap = onHeap;
		this.offHeap = offHeap;
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withChild(AMemoryStatistic child) {
		// The children list keeps duplicates. A child added twice appears twice on the node, so
		// its retained memory is counted twice in the parent's sums.
		this.children.add(child);
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withChildren(AMemoryStatistic... children) {
		// Empty varargs add nothing.
		if (children.length > 0) {
			Collections.addAll(this.children, children);
		}
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withChildren(Collection<? extends AMemoryStatistic> children) {
		this.children.addAll(children);
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, int value) {
		// Each withAttribute overload wraps the value in the attribute type matching its Java
		// type. It replaces any earlier attribute stored under the same field name.
		this.attributes.put(fieldName, new IntegerStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, long value) {
		this.attributes.put(fieldName, new LongStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, double value) {
		this.attributes.put(fieldName, new DoubleStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, float value) {
		this.attributes.put(fieldName, new FloatStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, boolean value) {
		this.attributes.put(fieldName, new BooleanStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, String value) {
		this.attributes.put(fieldName, new StringStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, int... value) {
		this.attributes.put(fieldName, new IntegerArrayStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, long... value) {
		this.attributes.put(fieldName, new LongArrayStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, double... value) {
		this.attributes.put(fieldName, new DoubleArrayStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, float... value) {
		this.attributes.put(fieldName, new FloatArrayStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, boolean... value) {
		this.attributes.put(fieldName, new BooleanArrayStatisticAttribute(value));
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, String... value) {
		this.attributes.put(fieldName, new StringArrayStatisticAttribute(value));
		return this;
	}

	/**
	 * Stores the given attribute directly, which allows attribute types not covered by the typed
	 * overloads.
	 */
	@Override
	public final AMemoryStatisticBuilder<StatisticT> withAttribute(String fieldName, IStatisticAttribute attribute) {
		this.attributes.put(fieldName, attribute);
		return this;
	}

	@Override
	public final AMemoryStatisticBuilder<StatisticT> withCurrentDate() {
		// Records the current time as whole seconds since the epoch, stored as a long attribute
		// under "date". A reading 1.5 seconds after the epoch is stored as 1.
		return withAttribute("date", Instant.now().getEpochSecond());
	}
}
