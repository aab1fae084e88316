/*
 * Declares one visit overload per statistic class, each returning an R; the statistic subclasses'
 * accept methods call visitor.visit(this), so the overload picked matches the subclass.
 */
package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.observability.api.memory.IMemoryStatistic;

/**
 * Visitor for classes deriving from {@link AMemoryStatistic}.
 *
 * @see AMemoryStatistic#accept(IMemoryStatisticVisitor)
 */
public interface IMemoryStatisticVisitor<R> {
  R visit(DefaultMemoryStatistic statistic);

  R visit(AMemoryStatistic statistic);

  /**
   * Narrows a public-API statistic through AMemoryStatistic.checkType before dispatching to a
   * typed overload.
   */
  default R visit(IMemoryStatistic memoryStatistic) {
    return this.visit(AMemoryStatistic.checkType(memoryStatistic));
  }

  R visit(ChunkSetStatistic statistic);

  R visit(ChunkStatistic statistic);

  R visit(ReferenceStatistic statistic);

  R visit(IndexStatistic statistic);

  R visit(DictionaryStatistic statistic);
}
