package com.ixdaro.tech.partitioning.internal.description;

import com.ixdaro.tech.partitioning.api.ConstantPartitioningDescription;
import com.ixdaro.tech.partitioning.api.HierarchicalPartitioningDescription;
import com.ixdaro.tech.partitioning.api.IPartitioningDescription;
import com.ixdaro.tech.partitioning.api.MultipleFieldsModuloPartitioningDescription;
import com.ixdaro.tech.partitioning.api.PartitioningDescription;

import java.util.function.Consumer;

/**
 * Helper to visit {@link IPartitioningDescription}.
 */
public final class PartitioningDescriptionVisitor {

	/**
	 * Static helper class, never instantiated.
	 */
	private PartitioningDescriptionVisitor() {}

	/**
	 * Calls the handler of the type of the description: {@code constantHandler} for the
	 * {@link ConstantPartitioningDescription}, {@code hierarchicalHandler} for a
	 * {@link HierarchicalPartitioningDescription}, {@code multiHandler} for a
	 * {@link MultipleFieldsModuloPartitioningDescription}, {@code defaultHandler} for another
	 * {@link PartitioningDescription} (a partitioning of one field or a cartesian product), and
	 * {@code adaptiveHandler} for a description of none of these types, which leaves the
	 * partitioning to be adapted to its use.
	 */
	public static void switchOnTypeConsumer(
			final IPartitioningDescription description,
			final Consumer<ConstantPartitioningDescription> constantHandler,
			final Consumer<HierarchicalPartitioningDescription> hierarchicalHandler,
			final Consumer<MultipleFieldsModuloPartitioningDescription> multiHandler,
			final Consumer<IPartitioningDescription> adaptiveHandler,
			final Consumer<PartitioningDescription> defaultHandler) {
		// Order matters. HierarchicalPartitioningDescription extends PartitioningDescription, so
		// it must be tested before the PartitioningDescription branch, or it would reach
		// defaultHandler. Exactly one handler is called.
		if (description instanceof ConstantPartitioningDescription constant) {
			constantHandler.accept(constant);
		} else if (description instanceof HierarchicalPartitioningDescription hierarchical) {
			hierarchicalHandler.accept(hierarchical);
		} else if (description instanceof MultipleFieldsModuloPartitioningDescription multi) {
			multiHandler.accept(multi);
		} else if (description instanceof PartitioningDescription other) {
			defaultHandler.accept(other);
		} else {
			// A null description fails every instanceof test, so it ends up here.
			adaptiveHandler.accept(description);
		}
	}
}
