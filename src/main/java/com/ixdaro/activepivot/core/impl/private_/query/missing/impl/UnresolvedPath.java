package com.ixdaro.activepivot.core.impl.private_.query.missing.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMember;
import com.ixdaro.activepivot.core.intf.internal.query.missing.IUnresolvedPath;
import com.ixdaro.activepivot.core.intf.internal.transaction.IActivePivotTransactionInfo;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Default implementation for the {@link IUnresolvedPath} interface. The path will be resolved as soon as the members
 * matching this path will be found in its hierarchy.
 */
public class UnresolvedPath implements IUnresolvedPath {

	/** Hierarchy ordinal. Cannot be 0. /!\ */
	private final int hierarchyOrdinal;
	/** Unresolved path. */
	private final String[] path;
	/** The solving members. {@code null} by default. */
	private List<? extends IAxisMember> solvingMembers = null;


	/**
	 * Constructor.
	 *
	 * @param hierarchyOrdinal Ordinal of the hierarchy whose missing members the query wants to find (cannot be 0...)
	 * @param path Path to the members (in this hierarchy)
	 */
	public UnresolvedPath(final int hierarchyOrdinal, final String[] path) {
		// Ordinal 0 is rejected, with the path shown in the assertion message.
		assert 0 != hierarchyOrdinal : Arrays.toString(path);
		this.hierarchyOrdinal = hierarchyOrdinal;
		this.path = path;
	}

	@Override
	public boolean resolve(final IActivePivotTransactionInfo transactionInfo) {
		// Once solving members are found they are kept; later transactions do not search again.
		if (!isResolved()) {
			for (final Map.Entry<IHierarchy, List<? extends IMember>> entry: transactionInfo.getNewMembers().entrySet()) {
				@SuppressWarnings("unchecked") // No better typing available
				final List<? extends IAxisMember> members = (List<? extends IAxisMember>) entry.getValue();
				// Only the first hierarchy with a matching ordinal is searched.
				if (entry.getKey().getHierarchyInfo().getOrdinal() == this.hierarchyOrdinal) {
					// There is a chance this hierarchy contains the new members.
					this.solvingMembers = retrieveMembers(members, this.path);
					break;
				}
			}
		}
		return isResolved();
	}

	/**
	 * Retrieves the members from the list corresponding to the provided path.
	 *
	 * @param members List of members to search
	 * @param path Hierarchical path
	 *
	 * @return Matching members or {@code null}
	 */
	private static List<IAxisMember> retrieveMembers(final List<? extends IAxisMember> members, final String[] path) {
		final List<IAxisMember> r = new LinkedList<>();
		mLoop: for (IAxisMember member: members) {
			// Path element i is matched against the ancestor at depth i, so the member at depth
			// path.length - 1 is compared with the last element.
			int depth = path.length - 1;
			// Deeper new members are walked up to that depth, so a new child under a matching path
			// also resolves it.
			while (member.getDepth() > depth) {
				// Fly up to the level matching the path length.
				member = member.getParent();
			}
			final IAxisMember m = member;
			while (depth >= 0) {
				if (!member.getName().equals(path[depth])) {
					// No match.
					continue mLoop;
				}
				member = member.getParent();
				depth--;
			}
			// The kept member is the ancestor at the path depth, not the new member itself, so
			// several new children may add the same member more than once.
			r.add(m);
		}
		// Null rather than an empty list, so isResolved stays false when nothing matches.
		return r.isEmpty() ? null : r;
	}


	@Override
	public List<? extends IAxisMember> getSolvingMembers() {
		return this.solvingMembers;
	}

	/**
	 * This path is resolved if there are solving members.
	 *
	 * @return {@code true} if this missing location can be resolved
	 */
	protected final boolean isResolved() {
		return this.solvingMembers != null && !this.solvingMembers.isEmpty();
	}

	@Override
	public int hashCode() {
		// Hash and equality use only the ordinal and path, never the solving members, so the
		// solver's map keys stay stable as the path resolves.
		final int prime = 31;
		int result = 1;
		result = prime * result + this.hierarchyOrdinal;
		result = prime * result + Arrays.hashCode(this.path);
		return result;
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
		final UnresolvedPath other = (UnresolvedPath) obj;
		if (this.hierarchyOrdinal != other.hierarchyOrdinal) {
			return false;
		}
		if (!Arrays.equals(this.path, other.path)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		// Prints the path with backslash separators; for example {"A","B"} gives A\B.
		for (int i = 0; i < this.path.length; i++) {
			sb.append(this.path[i]).append("\\");
		}
		if (this.path.length != 0) {
			// Remove last separator.
			sb.deleteCharAt(sb.length() - 1);
		}
		return sb.toString();
	}

}
