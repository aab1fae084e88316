package com.ixdaro.database.api.schema;

import com.ixdaro.tech.core.internal.util.CollectionUtil;

import java.io.Serial;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.ToString;

/**
 * List of successive {@link ITableJoin joins}. Is immutable.
 */
@EqualsAndHashCode
@ToString
public final class JoinPath implements Iterable<String>, Serializable {

	/**
	 * Shared instance returned by empty(); safe to share because every JoinPath is immutable.
	 */
	private final static JoinPath EMPTY_JOIN_PATH = new JoinPath(List.of());

	@Serial
	private static final long serialVersionUID = 600_00L;

	/**
	 * The names of the joins the path contains.
	 */
	private final List<String> joinNames;

	/**
	 * Rejects null join names; callers must pass a list nobody else can modify, since it is stored
	 * without copying.
	 */
	private JoinPath(final List<String> joinNames) {
		if (joinNames.stream().anyMatch(Objects::isNull)) {
			throw new IllegalArgumentException("A join cannot be null: " + joinNames);
		}
		this.joinNames = joinNames;
	}

	/**
	 * Creates a new {@link JoinPath}.
	 *
	 * @param joinNames the names of the joins in the path
	 *
	 * @return the path of the joins
	 */
	public static JoinPath of(String... joinNames) {
		// List.of already throws on null elements and gives an immutable list, so no defensive
		// copy is needed here.
		return new JoinPath(List.of(joinNames));
	}

	/**
	 * Creates a new {@link JoinPath}.
	 *
	 * @param joinNames the names of the joins in the path
	 *
	 * @return the path of the joins
	 */
	public static JoinPath of(List<String> joinNames) {
		// Copied before wrapping so later changes to the caller's list cannot alter this path.
		return new JoinPath(Collections.unmodifiableList(new ArrayList<>(joinNames)));
	}

	/**
	 * Returns the empty join path.
	 *
	 * @return the empty join path
	 */
	public static JoinPath empty() {
		return EMPTY_JOIN_PATH;
	}

	/**
	 * Returns the names of the successive joins to cross in order to get from one store to another.
	 *
	 * @return The names of the joins
	 */
	public List<String> asList() {
		return joinNames;
	}

	/**
	 * Indicates whether the path is empty.
	 *
	 * @return {@code true} if the path is empty, {@code false} otherwise
	 */
	public boolean isEmpty() {
		return joinNames.isEmpty();
	}

	/**
	 * Creates a new {@link JoinPath} starting from this one and completed with the given join.
	 *
	 * @param join the join to append at the end of the join path
	 *
	 * @return a new path with the given join
	 */
	public JoinPath append(@NonNull final String join) {
		// Builds a new list of size plus one, leaving this path unchanged; e.g. [a, b] appended
		// with c gives [a, b, c].
		final List<String> joins = new ArrayList<>(this.joinNames.size() + 1);
		joins.addAll(this.joinNames);
		joins.add(join);
		return new JoinPath(Collections.unmodifiableList(joins));
	}

	/**
	 * Gets the parent of current instance.
	 *
	 * @return a new join path contains all but the last join of the current instance
	 *
	 * @throws IllegalStateException if this join path does not have parent (e.g. it is empty)
	 */
	public JoinPath getParent() {
		// An empty path has no parent, so asking for one is a state error rather than returning
		// empty.
		if (joinNames.isEmpty()) {
			throw new IllegalStateException("No parent in an empty path");
		}
		// The subList is copied into a new immutable list, so it stays unchangeable; e.g. [a, b, c]
		// gives [a, b].
		return new JoinPath(List.copyOf(joinNames.subList(0, joinNames.size() - 1)));
	}

	/**
	 * Indicates if this join path starts with the given join path.
	 *
	 * @param prefix the path prefix
	 *
	 * @return {@code true} if this join path starts with given join path.
	 */
	public boolean startsWith(JoinPath prefix) {
		// A path starts with itself and with the empty path.
		return CollectionUtil.startsWith(joinNames, prefix.joinNames);
	}

	@Override
	public Iterator<String> iterator() {
		return joinNames.iterator();
	}
}
