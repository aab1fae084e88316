package com.ixdaro.tech.partitioning.api.node;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Structure of a description node, which means the link between the partitioning fields, functions
 * and the sub partitioning elements with their related partitioning values.
 *
 */
@Getter
@EqualsAndHashCode
public sealed class PartitioningNodeDescription permits SinglePartitionPartitioningNodeDescription,
		PartitioningNodeWithMultiFieldsModuloDescription {

	/**
	 * Separates each child key from that child's rendered subtree.
	 */
	protected static final String ARROW = " --> ";
	protected static final String LINE_SEPARATOR = System.lineSeparator();
	protected final List<String> partitioningFields;
	protected final List<IPartitioningFunctionDescription> partitioningFunctions;
	protected final Map<Object, PartitioningNodeDescription> children;

	/**
	 * Constructs a new {@link PartitioningNodeDescription}.
	 *
	 * @param partitioningFields    the partitioning fields, in the order they are applied to generate the partitioning
	 *                              IDs, within this node.
	 * @param partitioningFunctions the partitioning functions, parallel to {@code partitioningFields}.
	 * @param children              the children nodes.
	 */
	public PartitioningNodeDescription(List<String> partitioningFields,
	                                   List<IPartitioningFunctionDescription> partitioningFunctions,
	                                   Map<Object, PartitioningNodeDescription> children) {
		// The field and function lists are stored as unmodifiable copies, so later changes to the
		// caller's lists do not affect this node. List.copyOf also rejects null elements.
		this.partitioningFields = List.copyOf(partitioningFields);
		this.partitioningFunctions = List.copyOf(partitioningFunctions);
		// The children map is kept as given, not copied. Its iteration order decides the order in
		// which children are printed.
		this.children = children;
	}

	/**
	 * Returns a human-readable string that describes this node and its children.
	 */
	public String toHumanString() {
		final var sb = new StringBuilder();
		// Rendering starts at indent level 0 with an empty builder, so the first line gets no
		// leading separator.
		this.toHumanString(sb, 0);
		return sb.toString();
	}

	/**
	 * Builds an human readable string of the node and appends it to {@code sb}.
	 *
	 * @param sb          the {@link StringBuilder} to append to.
	 * @param indentLevel the indent level to apply in front of each line.
	 */
	protected void toHumanString(final StringBuilder sb, final int indentLevel) {
		// One tab per level of depth below the root.
		final var indent = IntStream.range(0, indentLevel).mapToObj(i -> "\t").collect(Collectors.joining());
		// This requires at least one field, or get(0) throws. The single-partition leaf overrides
		// this method and never reaches it.
		final var fieldName = partitioningFields.get(0);
		if (!children.isEmpty()) {
			// Adds a blank line between nested blocks, but not before the very first line of the
			// output.
			if (!sb.isEmpty()) {
				sb.append(LINE_SEPARATOR);
			}
			sb.append(indent).append("Field ").append(fieldName).append(LINE_SEPARATOR);
			// Each child is rendered one indent level deeper, directly after its "For key -->"
			// prefix on the same line.
			children.forEach((key, child) -> {
				sb.append(indent).append("For ").append(key).append(ARROW);
				child.toHumanString(sb, indentLevel + 1);
			});
			// The default branch for values not listed among the children. The functions line
			// appended below completes this line.
			sb.append(indent).append("For others").append(ARROW);

		}
		// Pairs each function with the field at the same index and joins the pairs with " | ". The
		// two lists must be the same length.
		sb.append(IntStream.range(0, partitioningFields.size()).mapToObj(i -> partitioningFunctions.get(i)
		                                                                                           .toHumanString(
				                                                                                           partitioningFields.get(
						                                                                                           i)))
		                   .collect(Collectors.joining(" | ")))
		  .append(LINE_SEPARATOR);
	}
}
