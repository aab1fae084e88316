package com.ixdaro.tech.partitioning.internal.description;

import com.ixdaro.tech.partitioning.api.node.PartitioningNodeDescription;
import com.ixdaro.tech.partitioning.api.node.PartitioningNodeWithMultiFieldsModuloDescription;
import com.ixdaro.tech.partitioning.api.node.SinglePartitionPartitioningNodeDescription;

import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Helper to visit {@link PartitioningNodeDescription}.
 */
public final class PartitioningNodeDescriptionVisitor {

  /**
   * Static helper class, never instantiated.
   */
  private PartitioningNodeDescriptionVisitor() {}

  /**
   * Calls {@code singleHandler} if {@code nodeDescription} is a {@link
   * SinglePartitionPartitioningNodeDescription} or <br>
   * {@code multiHandler} if {@code nodeDescription} is a {@link
   * PartitioningNodeWithMultiFieldsModuloDescription} or <br>
   * {@code defaultHandler} if {@code nodeDescription} is none of the above.
   */
  public static <T> T switchOnType(
      final PartitioningNodeDescription nodeDescription,
      final Function<SinglePartitionPartitioningNodeDescription, T> singleHandler,
      final Function<PartitioningNodeWithMultiFieldsModuloDescription, T> multiHandler,
      final Function<PartitioningNodeDescription, T> defaultHandler) {
    // The multi-fields modulo check comes first, so a description of both types is always handled
    // by multiHandler. Keep this order in step with switchOnTypeConsumer.
    if (nodeDescription instanceof PartitioningNodeWithMultiFieldsModuloDescription multiField) {
      return multiHandler.apply(multiField);
    } else if (nodeDescription instanceof SinglePartitionPartitioningNodeDescription single) {
      return singleHandler.apply(single);
    } else {
      return defaultHandler.apply(nodeDescription);
    }
  }

  /**
   * Calls {@code singleHandler} if {@code nodeDescription} is a {@link
   * SinglePartitionPartitioningNodeDescription} or <br>
   * {@code multiHandler} if {@code nodeDescription} is a {@link
   * PartitioningNodeWithMultiFieldsModuloDescription} or <br>
   * {@code defaultHandler} if {@code nodeDescription} is none of the above.
   */
  public static void switchOnTypeConsumer(
      final PartitioningNodeDescription nodeDescription,
      final Consumer<SinglePartitionPartitioningNodeDescription> singleHandler,
      final Consumer<PartitioningNodeWithMultiFieldsModuloDescription> multiHandler,
      final Consumer<PartitioningNodeDescription> defaultHandler) {
    // Same dispatch order as switchOnType.
    if (nodeDescription instanceof PartitioningNodeWithMultiFieldsModuloDescription multiField) {
      multiHandler.accept(multiField);
    } else if (nodeDescription instanceof SinglePartitionPartitioningNodeDescription single) {
      singleHandler.accept(single);
    } else {
      defaultHandler.accept(nodeDescription);
    }
  }
}
