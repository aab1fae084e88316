package com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.IHierarchicalMapping;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IFilterVisitor;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.internal.function.Option;
import com.ixdaro.tech.dictionaries.api.IDictionary;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

/**
 * Implementation of {@link IFilterVisitor} which does the link between a level value and its
 * dictionarized counterpart.<br>
 * It will, provide a value, translate this from level to dictionary world, then run
 * {@link #underlying} on this dictionarized value. Comparisons, {@link #like(int, Pattern)} and
 * {@link #isInStr(int, Collection)} are instead run as predicates over the whole dictionary.
 *
 */
public class DictionarizingFilterVisitor<T> implements IFilterVisitor<T> {

	/**
	 * Sentinel returned by dictionarize when the condition holds for every member; negative so it
	 * can never clash with a real dictionary position.
	 */
	protected static final int ANY = -1;
	/**
	 * Sentinel returned by dictionarize when no member can match; distinct from the dictionary's
	 * own -1 miss code, which is translated into this value.
	 */
	protected static final int NONE = -2;

	/** The actual, dictionarized visitor to run the requests against */
	protected final IDictionarizedFilterVisitor<T> underlying;
	/** The mapping to convert from level to dictionary world */
	protected final IHierarchicalMapping mapping;

	/**
	 * Creates the visitor
	 *
	 * @param underlying the actual visitor we will use to run all methods
	 * @param mapping the mapping used to dictionarize the provided values
	 */
	public DictionarizingFilterVisitor(
		IDictionarizedFilterVisitor<T> underlying,
		IHierarchicalMapping mapping
	) {
		this.underlying = underlying;
		this.mapping = mapping;
	}

	@Override
	public T alwaysFalse() {
		return this.underlying.alwaysFalse();
	}

	@Override
	public T alwaysTrue() {
		return this.underlying.alwaysTrue();
	}

	@Override
	public T equals(int mappingCoord, Object value) {
		// A null value dictionarizes to ANY, so equals(coord, null) accepts everything rather than
		// matching a null member.
		final int dictionarizedValue = dictionarize(mappingCoord, value);
		if (dictionarizedValue == ANY) {
			return alwaysTrue();
		}
		if (dictionarizedValue == NONE) {
			return alwaysFalse();
		}
		return this.underlying.equals(mappingCoord, dictionarizedValue);
	}

	@Override
	public T in(int mappingCoord, Iterator<?> values) {
		final TIntArrayList dictionarizedValues = new TIntArrayList();
		while (values.hasNext()) {
			// One ANY value makes the whole disjunction true, so the loop stops early; NONE values
			// are dropped because they cannot add a match.
			final int next = dictionarize(mappingCoord, values.next());
			if (next == ANY) {
				return alwaysTrue();
			} else if (next == NONE) {
				continue;
			} else {
				dictionarizedValues.add(next);
			}
		}

		// Reached when the iterator was empty or every value was unknown to the dictionary.
		if (dictionarizedValues.isEmpty()) {
			// We had no value to match
			return alwaysFalse();
		}

		return this.underlying.in(mappingCoord, dictionarizedValues);
	}

	@Override
	public T and(T v1, T v2) {
		return this.underlying.and(v1, v2);
	}

	@Override
	public T and(List<T> values) {
		return this.underlying.and(values);
	}

	@Override
	public T or(T v1, T v2) {
		return this.underlying.or(v1, v2);
	}

	@Override
	public T or(List<T> values) {
		return this.underlying.or(values);
	}

	@Override
	public T not(T v1) {
		return this.underlying.not(v1);
	}

	private T comparable(
		int mappingCoord,
		Object value,
		IDictionarizedFilterVisitor.Operation operation,
		IntPredicate matchingPredicate
	) {
		// Comparisons are evaluated per dictionary position instead of by translating the value,
		// because an ordering bound need not be a member of the dictionary.
		if (this.mapping
			.getLevelInfo(mappingCoord)
			.getClassificationType() != ILevelInfo.ClassificationType.STANDARD) {
			// In case this is not a standard level, we might accept all values, rather
			// than getting them dictionarized
			return alwaysTrue();
		}
		final IDictionary<Object> dictionary =
			this.mapping.getDictionaries()[mappingCoord];
		// Unchecked cast: a value that is not Comparable fails here with ClassCastException before
		// any predicate is built.
		final Comparable<Object> comparable = (Comparable<Object>) value;
		final IComparator<Object> comparator =
			this.mapping.getLevelInfo(mappingCoord).getComparator();
		return this.underlying.match(
			mappingCoord,
			new IDictionarizedFilterVisitor.MatchingIntPredicate(mappingCoord, value, operation, position -> {
				final Object o = dictionary.read(position);
				// The bound is the left operand, so a positive result means the member is below
				// the bound; less therefore tests result > 0 and greater tests result < 0.
				final int compareResult = comparator.compare(comparable, o);
				return matchingPredicate.test(compareResult);
			}),
			dictionary.getSize()
		);
	}

	@Override
	public T less(int mappingCoord, Object value) {
		// Example: bound 10, member 7 gives compare(10, 7) > 0, so 7 is kept by less.
		return comparable(mappingCoord, value, IDictionarizedFilterVisitor.Operation.LESS, i -> i > 0);
	}

	@Override
	public T lessOrEqual(int mappingCoord, Object value) {
		return comparable(mappingCoord, value, IDictionarizedFilterVisitor.Operation.LESS_OR_EQUAL, i -> i >= 0);
	}

	@Override
	public T greater(int mappingCoord, Object value) {
		return comparable(mappingCoord, value, IDictionarizedFilterVisitor.Operation.GREATER, i -> i < 0);
	}

	@Override
	public T greaterOrEqual(int mappingCoord, Object value) {
		return comparable(mappingCoord, value, IDictionarizedFilterVisitor.Operation.GREATER_OR_EQUAL, i -> i <= 0);
	}

	@Override
	public T like(int mappingCoord, Pattern pattern) {
		if (this.mapping
			.getLevelInfo(mappingCoord)
			.getClassificationType() != ILevelInfo.ClassificationType.STANDARD) {
			// In case this is not a standard level, we might accept all values, rather
			// than getting them dictionarized
			return alwaysTrue();
		}

		final IDictionary<Object> dictionary =
			this.mapping.getDictionaries()[mappingCoord];

		return this.underlying.match(
			mappingCoord,
			new IDictionarizedFilterVisitor.MatchingIntPredicate(mappingCoord, pattern,
				IDictionarizedFilterVisitor.Operation.LIKE, position -> {
				final Object o = dictionary.read(position);
				// Null members never match, and find() accepts a match anywhere in the text, not
				// only the whole string.
				return o != null && pattern.matcher(o.toString()).find();
			}),
			dictionary.getSize()
		);
	}

	@Override
	public Option<T> isInStr(int mappingCoord, Collection<String> values) {
		if (this.mapping
			.getLevelInfo(mappingCoord)
			.getClassificationType() != ILevelInfo.ClassificationType.STANDARD) {
			// In case this is not a standard level, we might accept all values, rather
			// than getting them dictionarized
			return Option.ok(alwaysTrue());
		}

		final IDictionary<Object> dictionary =
			this.mapping.getDictionaries()[mappingCoord];

		return Option.ok(
			this.underlying.match(
				mappingCoord,
				new IDictionarizedFilterVisitor.MatchingIntPredicate(mappingCoord, values,
					IDictionarizedFilterVisitor.Operation.IS_IN_STR, position -> {
					final Object o = dictionary.read(position);
					// Members are compared through toString(), so non-string levels match on their
					// text form; null members never match.
					return o != null && values.contains(o.toString());
				}),
				dictionary.getSize()
			)
		);
	}

	/**
	 * Dictionarizes the provided {@link Object}
	 *
	 * @param mappingCoord the coordinate of the level the object should be from
	 * @param value the value to convert
	 * @return the converted value. Can either be an actual {@code int} value, but also
	 * {@link #ANY} (which means the condition for this level for this value will always be
	 * {@code true}), or {@link #NONE} (which means the condition for 'this level for this value
	 * can only be {@code false}
	 */
	protected int dictionarize(int mappingCoord, Object value) {
		// A null value places no restriction, so it is treated as ANY.
		if (value == null) {
			return ANY;
		}
		int dictionarizedValue = ANY;
		final IDictionary<Object> dictionary =
			this.mapping.getDictionaries()[mappingCoord];

		try {
			// A value of the wrong type for the dictionary surfaces as ClassCastException,
			// rewrapped below with the level and its data type.
			dictionarizedValue = dictionary.getPosition(value);
		} catch (ClassCastException e) {
			throw new IxdaRoRuntimeException(
				"Trying to grant " +
					value +
					" on level " +
					this.mapping.getLevelInfo(mappingCoord) +
					" of type " +
					this.mapping.getLevelInfo(mappingCoord).getDataType() +
					". Dictionary is " +
					dictionary,
				e
			);
		}

		// -1 is the dictionary's not-found result; mapping it to NONE keeps it apart from the ANY
		// sentinel, which shares no value with it.
		if (dictionarizedValue == -1) {
			// Since this field must be subtracted from the ubercube
			// then it cannot be accessed though any query and can be ignored.
			dictionarizedValue = NONE;
		}

		return dictionarizedValue;
	}
}
