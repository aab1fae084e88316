package com.ixdaro.activepivot.core.impl.private_.builders.manager;

import com.ixdaro.activepivot.core.impl.api.description.impl.CatalogDescription;
import com.ixdaro.activepivot.core.intf.api.description.ICatalogDescription;
import com.ixdaro.activepivot.core.intf.api.description.builder.ICanStartBuildingCatalog;
import com.ixdaro.tech.core.internal.collections.ImmutableList;
import com.ixdaro.tech.core.internal.collections.impl.Immutable;

import java.util.function.Function;

/**
 * A {@link ICanStartBuildingCatalog.CatalogDescriptionBuilder} that gives the built {@link
 * ICatalogDescription} to a callback.
 *
 * @param <ParentT> Type of the parent builder to delegate to.
 */
public final class ResultConsumerCatalogBuilder<ParentT>
    implements ICanStartBuildingCatalog.CatalogDescriptionBuilder<ParentT> {

  /** Result consumer. */
  protected final Function<ICatalogDescription, ParentT> resultConsumer;

  /** Id of the catalog to be built. */
  protected final String id;

  /** Cube IDs of the catalog to be built. */
  protected final ImmutableList<String> cubesIds;

  /**
   * Constructs a {@link ResultConsumerCatalogBuilder}.
   *
   * @param resultConsumer Result consumer
   * @param id Id of the catalog to be built
   * @param cubesIds IDs of the cubes contained in the catalog
   */
  public ResultConsumerCatalogBuilder(
      Function<ICatalogDescription, ParentT> resultConsumer,
      String id,
      ImmutableList<String> cubesIds) {
    this.resultConsumer = resultConsumer;
    this.id = id;
    this.cubesIds = cubesIds;
  }

  /**
   * Consolidates the underlying {@link ICatalogDescription} and delegates the finishing of the
   * building process to the underlying {@link
   * ResultConsumerCatalogBuilder#resultConsumer result consumer}.
   */
  protected ParentT end() {
    // The callback decides what comes next; its result becomes the parent builder the caller
    // continues with.
    return this.resultConsumer.apply(this.toDescription());
  }

  /**
   * Builds the description of the catalog defined by this builder and its ancestors.
   *
   * @return Catalog description
   */
  protected ICatalogDescription toDescription() {
    final CatalogDescription result = new CatalogDescription();
    result.setId(this.id);
    // The immutable list is turned into a plain list because the description setter takes a
    // java.util.List.
    result.setActivePivotIds(this.cubesIds.toList());
    return result;
  }

  @Override
  public ParentT containingCubes(String... ids) {
    // Builds a new builder with the given cube ids rather than mutating this one, so the ids
    // passed to the constructor are replaced, not merged.
    return new ResultConsumerCatalogBuilder<>(this.resultConsumer, this.id, Immutable.list(ids))
        .end();
  }

  @Override
  public ParentT containingAllCubes() {
    // Keeps the cube ids given at construction; with the list passed in, this means "all cubes"
    // only if that list was empty or already held every cube.
    return this.end();
  }
}
