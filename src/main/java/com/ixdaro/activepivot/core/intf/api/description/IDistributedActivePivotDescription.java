package com.ixdaro.activepivot.core.intf.api.description;

import jakarta.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;

/**
 * Specialization of a {@link IActivePivotDescription} dedicated to a {@link
 * IDistributedActivePivotInstance}.
 *
 * <p>Removes features that are applied on the client side ({@link #getAxisDimensions()}, {@link
 * #isAutoFactlessHierarchies()}, {@link #getAggregateProvider()} and {@link
 * #getAggregationProcedures()})
 *
 */
public interface IDistributedActivePivotDescription extends IActivePivotDescription {

  /**
   * Narrows clone so that copies stay distributed descriptions.
   */
  @Override
  IDistributedActivePivotDescription clone();

  /**
   * {@inheritDoc}
   *
   * @return always {@code null}
   */
  @Override
  default IAxisDimensionsDescription getAxisDimensions() {
    // Axis dimensions are applied on the client side, so none are kept here.
    return null;
  }

  /**
   * {@inheritDoc}
   *
   * <p>Does nothing.
   */
  @Override
  default void setAxisDimensions(IAxisDimensionsDescription axisDimensions) {}

  /**
   * {@inheritDoc}
   *
   * @return always {@code null}
   */
  @Override
  @Nullable
  default Boolean isAutoFactlessHierarchies() {
    // Null, not false, so callers must not unbox this value.
    return null;
  }

  /**
   * {@inheritDoc}
   *
   * <p>Does nothing.
   */
  @Override
  default void setAutoFactlessHierarchies(final Boolean enable) {}

  /**
   * {@inheritDoc}
   *
   * @return always {@code null}
   */
  @Override
  default IAggregateProviderDefinition getAggregateProvider() {
    // There is no aggregate provider in a distributed description; the setter below discards its
    // argument.
    return null;
  }

  /**
   * {@inheritDoc}
   *
   * <p>Does nothing.
   */
  @Override
  default void setAggregateProvider(IAggregateProviderDefinition aggregatorStorageDefinition) {}

  /**
   * {@inheritDoc}
   *
   * @return always an empty {@link Collection}
   */
  @Override
  default Collection<IAnalysisAggregationProcedureDescription> getAggregationProcedures() {
    // Returns an empty collection instead of null, so callers can iterate it without checking.
    return Collections.emptyList();
  }

  /**
   * {@inheritDoc}
   *
   * @throws UnsupportedOperationException always, aggregation procedures cannot be set on a
   *     distributed ActivePivot.
   */
  @Override
  default IActivePivotDescription setAggregationProcedures(
      final Collection<IAnalysisAggregationProcedureDescription> aggregationProcedures) {
    // Fails loudly, unlike the other setters here, which silently ignore their arguments.
    throw new UnsupportedOperationException(
        "Cannot set aggregation procedures on a distributed ActivePivot");
  }
}
