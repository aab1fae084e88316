package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.database.api.schema.ITableJoin;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

/**
 * Node within a tree whose edges are joins (instances of {@link JoinTreeEdge}).
 *
 * <p>Instances of this class model a database's schema as a tree reachable from a particular
 * database's table.
 */
@Getter
public class JoinTreeNode {

	/** Table shared when branching through a diamond. */
	private final ReferencedTable table;

	/** Edges from this node to the tables it joins. */
	private final List<JoinTreeEdge> joinTargets;

	/** Main constructor. */
	public JoinTreeNode(ReferencedTable table) {
		this.joinTargets = new ArrayList<>();
		this.table = table;
	}

	/**
	 * Adds a new edge from the table to another in the {@link JoinTreeNode}.
	 *
	 * @param targetTable The target of the join. The ordering table (or source table) is the current
	 *     instance.
	 * @param join The join used to link both table.
	 * @param joinType The type of the join.
	 */
	public void addJoinTarget(
			final JoinTreeNode targetTable, final ITableJoin join, final JoinType joinType) {
		final JoinTreeEdge newTreeEdge = new JoinTreeEdge(targetTable, join, joinType);
		// Duplicate edges (same target, join and type) are ignored, so repeated additions keep the
		// list free of repeats. The contains check is linear in the number of edges.
		if (!this.joinTargets.contains(newTreeEdge)) {
			this.joinTargets.add(newTreeEdge);
		}
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		this.buildToString(builder, 0);
		return builder.toString();
	}

	/**
	 * Returns the string representation of the tree node and its children.
	 *
	 * @param builder A string builder to build the tree's string.
	 * @param indentationLevel The current node's depth within the tree. Used to indent the content.
	 */
	public void buildToString(final StringBuilder builder, final int indentationLevel) {
		builder.append(this.table.getActualTableName());
		// Recursion has no cycle guard, so the structure must stay a tree or this never ends.
		this.joinTargets.forEach(target -> target.buildToString(builder, indentationLevel + 1));
	}
}
