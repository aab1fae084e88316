package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.core.internal.util.StringUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.observability.api.memory.IMemoryStatistic;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.AttributeTypes;

import jakarta.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * Base class for memory statistic nodes.
 */
@EqualsAndHashCode
public abstract class AMemoryStatistic implements IMemoryStatistic {

	/** The name of the node */
	private String name;

	/** Off heap memory used by the node. */
	private long shallowOffHeap;

	/** On heap memory used by the node. */
	private long shallowOnHeap;

	/** The list of children. Might be empty but not <code>null</code>. */
	private Collection<AMemoryStatistic> children = Collections.emptyList();

	/** The list of attributes. Might be empty but not <code>null</code>. */
	private Map<String, IStatisticAttribute> attributes = new HashMap<>();

	/**
	 * The parent of the node.
	 */
	@Nullable
	@EqualsAndHashCode.Exclude
	protected AMemoryStatistic parent;

	/** Constructor. To be used only by packages building the statistics, see {@link AMemoryStatisticBuilder} */
	protected AMemoryStatistic() {
		super();
	}

	/**
	 * Accepts a visitor on this statistic.
	 *
	 * @param visitor The visitor
	 * @return the result of the visit
	 */
	public abstract <R> R accept(IMemoryStatisticVisitor<R> visitor);

	@Override
	public final AMemoryStatistic getParent() {
		return parent;
	}

	@Override
	public final String getName() {
		return this.name;
	}

	/**
	 * Sets the name of the node.
	 *
	 * @param name The name
	 * @return itself
	 */
	@Override
	public final AMemoryStatistic setName(String name) {
		this.name = name;
		return this;
	}

	/**
	 * @return The off heap memory used by the node.
	 */
	@Override
	public final long getShallowOffHeap() {
		return this.shallowOffHeap;
	}

	public final AMemoryStatistic setShallowOffHeap(long shallowOffHeap) {
		this.shallowOffHeap = shallowOffHeap;
		return this;
	}

	/**
	 * @return The on heap memory used by the node.
	 */
	@Override
	public final long getShallowOnHeap() {
		return this.shallowOnHeap;
	}

	public final AMemoryStatistic setShallowOnHeap(long shallowOnHeap) {
		this.shallowOnHeap = shallowOnHeap;
		return this;
	}

	@Override
	public final long getRetainedOffHeap() {
		// Retained memory is this node's shallow off-heap plus, recursively, the retained off-heap
		// of every child, so each call walks the whole subtree.
		return getShallowOffHeap() + sum(getChildren(), true);
	}

	@Override
	public final long getRetainedOnHeap() {
		return getShallowOnHeap() + sum(getChildren(), false);
	}

	@Override
	public final AMemoryStatistic getChildByName(String name) {
		StringUtil.requireNonNullNorBlank(name, "No name provided");
		// children starts as an empty list and setChildren rejects null, so this branch is only
		// reached if something else nulls the field.
		if (this.children == null) {
			return null;
		}

		for (AMemoryStatistic child : getChildren()) {
			if (name.equals(child.getName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * Appends children to this node.
	 *
	 * @param children The children to append
	 * @return itself
	 */
	public final AMemoryStatistic append(AMemoryStatistic... children) {
		if (children != null) {
			append(Arrays.asList(children));
		}
		return this;
	}

	/**
	 * Appends children to this node.
	 *
	 * @param children The children to append
	 * @return itself
	 */
	public final AMemoryStatistic append(Collection<? extends AMemoryStatistic> children) {
		if (children != null && !children.isEmpty()) {
			// The default children collection is an immutable empty list, so the first non-empty
			// append must replace it with an ArrayList before anything can be added.
			if (this.children.isEmpty()) {
				this.children = new ArrayList<>(children);
			} else {
				this.children.addAll(children);
			}
		}
		return this;
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this).append("name", this.name)
				.appendCount("children", this.children)
				.appendCount("attributes", this.attributes.values())
				.toString();
	}

	/**
	 * Returns the on heap memory required for an array of the given type and size.
	 *
	 * @return the size in bytes, always a multiple of 8
	 */
	public static long arrayHeapFootPrint(Class<?> klass, int length) {
		// Example: an int array of length 3 gives 24 + alignMemory(12) = 24 + 16 = 40.
		long baseSize = 0;
		if (klass == char.class) {
			baseSize = 2;
		} else if (klass == int.class) {
			baseSize = 4;
		} else if (klass == long.class) {
			baseSize = 8;
		} else if (klass == float.class) {
			baseSize = 4;
		} else if (klass == boolean.class) {
			baseSize = 1;
		} else if (klass == double.class) {
			baseSize = 8;
		} else if (klass == short.class) {
			baseSize = 2;
		} else if (klass == byte.class) {
			baseSize = 1;
		} else if (klass == java.lang.Object.class) {
			// Only these exact classes get a per-element size; any other class counts as 0 per
			// element, which leaves just the 24-byte header.
			baseSize = 8;
		}
		// 24 = 8 for mark + 8 for ref to TClass + 4 for size + 4 of padding
		return 24 + alignMemory(baseSize * length);
	}

	protected static long alignMemory(final long bytesCount) {
		// Rounds up to the next multiple of 8
		return bytesCount - (bytesCount & 7) + 8 * Integer.signum((int) (bytesCount & 7));
	}

	/**
	 * Returns the off heap memory required for an array of the given type and size.
	 *
	 * @return the size in bytes
	 */
	public static long arrayDirectFootPrint(int type, int length) {
		long directUsage = 0;
		if (type == AttributeTypes.TYPE_BOOLEAN) {
			directUsage = 1;
		} else if (type == AttributeTypes.TYPE_INT || type == AttributeTypes.TYPE_FLOAT) {
			directUsage = 4;
		} else if (type == AttributeTypes.TYPE_LONG || type == AttributeTypes.TYPE_DOUBLE) {
			directUsage = 8;
		}
		// Types other than boolean, int, float, long and double give 0 bytes whatever the length.
		return directUsage * length;
	}

	/**
	 * Sums the on heap or off heap memory attribute of the children.
	 *
	 * @param elements The children
	 * @param offHeap Pass <code>true</code> to add the off heap memory, <code>false</code> for on heap
	 * @return The sum
	 */
	public static long sum(final Collection<? extends IMemoryStatistic> elements, final boolean offHeap) {
		return elements.stream()
				.mapToLong((offHeap) ? IMemoryStatistic::getRetainedOffHeap : IMemoryStatistic::getRetainedOnHeap)
				.sum();
	}

	@Override
	public final Map<String, IStatisticAttribute> getAttributes() {
		return this.attributes;
	}

	@Override
	public final Collection<? extends AMemoryStatistic> getChildren() {
		return this.children;
	}

	/**
	 * Sets the parent.
	 *
	 * @param parent The parent
	 */
	public final void setParent(AMemoryStatistic parent) {
		// A parent can be set once; setting the same parent again is allowed, while a different
		// one throws IllegalArgumentException.
		if (this.parent == null || this.parent == parent) {
			this.parent = parent;
		} else {
			throw new IllegalArgumentException(
					"A parent is already set " + this.parent + ". Trying to set a new one " + parent);
		}
	}

	/**
	 * Sets the list of attributes.
	 *
	 * @param newAttributes The list of attributes
	 * @return itself
	 */
	public final AMemoryStatistic setAttributes(@NonNull Map<String, IStatisticAttribute> newAttributes) {
		// Keeps the given map itself, not a copy, so changes made to it later still show through
		// getAttributes.
		attributes = newAttributes;
		return this;
	}

	/**
	 * Sets the list of children of this node.
	 *
	 * @param children The list of children
	 * @return itself
	 */
	public final AMemoryStatistic setChildren(Collection<? extends AMemoryStatistic> children) {
		// Copies the given collection, so later changes to the caller's collection do not reach
		// this node; a null collection throws.
		this.children = new ArrayList<>(Objects.requireNonNull(children, "Null list of children provided"));
		return this;
	}

	/**
	 * Check the type of the statistic.
	 *
	 * @param statistic The statistic
	 * @return the same statistic
	 */
	public static AMemoryStatistic checkType(@NonNull final IMemoryStatistic statistic) {
		if (statistic instanceof AMemoryStatistic) {
			return (AMemoryStatistic) statistic;
		} else {
			throw new IllegalArgumentException(
					"Statistic must be an instance of AMemoryStatistic. Got " + statistic.getClass().getName());
		}
	}

	/**
	 * Compute the shallow on heap memory customary used by a {@link String}.
	 *
	 * @return the shallow on heap memory
	 */
	public static long getShallowHeapFootprint(String string) {
		long memory = 0;
		// sizeof(String) = 16
		memory += 16;

		memory += 1;// byte coder
		memory += 4;// int hash
		memory += 1;// boolean hashIsZero
		memory += 8;
		memory += 2;
		// sizeof(array) = 24 + length * SizeofArrayElement(arrayType)
		memory += arrayHeapFootPrint(byte.class, string.length());
		return memory;
	}

	/**
	 * Compute the shallow on heap memory customary used by a {@link HashMap}.
	 *
	 * @return the shallow on heap memory
	 */
	public static long getShallowHeapFootprint(HashMap<?, ?> hashMap) {
		long memory = 0;
		memory += 16;
		memory += 8;
		memory += 8;
		memory += 16;
		memory += getTableArrayShallowHeapFootprint(hashMap);
		memory += getTableNodesShallowHeapFootprint(hashMap);
		return memory;
	}

	/**
	 * Compute the shallow on heap memory customary used by a {@link ConcurrentHashMap}.
	 *
	 * @return the shallow on heap memory
	 */
	public static long getShallowHeapFootprint(ConcurrentHashMap<?, ?> hashMap) {
		long memory = 0;
		memory += 16;
		memory += 16;
		memory += 32;
		memory += 12;
		memory += 16;
		// The table and node costs are counted twice here.
		memory += 2 * getTableArrayShallowHeapFootprint(hashMap);
		memory += 2 * getTableNodesShallowHeapFootprint(hashMap);
		return memory;
	}

	/**
	 * Compute the shallow on heap memory customary used by an {@link ArrayList}.
	 *
	 * @return the shallow on heap memory
	 */
	public static long getShallowHeapFootprint(ArrayList<?> arrayList) {
		long memory = 0;
		memory += 16;
		memory += 4;
		memory += 4;
		memory += 8;
		// sizeof(array) = 24 + length * SizeofArrayElement(arrayType)
		memory += arrayHeapFootPrint(Object.class, getCapacity(arrayList));
		return memory;
	}

	/**
	 * Compute the shallow on heap memory customary used by a {@link HashSet}.
	 *
	 * @return the shallow on heap memory
	 */
	public static long getShallowHeapFootprint(HashSet<?> hashSet) {
		long memory = 0;
		memory += 16;
		memory += 8;
		memory += 8;
		memory += 16;
		memory += getTableArrayShallowHeapFootprint(hashSet);
		memory += getTableNodesShallowHeapFootprint(hashSet);
		return memory;
	}

	private static long getTableArrayShallowHeapFootprint(Map<?, ?> map) {
		int capacity = getCapacity(map);
		return 24L + capacity * 8L; // sizeof(array) = 24 + length * SizeofArrayElement(arrayType)
	}

	private static long getTableArrayShallowHeapFootprint(HashSet<?> set) {
		int capacity = getCapacity(set);
		return 24L + capacity * 8L; // sizeof(array) = 24 + length * SizeofArrayElement(arrayType)
	}

	private static long getTableNodesShallowHeapFootprint(Map<?, ?> map) {
		int size = map.size();
		// sizeof(Node) = 48
		return size * 48L;
	}

	private static long getTableNodesShallowHeapFootprint(HashSet<?> set) {
		int size = set.size();
		// sizeof(Node) = 48
		return size * 48L;
	}

	private static int getCapacity(Map<?, ?> map) {
		final double defaultLoadFactor = 0.75d;
		// Smallest table that holds size entries at load factor 0.75, with the table starting at
		// 16 and doubling: 13 entries need ceil(17.33) = 18, which gives 32.
		final int minCapacity = (int) Math.ceil(map.size() / defaultLoadFactor);
		int capacity = 16; // initial capacity = 16
		while (capacity < minCapacity) {
			capacity *= 2;
		}
		// If doubling overflows int, capacity wraps to a non-positive value and Integer.MAX_VALUE
		// is returned.
		return capacity > 0 ? capacity : Integer.MAX_VALUE;
	}

	private static int getCapacity(ArrayList<?> arrayList) {
		final int minCapacity = arrayList.size();
		int capacity = 10; // initial capacity = 10
		while (capacity < minCapacity) {
			// Grows by about half plus one from 10, giving 10, 16, 25, 38 and so on, until it
			// reaches the size.
			capacity += (capacity >> 1) + 1;
		}
		return capacity > 0 ? capacity : Integer.MAX_VALUE;
	}

	private static int getCapacity(HashSet<?> map) {
		final double defaultLoadFactor = 0.75d;
		final int minCapacity = (int) Math.ceil(map.size() / defaultLoadFactor);
		int capacity = 16; // initial capacity = 16
		while (capacity < minCapacity) {
			capacity *= 2;
		}
		return capacity > 0 ? capacity : Integer.MAX_VALUE;
	}

	/**
	 * Compute the shallow on heap memory customary used by a pair.
	 *
	 * @return the shallow on heap memory
	 */
	public static long getPairShallowHeapFootprint() {
		return 32;
	}

}
