package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.util.impl.ACartesianProductMultiIterator;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

/**
 * An iterator over the
 * {@link IAxisMember hierarchy members} produced by iterating over
 * the
 * {@link IAxisMember members}
 * corresponding to each object in a provided array.
 *
 */
abstract class AAxisHierarchyIterator<T, U> extends ACartesianProductMultiIterator<T, U> {

	/**
	 * Builds a new iterator with the given depth.
	 *
	 * @param depth the number of members per member iteration tuple.
	 */
	protected AAxisHierarchyIterator(int depth) {
		super(depth);
	}

	@Override
	public T next() {
		// The last slot holds the deepest member of the current tuple; it is read before
		// moveToNext replaces it.
		final U nextElem = this.currentValues[this.currentValues.length - 1];
		this.hasNext = moveToNext();
		return getMember(nextElem);
	}

	@Override
	protected Iterator<? extends U> createIterator(final int idx) {
		// Iterator idx is created from the member currently chosen at idx - 1, so deeper iterators
		// are rebuilt whenever a shallower one moves; idx 0 starts from the root.
		assert idx >= 0 && idx < this.numIterators;
		if (idx == 0) {
			return createIterator(getRootMember(), 0);
		} else {
			return createIterator(this.currentValues[idx - 1], idx);
		}
	}

	/**
	 * Returns a new iterator corresponding to the children matching the criterion corresponding to the given idx.
	 *
	 * @param parent the parent member
	 * @param ordinal the filtering component index (0 for first hierarchical member)
	 * @return the new iterator
	 */
	protected abstract Iterator<? extends U> createIterator(U parent, int ordinal);

	/**
	 * Returns the {@link IAxisMember} corresponding to the specified object.
	 *
	 * @param element the object corresponding to a member
	 * @return the member
	 */
	protected abstract T getMember(U element);

	/**
	 * Returns the root member of the hierarchy associated to the iterator.
	 *
	 * @return the root member
	 */
	protected abstract U getRootMember();

	/**
	 * Returns the children of the given member. Those might then be wrapped.
	 *
	 * @param parent the parent member
	 * @return the children
	 */
	protected abstract Iterator<? extends U> getChildren(U parent);

	/**
	 * Allows to update the given iterator on members.
	 *
	 * <p>By default, the iterator is not filtered. However, it might be the case if {@link #createIterator(Object, int)} or
	 * if {@link #getChildren} is overriden.
	 *
	 * <p>Keep in mind that every modification might increase the complexity of the overall iteration.
	 *
	 * @param it the iterator on members
	 * @return the wrapped result
	 */
	protected Iterator<? extends U> wrapIterator(final Iterator<? extends U> it) {
		return it;
	}

	/**
	 * Implementation for members with the path represented as objects
	 */
	abstract static class AMembersFromObjectPathIterator<T, U> extends AAxisHierarchyIterator<T, U> {

		/**
		 * The array of criterion to apply to get each member specification.
		 */
		protected final Object[] objectPath;

		/**
		 * Builds a new iterator with the given depth.
		 *
		 * @param objectPath the array of criterion to apply to get each member specification
		 */
		protected AMembersFromObjectPathIterator(final Object[] objectPath) {
			super(objectPath.length);
			this.objectPath = objectPath;
		}

		/**
		 * Returns a member of a parent, using a discriminator object.
		 * 
		 * @param parent the parent member 
		 * @param discriminator the discriminator object 
		 * @return the child member
		 */
		protected abstract U getChild(U parent, Object discriminator);

		@Override
		protected Iterator<? extends U> createIterator(final U parent, final int ordinal) {
			// Each path entry filters one depth: null takes every child, a Collection takes each
			// listed child that exists, any other value takes that one child. Example: path {null,
			// "a"} gives the child named "a" of every first-level member.
			final Object discriminator = this.objectPath[ordinal];
			if (discriminator == null) {
				return wrapIterator(getChildren(parent));
			} else if (discriminator instanceof Collection<?> targetDiscriminators) {
				// Discriminators with no matching child are dropped, so an empty or wholly
				// unmatched collection yields no members at this depth.
				return wrapIterator(targetDiscriminators.stream().map(disc -> getChild(parent, disc)).
						filter(Objects::nonNull).iterator());
			} else {
				final U child = getChild(parent, discriminator);
				// A missing child returns an empty iterator unwrapped, so wrapIterator never sees
				// it.
				return child != null ? wrapIterator(Collections.singleton(child).iterator()) : Collections.emptyIterator();
			}
		}
	}

	/**
	 * Implementation for members with the path represented as a string
	 */
	abstract static class AMembersFromStringPathIterator<T extends IAxisMember, U> extends AAxisHierarchyIterator<T, U> {

		/**
		 * The array of criterion to apply to get each member specification.
		 */
		protected final String[] stringPath;

		/**
		 * Builds a new iterator with the given depth.
		 *
		 * @param stringPath the array of criterion to apply to get each member specification
		 */
		protected AMembersFromStringPathIterator(final String[] stringPath) {
			super(stringPath.length);
			this.stringPath = stringPath;
		}

		/**
		 * Returns a member of a parent, using its "retrieval" name.
		 * 
		 * @param parent the parent member 
		 * @param name the "retrieval" name of a child
		 * @return the child member
		 */
		protected abstract U getChild(U parent, String name);

		@Override
		protected Iterator<? extends U> createIterator(final U parent, final int ordinal) {
			// Unlike the object path, a string entry is either null, meaning all children, or a
			// single child name; collections are not supported.
			final String name = this.stringPath[ordinal];
			if (name == null) {
				return wrapIterator(getChildren(parent));
			} else {
				final U child = getChild(parent, name);
				// A missing child returns an empty iterator unwrapped, ending that branch at this
				// depth.
				return child != null ? wrapIterator(Collections.singleton(child).iterator()) : Collections.emptyIterator();
			}
		}
	}

}
