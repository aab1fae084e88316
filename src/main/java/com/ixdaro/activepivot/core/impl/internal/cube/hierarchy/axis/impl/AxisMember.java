package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.OlapElement;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Implementation of a member in an {@link AAxisHierarchy}.
 */
public class AxisMember extends OlapElement implements IAxisMember {

	/** Serial version UID. */
	private static final long serialVersionUID = -7193428436141424879L;

	/**
	 * Discriminator (e.g. the value stored by the member in the underlying data store).
	 */
	protected final Object discriminator;

	/** Cached hash code. */
	protected final int hashcode;

	/** The parent member (null for the members of the first level). */
	protected final IAxisMember parent;

	/** Metadata about the member's level in the hierarchy. */
	protected final ILevelInfo levelInfo;

	/**
	 * Constructor.
	 *
	 * @param discriminator Member discriminator
	 * @param memberName Member name
	 * @param levelInfo Level of this member
	 * @param parent Member's parent (can be <code>null</code>)
	 */
	public AxisMember(
			final Object discriminator,
			final String memberName,
			final ILevelInfo levelInfo,
			final IAxisMember parent) {
		super(memberName);
		this.discriminator = discriminator;
		// The parent is cast through equals and getObjectPath on the AxisMember chain. The
		// assertion only runs with assertions enabled.
		assert parent == null || parent instanceof AxisMember : parent;
		this.parent = parent;
		this.levelInfo = levelInfo;

		// check
		if (null == memberName) {
			throw new IllegalArgumentException("The name of a member cannot be null" +
					"(level " + levelInfo.getName() + ", hierarchy " + levelInfo.getHierarchyInfo()
					.getName() + ")");
		}
		if (memberName.isEmpty()) {
			throw new IllegalArgumentException("The name of a member cannot be empty" +
					"(level " + levelInfo.getName() + ", hierarchy " + levelInfo.getHierarchyInfo()
					.getName() + ")");
		}
		if (null == discriminator) {
			throw new IllegalArgumentException("Discriminator cannot be null." +
					"(level " + levelInfo.getName() + ", hierarchy " + levelInfo.getHierarchyInfo()
					.getName() + ")");
		}
		// A data member cannot start a path, and once a path reaches a data member every deeper
		// member must also be a data member.
		if (null == parent) {
			if ("_DATAMEMBER_".equals(discriminator)) {
				throw new IllegalArgumentException(
						"A data member cannot be on the first level of a hierarchy" +
								"(level " + levelInfo.getName() + ", hierarchy " + levelInfo.getHierarchyInfo()
								.getName() + ")");
			}
		} else if ("_DATAMEMBER_".equals(parent.getDiscriminator()) &&
				!"_DATAMEMBER_".equals(discriminator)) {
			// getObjectPath is safe to call here because parent, discriminator and levelInfo are
			// all assigned above. hashcode is not assigned yet.
			throw new IllegalArgumentException(
					"The child of a data member can only be a data member: " + Arrays.toString(this.getObjectPath()) +
							" (level " + levelInfo.getName() + ", hierarchy " +
							levelInfo.getHierarchyInfo().getName() + ")");
		}
		// The hash code is computed last, after the null checks, because it depends on the
		// discriminator and on the parent's cached hash. Members are therefore effectively
		// immutable.
		this.hashcode = computeHashCode();
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return this.levelInfo.getHierarchyInfo();
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return levelInfo;
	}

	@Override
	public Object getDiscriminator() {
		return discriminator;
	}

	@Override
	public IAxisMember getParent() {
		return parent;
	}

	@Override
	public Object[] getObjectPath() {
		// The path length is the level ordinal plus one. For example, a member at depth 2 gives
		// three discriminators ordered root-first, filled in from the end.
		final Object[] path = new Object[this.getDepth() + 1];
		IAxisMember m = this;
		for (int i = path.length - 1; i >= 0; i--) {
			path[i] = m.getDiscriminator();
			m = m.getParent();
		}
		return path;
	}

	@Override
	public int getDepth() {
		return this.levelInfo.getOrdinal();
	}

	@Override
	public int hashCode() {
		return this.hashcode;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final AxisMember other = (AxisMember) obj;
		if (this.discriminator == null) {
			if (other.discriminator != null) {
				return false;
			}
		} else if (!this.discriminator.equals(other.discriminator)) {
			return false;
		}
		// The cached hashes are compared before recursing into the parents. This rejects most
		// unequal paths cheaply.
		if (this.hashcode != other.hashcode) {
			return false;
		}
		if (this.parent == null) {
			return other.parent == null;
		}
		return this.parent.equals(other.parent);
	}

	/**
	 * Computes the value of hashCode for this member.
	 *
	 * @return The hash code.
	 */
	protected int computeHashCode() {
		int result = this.discriminator == null ? 0 : this.discriminator.hashCode();
		if (this.parent != null) {
			final int prime = 31;
			// For a member at depth 1 with parent p, the result is
			// 31*hash(discriminator)+p.hashCode(). Parent hashes are already cached.
			result = prime * result + this.parent.hashCode();
		}
		return result;
	}

	@Override
	public IAxisMember clone() {
		// Returning this works because all fields are final.
		return this;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder(96);
		builder.append(this.getClass().getSimpleName()).append(" [discriminator=").append(this.discriminator)
				.append(", depth=").append(this.getDepth()).append(", path=").append(Arrays.toString(this.getObjectPath()))
				.append(']');
		return builder.toString();
	}

	/**
	 * Returns the path of a member.
	 *
	 * @param m The member
	 * @return List of members starting with the {@link #getHighestAncestor(IAxisMember) highest
	 * ancestor} and ending with this member
	 */
	public static List<IAxisMember> getPath(final IAxisMember m) {
		if (m.getParent() == null) {
			final List<IAxisMember> path = new ArrayList<>();
			path.add(m);
			return path;
		}

		final List<IAxisMember> path = getPath(m.getParent());
		path.add(m);
		return path;
	}

	/**
	 * Finds the highest ancestor of the provided member.
	 *
	 * @param m Member
	 * @return The direct child of the root of the hierarchy) that is an ancestor of <code>m</code>
	 * (e.g. <code>m</code> itself if it belongs to the first level)
	 */
	public static IAxisMember getHighestAncestor(final IAxisMember m) {
		IAxisMember result = m;
		IAxisMember p = m.getParent();
		while (null != p) {
			result = p;
			p = p.getParent();
		}

		return result;
	}

	/**
	 * Returns the ancestor of <code>m</code> that belongs to the <code>targetDepth</code>-th
	 * level of the hierarchy of <code>m</code>. If this depth is greater than that of <code>
	 * m</code>, an exception is thrown.
	 * <p>
	 * Note that if <code>getDepth() == targetDepth </code> this method directly returns this
	 * member itself.
	 *
	 * @param m           Member
	 * @param targetDepth Depth (from <code>0</code> for the members of the first level to
	 *                    {@link IAxisMember#getDepth()} for <code>m</code>)
	 * @return See method description
	 */
	public static IAxisMember getAncestorAtDepth(final IAxisMember m, final int targetDepth) {
		if ((targetDepth > m.getDepth()) || (targetDepth < 0)) {
			throw new IllegalArgumentException(Integer.toString(targetDepth));
		}
		IAxisMember result = m;
		// This relies on getDepth dropping by exactly one per parent. The bounds check above keeps
		// the walk from running past the first level.
		while (result.getDepth() != targetDepth) {
			result = result.getParent();
		}
		return result;
	}

}
