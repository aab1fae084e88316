package com.ixdaro.tech.mvcc.api;

import java.util.Collections;
import java.util.List;

import gnu.trove.list.array.TLongArrayList;

/**
 * An epoch identifies a committed version of a multi-version structure: its id grows with each
 * commit, and it belongs to a branch.
 */
public interface IEpoch extends Comparable<IEpoch> {

	/** Name of the main branch, on which an epoch is when no branch is given. */
	String MASTER_BRANCH_NAME = "master";

	/** The branches that are always granted. */
	List<String> DEFAULT_BRANCHES = Collections.singletonList(MASTER_BRANCH_NAME);

	/** @return the id of the epoch. */
	long getId();

	/** @return the branch of the epoch. */
	String getBranch();

	/** @return true if the epoch is shadow, i.e. not visible to queries. */
	boolean isShadow();

	/** @return the time stamp of the epoch, in milliseconds. */
	long getTimestamp();

	/** @return the name of the epoch, or null. */
	String getName();

	/**
	 * Sets the name of the epoch.
	 *
	 * @param name the new name.
	 */
	void setName(String name);

	/** @return a deep copy of this epoch. */
	IEpoch deepCopy();

	/** @return a description of the epoch with all its attributes. */
	default String toHumanString() {
		return "Epoch [id=" + getId() + ", branch=" + getBranch() + ", shadow=" + isShadow()
				+ ", timestamp=" + getTimestamp() + (getName() == null ? "" : ", name=" + getName()) + "]";
	}

	/**
	 * Parses epoch ids given as single ids and inclusive ranges separated by commas, for example
	 * {@code 0,1,2,3}, {@code 0-12} or {@code 0-3,12-15}.
	 *
	 * @param ranges the text to parse.
	 * @return the epoch ids.
	 */
	static long[] parseVersionsRanges(final String ranges) {
		final TLongArrayList ids = new TLongArrayList();
		for (final String part : ranges.split(",")) {
			final String range = part.trim();
			// Blank parts are skipped, so "1,,2", a trailing comma or an empty text are accepted;
			// an empty text gives an empty array.
			if (range.isEmpty()) {
				continue;
			}
			// The search starts at index 1 so that a leading minus sign is read as the sign of a
			// single id: "-3" gives -3, and "-3-2" is the range from -3 to 2.
			final int dash = range.indexOf('-', 1);
			if (dash < 0) {
				ids.add(Long.parseLong(range));
			} else {
				final long from = Long.parseLong(range.substring(0, dash).trim());
				final long to = Long.parseLong(range.substring(dash + 1).trim());
				// A reversed range is rejected rather than read as empty.
				if (from > to) {
					throw new IllegalArgumentException("Invalid range of epochs: " + range);
				}
				// Ids are added in the order given and duplicates are kept: "1-2,2" gives 1, 2, 2.
				for (long id = from; id <= to; ++id) {
					ids.add(id);
				}
			}
		}
		return ids.toArray();
	}
}
