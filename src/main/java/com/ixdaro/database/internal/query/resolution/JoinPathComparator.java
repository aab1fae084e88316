package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.database.api.schema.JoinPath;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

/**
 * Comparator of {@link JoinPath} objects based on their join names.
 *
 * <p>Comparisons are made in this order:
 *
 * <ol>
 *   <li>{@link List#size() Size} of the path
 *   <li>{@link String#compareTo(String) Alphabetical order} of the join names
 * </ol>
 */
public class JoinPathComparator implements Comparator<JoinPath>, Serializable {

	private static final long serialVersionUID = 51200L;

	private JoinPathComparator() {}

	/** Creates a {@link JoinPathComparator}. */
	public static JoinPathComparator create() {
		return new JoinPathComparator();
	}

	@Override
	public int compare(JoinPath p1, JoinPath p2) {
		final List<String> path1 = p1.asList();
		final List<String> path2 = p2.asList();
		// Shorter paths always sort first, so the element-wise loop below only ever compares lists
		// of equal length.
		final int sizeComp = compareSize(path1, path2);
		if (sizeComp != 0) {
			return sizeComp;
		}
		return compareJoinNames(path1, path2);
	}

	private int compareSize(List<String> path1, List<String> path2) {
		return Integer.compare(path1.size(), path2.size());
	}

	private int compareJoinNames(List<String> path1, List<String> path2) {
		for (int i = 0; i < path1.size(); i++) {
			// Uses case-sensitive String.compareTo, so "B" sorts before "a".
			final int elementComp = path1.get(i).compareTo(path2.get(i));
			if (elementComp != 0) {
				return elementComp;
			}
		}
		return 0;
	}
}
