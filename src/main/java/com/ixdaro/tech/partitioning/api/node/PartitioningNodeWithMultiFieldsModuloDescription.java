/*
 * Describes a partitioning tree node whose expression applies a multi-field modulo after its
 * per-field functions. It keeps the parent's fields, functions and children, adds the modulo
 * description, and overrides the recursive renderer so that the modulo is the last segment of the
 * node's line.
 */
package com.ixdaro.tech.partitioning.api.node;

import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription.MultipleFieldsModuloFunctionDescription;
import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * The extension of the partitioning node description with multiple fields modulo.
 *
 */
@Getter
@EqualsAndHashCode(callSuper = true)
public final class PartitioningNodeWithMultiFieldsModuloDescription extends PartitioningNodeDescription {
	private final MultipleFieldsModuloFunctionDescription multipleFieldsModuloFunction;

	public PartitioningNodeWithMultiFieldsModuloDescription(List<String> partitioningFields,
	                                                        List<IPartitioningFunctionDescription> partitioningFunctions,
	                                                        MultipleFieldsModuloFunctionDescription multipleFieldsModuloFunction,
	                                                        Map<Object, PartitioningNodeDescription> children) {
		super(partitioningFields, partitioningFunctions, children);
		this.multipleFieldsModuloFunction = multipleFieldsModuloFunction;
	}

	@Override
	protected void toHumanString(final StringBuilder sb,
	                             final int indentLevel) {
		final var indent = IntStream.range(0, indentLevel).mapToObj(i -> "\t").collect(Collectors.joining());
		// With children, the node writes a "Field" header on its first field, then one "For key
		// --> " prefix per child with the child rendered one tab deeper, and ends with "For others
		// --> ", which the node's own line below completes.
		if (!children.isEmpty()) {
			if (!sb.isEmpty()) {
				sb.append(LINE_SEPARATOR);
			}
			sb.append(indent).append("Field ").append(partitioningFields.get(0)).append(LINE_SEPARATOR);
			children.forEach((key, child) -> {
				sb.append(indent).append("For ").append(key).append(ARROW);
				child.toHumanString(sb, indentLevel + 1);
			});
			sb.append(indent).append("For others").append(ARROW);
		}
		// For fields [a, b] with identity and modulo3 functions, this writes "value(a) |
		// modulo3(b) | " followed by the multi-field modulo's own text.
		sb.append(IntStream.range(0, partitioningFields.size())
		                   .mapToObj(i -> partitioningFunctions.get(i).toHumanString(partitioningFields.get(i)))
		                   .collect(Collectors.joining(" | ")))
		  .append(" | ")
		  .append(multipleFieldsModuloFunction.toHumanString())
		  .append(LINE_SEPARATOR);
	}
}
