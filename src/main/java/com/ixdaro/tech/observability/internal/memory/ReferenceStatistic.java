package com.ixdaro.tech.observability.internal.memory;

/**
 * A reference is an association to an object. It uses an object identifier and allows to retrieve
 * the object using this id. It contains no actual data but the associated object might. Hence, it
 * is a leaf of the statistics tree however the associated object might be the root of another tree.
 */
public class ReferenceStatistic extends AMemoryStatistic {

  /**
   * Double dispatch: the visitor's overload for ReferenceStatistic is selected at compile time
   * here, so subclasses that need a different overload must override this method.
   */
  @Override
  public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
    return visitor.visit(this);
  }

  /** Builder of {@link ReferenceStatistic}. */
  public static class Builder extends AMemoryStatisticBuilder<ReferenceStatistic> {

    /**
     * Called by the shared builder logic to get the empty instance it then fills, so each builder
     * subclass controls the concrete statistic type.
     */
    @Override
    protected ReferenceStatistic createStatistic() {
      return new ReferenceStatistic();
    }
  }
}
