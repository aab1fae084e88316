package com.ixdaro.database.internal.query.resolution;

import com.ixdaro.database.api.schema.ITableJoin;

import java.util.Locale;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * An edge linking a {@link JoinTreeNode} to another with a certain {@link ITableJoin join}.
 *
 * <p>Instances of this class form yet-to-be-disambiguated paths, spanning the graph formed by tables
 * and their joins.
 */
@Getter
@EqualsAndHashCode
@ToString
@AllArgsConstructor
public class JoinTreeEdge {

	/**
	 * Member of the edge holding the target of a join, that is the table on the other side of the
	 * join in the database schema.
	 */
	private final JoinTreeNode targetTable;

	/**
	 * Schema join corresponding to the {@link JoinTreeEdge}, linking the {@link #targetTable} with
	 * some {@link JoinTreeNode source table}. The source table of the join is not a member of the
	 * edge.
	 */
	private final ITableJoin join;

	/** Type of the join. */
	private final JoinType joinType;

	/**
	 * Returns the string representation of the edge and its possible targets.
	 *
	 * <p>This representation is isomorphic to the schema's structure.
	 *
	 * @param builder A string builder to build the tree's string.
	 * @param indentationLevel The current node's depth within the tree. Used to indent the content.
	 */
	public void buildToString(StringBuilder builder, int indentationLevel) {
		// The join name is lower-cased with Locale.ROOT so the output does not depend on the
		// default locale.
		builder
				.append("\n")
				// Indent current node.
				.append("\t".repeat(indentationLevel))
				.append(this.join.getName().toLowerCase(Locale.ROOT))
				.append("->");
		// The target node is printed at the same indentation as this edge, and its own edges one
		// level deeper.
		this.targetTable.buildToString(builder, indentationLevel);
	}
}
