package com.ixdaro.tech.observability.internal.memory;

import com.ixdaro.tech.observability.api.memory.IStatisticAttribute;

/** A {@link AMemoryStatistic statistic} relative to a ChunkSet. */
public class ChunkSetStatistic extends AMemoryStatistic {

  @Override
  public <R> R accept(IMemoryStatisticVisitor<R> visitor) {
    // Double dispatch: the static type of this selects visit(ChunkSetStatistic) rather than the
    // generic overload.
    return visitor.visit(this);
  }

  /**
   * @see MemoryStatisticConstants#ATTR_NAME_CHUNK_ID
   * @return the ID of this {@link ChunkSetStatistic}
   */
  public long getChunkId() {
    final IStatisticAttribute chunkIdAttr =
        this.getAttribute(MemoryStatisticConstants.ATTR_NAME_CHUNK_ID);
    // Only checked with assertions enabled; otherwise a missing chunk ID fails with a
    // NullPointerException on the next line.
    assert chunkIdAttr != null : toString();
    return chunkIdAttr.asLong();
  }

  /**
   * Builder of {@link ChunkSetStatistic}
   *
   * @see AMemoryStatisticBuilder
   */
  public static class Builder extends AMemoryStatisticBuilder<ChunkSetStatistic> {
    @Override
    protected ChunkSetStatistic createStatistic() {
      return new ChunkSetStatistic();
    }
  }
}
