/*
 * Runs every dictionarized filter operation on two visitors at once and pairs the results, with
 * the left value from the first visitor and the right value from the second. Composite operations
 * split each incoming pair by side, give each side only to its own visitor, and build a new pair,
 * so the two halves never mix. The constant pairs are built once in the constructor, which calls
 * alwaysTrue and alwaysFalse on both visitors right away.
 */
package com.ixdaro.activepivot.core.impl.private_.context.subcube.visitor.impl;

import com.ixdaro.activepivot.core.intf.internal.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.ixdaro.tech.core.api.util.IPair;
import com.ixdaro.tech.core.api.util.Pair;

import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of {@link IDictionarizedFilterVisitor} which accepts two {@code Dictionarized}
 * versions in its constructor, and runs all methods on both.
 *
 */
public class MergingFilterVisitor<FirstT, SecondT> implements IDictionarizedFilterVisitor<IPair<FirstT, SecondT>> {

	/**
	 * Both constants are created once in the constructor, so every call to alwaysTrue or
	 * alwaysFalse returns the same pair instance, and callers can compare these constants by
	 * reference.
	 */
	protected final IPair<FirstT, SecondT> alwaysTrue;
	protected final IPair<FirstT, SecondT> alwaysFalse;
	protected final IDictionarizedFilterVisitor<FirstT> firstVisitor;
	protected final IDictionarizedFilterVisitor<SecondT> secondVisitor;

	public MergingFilterVisitor(
		IDictionarizedFilterVisitor<FirstT> firstVisitor,
		IDictionarizedFilterVisitor<SecondT> secondVisitor
	) {
		this.firstVisitor = firstVisitor;
		this.secondVisitor = secondVisitor;
		this.alwaysTrue = new Pair<>(
			firstVisitor.alwaysTrue(),
			secondVisitor.alwaysTrue()
		);
		this.alwaysFalse = new Pair<>(
			firstVisitor.alwaysFalse(),
			secondVisitor.alwaysFalse()
		);
	}

	@Override
	public IPair<FirstT, SecondT> alwaysFalse() {
		return this.alwaysFalse;
	}

	@Override
	public IPair<FirstT, SecondT> alwaysTrue() {
		return this.alwaysTrue;
	}

	@Override
	public IPair<FirstT, SecondT> equals(int mappingCoord, int value) {
		// Both visitors receive the same dictionary position: a value of 3 yields the pair
		// (first.equals(c, 3), second.equals(c, 3)).
		return new Pair<>(
			this.firstVisitor.equals(mappingCoord, value),
			this.secondVisitor.equals(mappingCoord, value)
		);
	}

	@Override
	public IPair<FirstT, SecondT> in(int mappingCoord, TIntArrayList values) {
		return new Pair<>(
			this.firstVisitor.in(mappingCoord, values),
			this.secondVisitor.in(mappingCoord, values)
		);
	}

	@Override
	public IPair<FirstT, SecondT> and(IPair<FirstT, SecondT> v1, IPair<FirstT, SecondT> v2) {
		return new Pair<>(
			this.firstVisitor.and(v1.getLeft(), v2.getLeft()),
			this.secondVisitor.and(v1.getRight(), v2.getRight())
		);
	}

	@Override
	public IPair<FirstT, SecondT> and(List<IPair<FirstT, SecondT>> values) {
		// Unzips the list into two lists of the same size and order, so the i-th left element and
		// the i-th right element come from the same input pair. An empty input gives each visitor
		// an empty list.
		final List<FirstT> la = new ArrayList<>(values.size());
		final List<SecondT> lb = new ArrayList<>(values.size());
		for (final IPair<FirstT, SecondT> value : values) {
			la.add(value.getLeft());
			lb.add(value.getRight());
		}
		return new Pair<>(
			this.firstVisitor.and(la),
			this.secondVisitor.and(lb)
		);
	}

	@Override
	public IPair<FirstT, SecondT> or(IPair<FirstT, SecondT> v1, IPair<FirstT, SecondT> v2) {
		return new Pair<>(
			this.firstVisitor.or(v1.getLeft(), v2.getLeft()),
			this.secondVisitor.or(v1.getRight(), v2.getRight())
		);
	}

	@Override
	public IPair<FirstT, SecondT> or(List<IPair<FirstT, SecondT>> values) {
		final List<FirstT> la = new ArrayList<>(values.size());
		final List<SecondT> lb = new ArrayList<>(values.size());
		for (final IPair<FirstT, SecondT> value : values) {
			la.add(value.getLeft());
			lb.add(value.getRight());
		}
		return new Pair<>(
			this.firstVisitor.or(la),
			this.secondVisitor.or(lb)
		);
	}

	@Override
	public IPair<FirstT, SecondT> not(IPair<FirstT, SecondT> v1) {
		return new Pair<>(this.firstVisitor.not(v1.getLeft()), this.secondVisitor.not(v1.getRight()));
	}

	@Override
	public IPair<FirstT, SecondT> match(
		int mappingCoord,
		IDictionarizedFilterVisitor.MatchingIntPredicate predicate,
		int dictionarySize
	) {
		// Both visitors receive the same predicate instance and the same dictionary size.
		return new Pair<>(
			this.firstVisitor.match(mappingCoord, predicate, dictionarySize),
			this.secondVisitor.match(mappingCoord, predicate, dictionarySize)
		);
	}
}
