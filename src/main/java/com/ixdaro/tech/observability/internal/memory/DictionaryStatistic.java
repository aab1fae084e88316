package com.ixdaro.tech.observability.internal.memory;

/** A {@link AMemoryStatistic statistic} relative to a dictionary. */
public class DictionaryStatistic extends AMemoryStatistic {

  @Override
  public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
    // Double dispatch to visit(DictionaryStatistic).
    return visitor.visit(this);
  }

  /**
   * Builder of {@link DictionaryStatistic}
   *
   * @see AMemoryStatisticBuilder
   */
  public static class Builder extends AMemoryStatisticBuilder<DictionaryStatistic> {
    @Override
    protected DictionaryStatistic createStatistic() {
      return new DictionaryStatistic();
    }
  }
}
