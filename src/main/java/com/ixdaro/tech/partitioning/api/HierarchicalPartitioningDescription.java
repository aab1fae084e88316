package com.ixdaro.tech.partitioning.api;

import com.ixdaro.tech.partitioning.api.function.IPartitioningFunctionDescription;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeDescription;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A partitioning made of standalone partitionings of some fields, combined with a tree of
 * partitionings: the value of the field of a node chooses the partitioning of the records below
 * it.
 */
@EqualsAndHashCode(callSuper = true)
public final class HierarchicalPartitioningDescription extends PartitioningDescription {

	/** The fields partitioned independently of the tree. */
	@Getter private final List<String> standaloneFields;

	/** The root of the tree. */
	@Getter private final PartitioningNodeDescription rootNode;

	/** The fields used in the tree. */
	@Getter private final List<String> hierarchyFields;

	/**
	 * Constructor.
	 *
	 * @param fields all the partitioning fields
	 * @param standaloneFields the fields partitioned independently of the tree
	 * @param standaloneFunctions the function of each standalone field
	 * @param rootNode the root of the tree
	 * @param hierarchyFields the fields used in the tree
	 */
	public HierarchicalPartitioningDescription(
			final List<String> fields,
			final List<String> standaloneFields,
			final List<IPartitioningFunctionDescription> standaloneFunctions,
			final PartitioningNodeDescription rootNode,
			final List<String> hierarchyFields) {
		// The inherited functions are those of the standalone fields.
		super(fields, standaloneFunctions);
		// List.copyOf rejects a null list or null elements, and later changes to the caller's list
		// do not show here.
		this.standaloneFields = List.copyOf(standaloneFields);
		this.rootNode = rootNode;
		this.hierarchyFields = List.copyOf(hierarchyFields);
	}

	/** @return the function of each standalone field. */
	public List<IPartitioningFunctionDescription> getStandaloneFunctions() {
		return this.partitioningFunctions;
	}

	@Override
	public List<IPartitioningFunctionDescription> getPartitioningFunctions() {
		// Because this throws, the interface's default toHumanString cannot be used, which is why
		// this class overrides it. Any generic caller of this method fails for this type.
		throw new UnsupportedOperationException(
				"Could not get the partitioning functions of a hierarchical partitioning."
						+ " Please use getStandaloneFunctions() or getRootNode() instead.");
	}

	@Override
	public boolean isUsedForPartitioning(final String fieldName) {
		// Every field of the tree splits the records in some branch.
		if (this.hierarchyFields.contains(fieldName)) {
			return true;
		}
		// A field outside the tree is checked against the standalone fields and their functions
		// only.
		return super.isUsedForPartitioning(fieldName, this.standaloneFields, this.partitioningFunctions);
	}

	/**
	 * The standalone partitionings joined with " | ", then the tree.
	 */
	@Override
	public String toHumanString() {
		final StringBuilder sb = new StringBuilder();
		// With no standalone fields, the result is the tree alone, with no leading separator.
		if (!this.standaloneFields.isEmpty()) {
			// Field i is paired with function i, so both lists need the same length. For example,
			// "value(id)" and "modulo4(desk)" with a tree printing T give "value(id) |
			// modulo4(desk) | T".
			sb.append(IntStream.range(0, this.standaloneFields.size())
					.mapToObj(i -> this.partitioningFunctions.get(i).toHumanString(this.standaloneFields.get(i)))
					.collect(Collectors.joining(" | ")))
					.append(" | ");
		}
		sb.append(this.rootNode.toHumanString());
		return sb.toString();
	}

}
