package com.ixdaro.tech.mvcc.internal.impl;

import com.ixdaro.tech.mvcc.api.IBranchInfo;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import lombok.Data;

/**
 * Details about a {@linkplain IBranchInfo branch}.
 *
 */
@Data
public class BranchInfo implements IBranchInfo {

	/** The name of the branch. */
	protected final String name;

	/** The fork point. Can be {@code -1} if unknown. */
	protected final long forkPoint;

	/** The fork branch. */
	protected final String parentBranch;

	/** The id of the branch start epoch. */
	protected final long start;

	/** The id of the branch end epoch. */
	protected final long end;

	/** The id of the branch head epoch. */
	protected final long head;

	/**
	 * @param name The name of the branch
	 * @param start The id of the branch start epoch.
	 */
	public BranchInfo(final String name, final long start) {
		// A branch with no known parent: fork point -1, no parent, and start, end and head all at
		// the same epoch.
		this(name, -1, null, start, start, start);
	}

	/**
	 * @param name The name of the branch
	 * @param forkPoint The fork point. Can be {@code -1} if unknown.
	 * @param parentBranch The fork branch.
	 * @param start The id of the branch start epoch.
	 * @param end The id of the branch end epoch.
	 * @param head The id of the branch head epoch.
	 */
	public BranchInfo(
			final String name,
			final long forkPoint,
			final String parentBranch,
			final long start,
			final long end,
			final long head) {
		super();
		// Rule: head may not pass end. Start is not checked against either of them.
		if (head > end) {
			throw new IllegalArgumentException(String.format("head=%d , end=%d", head, end));
		}
		this.name = name;
		this.forkPoint = forkPoint;
		this.parentBranch = parentBranch;
		this.start = start;
		this.end = end;
		this.head = head;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append("BranchInfo [name='").append(this.name).append('\'');
		// Parent and fork point are printed only when a parent is known.
		if (null != this.parentBranch) {
			sb.append(", parent='")
					.append(this.parentBranch)
					.append("' (")
					.append(this.forkPoint)
					.append(')');
		}
		sb.append(", start=").append(this.start);
		// Head is printed only when it differs from end, which keeps the usual case short.
		if (this.head != this.end) {
			sb.append(", head=").append(this.head);
		}
		sb.append(", end=").append(this.end);
		sb.append("]");

		return sb.toString();
	}

	/**
	 * Extracts the names of the passed {@link BranchInfo branches}.
	 *
	 * @param infos Branches to extract names of
	 * @return set of names of all passed branches
	 */
	public static Set<String> extractBranchNames(
			final Collection<? extends IBranchInfo> infos) {
		// Branches sharing a name collapse into one entry, so the set can be smaller than the
		// input.
		final Set<String> r = new HashSet<>(infos.size());
		for (final IBranchInfo branch : infos) {
			r.add(branch.getName());
		}
		return r;
	}

	/**
	 * Creates a map indexed by branch names.
	 *
	 * @param infos Branches to index
	 * @param <B> Type of branch to index
	 * @return map associating the branch name to the branch info
	 */
	public static <B extends IBranchInfo> Map<String, B> asMap(final Collection<? extends B> infos) {
		// On duplicate names the last info in iteration order wins.
		final Map<String, B> r = new HashMap<>(infos.size());
		for (final B info : infos) {
			r.put(info.getName(), info);
		}
		return r;
	}
}
