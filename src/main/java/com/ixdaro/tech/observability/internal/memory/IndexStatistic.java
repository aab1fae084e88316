package com.ixdaro.tech.observability.internal.memory;

/** A {@link AMemoryStatistic statistic} relative to an Index. */
public class IndexStatistic extends AMemoryStatistic {

  @Override
  public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
    return visitor.visit(this);
  }

  /**
   * Builder of {@link IndexStatistic}
   *
   * @see AMemoryStatisticBuilder
   */
  public static class Builder extends AMemoryStatisticBuilder<IndexStatistic> {
    @Override
    protected IndexStatistic createStatistic() {
      return new IndexStatistic();
    }
  }
}
