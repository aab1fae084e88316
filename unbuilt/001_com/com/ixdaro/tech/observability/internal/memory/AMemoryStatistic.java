package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.core.internal.util.StringUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;
import com.ixdaro.tech.observability.api.memory.IMemoryStatistic;
import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;
import com.ixdaro.tech.observability.internal.AttributeTypes;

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

import org.jspecify.annotations.Nullable;

/** Abstract Memory statistic with helper methods to build the tree. */
@EqualsAndHashCode
public abstract class AMemoryStatistic implements IMemoryStatistic {

	/** Visitor friendly. */
	public abstract <R> R accept(IMemoryStatisticVisitor<R> visitor);

	// region fields
	/**
	 * The name of the statistic. Preferably should be unique among the different statistic returned.
	 */
	private String name;

	/** The space taken in the off-heap */
	private long shallowOffHeap;
	/** The space taken in the on-heap */
	private long shallowOnHeap;

	/**
	 * The list of children of this statistic. A child has a smaller lifetime (in all cases, it
	 * inherits the lifetime of this statistic) and a deep memory equal or inferior to the one of this
	 * statistic.
	 */
	private Collection<AMemoryStatistic> children = Collections.emptyList();

	/**
	 * Useful information on this statistic. Can be anything that is considered interesting.
	 * Preferably, minimizing the total memory usage of all attributes.
	 */
	private Map<String, IStatisticAttribute> attributes = new HashMap<>();

	/**
	 * The parent statistic whose lifetime is superior or equal to this statistic. See {@link
	 * #children}.
	 */
	@EqualsAndHashCode.Exclude
	protected @Nullable AMemoryStatistic parent;

	// endregion

	protected AMemoryStatistic() {}

	@Override
	public final AMemoryStatistic getParent() {
		return parent;
	}

	@Override
	public final String getName() {
		return name;
	}

	@Override
	public final AMemoryStatistic setName(final String name) {
		this.name = name;
		return this;
	}

	@Override
	public final long getShallowOffHeap() {
		return shallowOffHeap;
	}

	public final AMemoryStatistic setShallowOffHeap(long shallowOffHeap) {
		this.shallowOffHeap = shallowOffHeap;
		return this;
	}

	@Override
	public final long getShallowOnHeap() {
		return shallowOnHeap;
	}

	public final AMemoryStatistic setShallowOnHeap(long shallowOnHeap) {
		this.shallowOnHeap = shallowOnHeap;
		return this;
	}

	@Override
	public final long getRetainedOffHeap() {
		// Retained size is this node's own size plus the retained size of every child,
		// recursively, so a cycle in children would never end.
		return getShallowOffHeap() + sum(getChildren(), true);
	}

	@Override
	public final long getRetainedOnHeap() {
		return getShallowOnHeap() + sum(getChildren(), false);
	}

	@Override
	public final AMemoryStatistic getChildByName(String name) {
		StringUtil.requireNonNullNorBlank(name, "No name provided");

		if (children == null) {
			return null;
		}

		for (AMemoryStatistic child : getChildren()) {
			if (name.equals(child.getName())) {
				return child;
			}
		}

		return null;
	}

	public final AMemoryStatistic append(AMemoryStatistic... children) {
		if (children != null) {
			append(Arrays.asList(children));
		}
		return this;
	}

	public final AMemoryStatistic append(Collection<? extends AMemoryStatistic> children) {
		if (children != null && !children.isEmpty()) {
			// The default children list is the immutable empty list, so the first append must
			// replace it with a mutable copy before later addAll calls.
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
		return ToStringBuilder.describe(this)
				.append("name", name)
				.appendCount("children", children)
				.appendCount("attributes", attributes.values())
				.toString();
	}

	/** Footprint of primitive arrays. */
	public static long arrayHeapFootPrint(Class<?> klass, int length) {
		long bytesPerItem = 0;
		if (klass == char.class) {
			bytesPerItem = 2;
		} else if (klass == int.class) {
			bytesPerItem = 4;
		} else if (klass == long.class) {
			bytesPerItem = 8;
		} else if (klass == float.class) {
			bytesPerItem = 4;
		} else if (klass == boolean.class) {
			bytesPerItem = 1;
		} else if (klass == double.class) {
			bytesPerItem = 8;
		} else if (klass == short.class) {
			bytesPerItem = 2;
		} else if (klass == byte.class) {
			bytesPerItem = 1;
		} else if (klass == Object.class) {
			bytesPerItem = 8; // compressed pointers worst case for 64 bits
		}
		// 24 bytes of array header are added on top of the aligned payload, so an int[3] counts 24
		// + 16 = 40. A class not listed counts 0 per item, leaving only the header.
		return 24 + alignMemory(bytesPerItem * length);
	}

	/** Memory usage is aligned on a 8byte boundary. */
	protected static long alignMemory(long bytesCount) {
		// Rounds up to a multiple of 8: 13 gives 13 - 5 + 8 = 16, while 16 stays 16 because signum
		// of 0 adds nothing.
		return bytesCount - (bytesCount & 7L) + (8L * Integer.signum((int) (bytesCount & 7L)));
	}

	/** Compute exact size of primitive arrays in bytes ,depending on underlying java type */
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

	/** Sum of memory statistic. */
	public static long sum(Collection<? extends IMemoryStatistic> elements, boolean offHeap) {
		return elements.stream()
				.mapToLong(offHeap ? IMemoryStatistic::getRetainedOffHeap : IMemoryStatistic::getRetainedOnHeap)
				.sum();
	}

	@Override
	public final Map<String, IStatisticAttribute> getAttributes() {
		return attributes;
	}

	@Override
	public final Collection<? extends AMemoryStatistic> getChildren() {
		return children;
	}

	/**
	 * Queue statistics are not always attached top-down, but in a "as fast as possible" way whenever
	 * the information is available. To ensure concurrent "safety", we introduce this method. If two
	 * different parents are provided for a single {@link AMemoryStatistic}, something has gone wrong,
	 * and we want to know exactly what (through a stacktrace).
	 */
	public final void setParent(AMemoryStatistic parent) {
		// Setting the same parent again is allowed; only a different parent throws. Passing null
		// after a parent is set also throws.
		if (this.parent != null && this.parent != parent) {
			throw new IllegalArgumentException(
					"A parent is already set " + this.parent + ". Trying to set a new one " + parent);
		}
		this.parent = parent;
	}

	public final AMemoryStatistic setAttributes(@NonNull Map<String, IStatisticAttribute> newAttributes) {
		// The map is kept as given, not copied; getAttributes returns this same instance.
		this.attributes = newAttributes;
		return this;
	}

	public final AMemoryStatistic setChildren(Collection<? extends AMemoryStatistic> children) {
		// The given collection is copied, so later changes to the caller's collection are not
		// seen.
		this.children = new ArrayList<>(Objects.requireNonNull(children, "Null list of children provided"));
		return this;
	}

	/**
	 * Casts the provided {@link IMemoryStatistic} into {@link AMemoryStatistic} if possible
	 *
	 * @param statistic statistic to cast.
	 * @return {@code statistic} casted as an {@link AMemoryStatistic}
	 * @throws IllegalArgumentException if the cast is not possible
	 */
	public static AMemoryStatistic checkType(@NonNull IMemoryStatistic statistic) {
		if (statistic instanceof AMemoryStatistic internalStatistic) {
			return internalStatistic;
		} else {
			throw new IllegalArgumentException(
					"Statistic must be an instance of AMemoryStatistic. Got " + statistic.getClass().getName());
		}
	}

	/**
	 * Footprint usage of String. a String contain 2 final attributes (4 byte int and a byte array
	 * size and its array representation). We consider the hashcode field since it is usually
	 * activated.
	 *
	 * @param string by reference.
	 * @return shallowOnHeapSize usage considered for the String.
	 */
	public static long getShallowHeapFootprint(String string) {

		long memory = 0;

		// line 0 (Object Class)
		// object header (mark and class address)
		memory += 8 + 8;

		// line 1 (String Class)

		// hashcode (int)
		memory += 4;

		// coder (1 byte)
		memory += 1;

		// hasNegative (1 byte)
		memory += 1;

		// line 2 (String Class)
		// empty line for pointer

		// line 3 (String Class)

		// object reference for byte array backing String (reference for 64 bits compressed on 4 bytes)
		// but is greater
		memory += 8;

		// counts toward the size of the string class
		memory += 2;

		// line 4-5 (Array Class already counted)
		memory += arrayHeapFootPrint(byte.class, string.length());

		return memory;
	}

	/**
	 * Estimated HashMap memory footprint (independent of its elements).
	 *
	 * @param hashMap HashMap object after cache.
	 * @return estimated size of the object.
	 */
	public static long getShallowHeapFootprint(HashMap<?, ?> hashMap) {

		long memory = 0;

		// - HashMap section

		// header
		memory += 16;

		// int threshold
		memory += 8;

		// EntrySet entrySet
		memory += 8;

		// int size
		memory += 8;

		// int modcount
		memory += 8;

		// - Array section

		// internal array
		memory += getTableArrayShallowHeapFootprint(hashMap);

		// - Element wrapped section

		memory += getTableNodesShallowHeapFootprint(hashMap);

		return memory;
	}

	/**
	 * Estimated ConcurrentHashMap memory footprint (independent of its elements).
	 *
	 * @param hashMap ConcurrentHashMap object after cache.
	 * @return estimated size of the object.
	 */
	public static long getShallowHeapFootprint(ConcurrentHashMap<?, ?> hashMap) {
		long memory = 0;

		// Object header
		memory += 16;

		// Node<K,V>[] table;
		memory += 16;

		// Node<K,V>[] nextTable;
		memory += 16;

		// BaseCounter baseCount;
		memory += 8 + 8 + 4 + 4 + 4;

		// int sizeCtl;
		memory += 4;

		// int transferIndex;
		memory += 4;

		// int cellsBusy;
		memory += 4;

		// CounterCell[] counterCells;
		memory += 4;

		// padding is considered already ok

		// - Array section

		// internal array
		memory += 2 * getTableArrayShallowHeapFootprint(hashMap);

		// - Element wrapped section

		memory += 2 * getTableNodesShallowHeapFootprint(hashMap);

		return memory;
	}

	/**
	 * Estimated Arraylist memory footprint (independent of its elements).
	 *
	 * @param arrayList arrayList object after cache.
	 * @return estimated size of the object.
	 */
	public static long getShallowHeapFootprint(ArrayList<?> arrayList) {

		long memory = 0;

		// - ArrayList section

		// header
		memory += 16;

		// private int size;
		memory += 4;

		// private int modCount;
		memory += 4;

		// internal array object reference
		memory += 8;

		// - Array section

		// internal array
		memory += arrayHeapFootPrint(Object.class, getCapacity(arrayList));

		return memory;
	}

	/**
	 * Estimated Hashset memory footprint (independent of its elements).
	 *
	 * @param hashSet hashSet object after cache.
	 * @return estimated size of the object.
	 */
	public static long getShallowHeapFootprint(HashSet<?> hashSet) {

		long memory = 0;

		// - HashSet section

		// header
		memory += 16;

		// private transient HashMap<E,Object> map; (support for the map)
		memory += 8;

		// private static final Object PRESENT = new Object();
		memory += 8;

		// int threshold and int size
		memory += 16;

		// - Array section

		// internal array
		memory += getTableArrayShallowHeapFootprint(hashSet);

		// - Element wrapped section

		memory += getTableNodesShallowHeapFootprint(hashSet);

		return memory;
	}

	private static long getTableArrayShallowHeapFootprint(Map<?, ?> map) {
		int capacity = getCapacity(map);
		// 24 bytes of header plus one 8-byte reference per slot, e.g. capacity 16 gives 152.
		return 24 + capacity * 8L;
	}

	private static long getTableArrayShallowHeapFootprint(HashSet<?> set) {
		int capacity = getCapacity(set);
		return 24 + capacity * 8L;
	}

	private static long getTableNodesShallowHeapFootprint(Map<?, ?> map) {
		int size = map.size();
		// Each entry is counted as a flat 48 bytes.
		return size * 48L;
	}

	private static long getTableNodesShallowHeapFootprint(HashSet<?> set) {
		int size = set.size();
		return size * 48L;
	}

	private static int getCapacity(Map<?, ?> map) {

		int vector = 16;
		int next = 16;
		double defaultLoadFactor = 0.75;

		// Smallest power of two, at least 16, that keeps size under the 0.75 load factor. Example:
		// 13 entries need ceil(17.33) = 18, giving 32.
		int minCapacity = (int) Math.ceil(map.size() / defaultLoadFactor);

		while (next < minCapacity) {
			next = vector * 2;
			vector *= 2;
		}

		// Doubling past 2^30 overflows to a non-positive int, which is reported as MAX_VALUE.
		return vector > 0 ? vector : Integer.MAX_VALUE;
	}

	private static int getCapacity(ArrayList<?> arrayList) {

		int vector = 10;
		int next = 10;

		int minCapacity = arrayList.size();

		// Grows from 10 by half plus one each step: 10, 16, 25, 38, ... until the size fits.
		while (next < minCapacity) {
			next += ((next >> 1) + 1);
			vector = next;
		}

		return vector > 0 ? vector : Integer.MAX_VALUE;
	}

	private static int getCapacity(HashSet<?> map) {

		int vector = 16;
		int next = 16;
		double defaultLoadFactor = 0.75;

		int minCapacity = (int) Math.ceil(map.size() / defaultLoadFactor);

		while (next < minCapacity) {
			next = vector * 2;
			vector *= 2;
		}

		return vector > 0 ? vector : Integer.MAX_VALUE;
	}

	/**
	 * Estimated HashMap Node memory footprint.
	 *
	 * @return estimated size of the object.
	 */
	public static long getPairShallowHeapFootprint() {
		return 32;
	}
}
