package com.ixdaro.tech.observability.internal.memory;

/** Memory statistic that can represent any other memory statistic implementation. */
public class DefaultMemoryStatistic extends AMemoryStatistic {

  @Override
  public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
    // Resolves to visit(DefaultMemoryStatistic), which the visitor must implement separately from
    // visit(AMemoryStatistic).
    return visitor.visit(this);
  }

  /**
   * Builder of {@link DefaultMemoryStatistic}
   *
   * @see AMemoryStatisticBuilder
   */
  public static class Builder extends AMemoryStatisticBuilder<DefaultMemoryStatistic> {
    @Override
    protected DefaultMemoryStatistic createStatistic() {
      return new DefaultMemoryStatistic();
    }
  }
}
