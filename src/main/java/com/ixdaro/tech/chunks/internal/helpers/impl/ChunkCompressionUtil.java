/*
 * Chooses a smaller in-memory layout for a chunk of booleans, ints, longs, floats, doubles or
 * objects, based on one pass over the rows being kept. Each public compressChunk method reads the
 * rows named by arrayMapping, which holds pairs of source row and destination row, into a per-call
 * info holder. It then tries, where the type supports it, a single-value chunk, a frequent-value
 * chunk with a row mapping, an order reduction for ints and longs, a not-nullable copy, and
 * finally the chunk's own sparse compression. Frequent-value chunks are built only under the
 * identity row mapping and only when a property bit enables them for the type. Their explicit rows
 * are copied into a compact chunk, which is compressed again through IChunk.compress.
 */
package com.ixdaro.tech.chunks.internal.helpers.impl;

import com.ixdaro.tech.chunks.internal.IChunk;
import com.ixdaro.tech.chunks.internal.IChunkBoolean;
import com.ixdaro.tech.chunks.internal.IChunkDouble;
import com.ixdaro.tech.chunks.internal.IChunkFloat;
import com.ixdaro.tech.chunks.internal.IChunkInteger;
import com.ixdaro.tech.chunks.internal.IChunkLong;
import com.ixdaro.tech.chunks.internal.IChunkNullable;
import com.ixdaro.tech.chunks.internal.IChunkPrimitiveInteger;
import com.ixdaro.tech.chunks.internal.IRowMapping;
import com.ixdaro.tech.chunks.internal.factory.IChunkFactory;
import com.ixdaro.tech.chunks.internal.impl.ChunkOffsetInteger;
import com.ixdaro.tech.chunks.internal.impl.ChunkOffsetLong;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleBoolean;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleDouble;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleFloat;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleInteger;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleLong;
import com.ixdaro.tech.chunks.internal.impl.ChunkSingleObject;
import com.ixdaro.tech.chunks.internal.impl.Chunks;
import com.ixdaro.tech.chunks.internal.impl.ColumnIntegerRowMapping;
import com.ixdaro.tech.chunks.internal.impl.FrequencyCompressionType;
import com.ixdaro.tech.chunks.internal.impl.HashMapRowMapping;
import com.ixdaro.tech.chunks.internal.impl.IdentityRowMapping;
import com.ixdaro.tech.chunks.internal.impl.SparseChunk;
import com.ixdaro.tech.chunks.internal.impl.WrapperChunkInteger;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.internal.function.Option;

import gnu.trove.iterator.TDoubleIntIterator;
import gnu.trove.iterator.TFloatIntIterator;
import gnu.trove.iterator.TIntIntIterator;
import gnu.trove.iterator.TLongIntIterator;
import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.TDoubleIntMap;
import gnu.trove.map.TFloatIntMap;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TLongIntMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TDoubleIntHashMap;
import gnu.trove.map.hash.TFloatIntHashMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TLongIntHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.Objects;

import lombok.Data;

/**
 * This class offers util methods to compress chunks.
 *
 */
public class ChunkCompressionUtil {

  /**
   * Only static helpers live here, so the private constructor blocks instantiation.
   */
  private ChunkCompressionUtil() {}

  @Data
  private static class ChunkInfoBoolean {

    final boolean isSingleValue;
    /**
     * When isSingleValue is true, null here means every kept row is null. When isSingleValue is
     * false the field is always null and carries no value.
     */
    final Boolean singleValue;
  }

  /**
   * Boolean chunks have only two outcomes. A constant chunk is built when every kept row holds the
   * same value, null included. Otherwise the chunk runs its own sparse compression with the
   * creator it picks for sparse storage.
   */
  public static IChunk<Boolean> compressChunkBoolean(
      IChunkBoolean chunk,
      IRowMapping mapping,
      int[] arrayMapping,
      int newChunkSize,
      IChunkFactory<Boolean> defaultChunkCreator) {

    final ChunkInfoBoolean infos = scanChunkInfoBoolean(chunk, arrayMapping, mapping);

    if (canDoSingleValueCompression(infos)) {
      // ChunkSingleBoolean takes a primitive and cannot hold null, so an all-null selection
      // becomes a single-object chunk holding null.
      if (infos.singleValue == null) {
        return new ChunkSingleObject<>(newChunkSize, null);
      }
      return new ChunkSingleBoolean(newChunkSize, infos.singleValue);
    }
    return chunk.sparseChunkCompression(
        mapping,
        arrayMapping,
        newChunkSize,
        chunk.getChunkCreatorForSparse(defaultChunkCreator));
  }

  /**
   * Reads arrayMapping[0] before the loop, so at least one pair must be present. The loop then
   * steps by two, visiting only the source rows at even indexes, and stops at the first row that
   * differs from the first one.
   */
  private static ChunkInfoBoolean scanChunkInfoBoolean(
      final IChunk<Boolean> chunk, final int[] arrayMapping, final IRowMapping rowMapping) {

    final int firstRow = arrayMapping[0];
    // Null is boxed as its own value next to true and false, so rows [true, null, true] are not
    // single-valued under Objects.equals.
    final Boolean firstValue = chunk.isNull(firstRow) ? null : Boolean.valueOf(chunk.readBoolean(firstRow));
    for (int index = 2; index < arrayMapping.length; index = index + 2) {
      final int row = arrayMapping[index];
      final Boolean currentValue = chunk.isNull(row) ? null : Boolean.valueOf(chunk.readBoolean(row));
      if (!Objects.equals(currentValue, firstValue)) {
        return new ChunkInfoBoolean(false, null);
      }
    }
    // Reached only when every visited row matched the first one, so firstValue is the value of all
    // kept rows.
    return new ChunkInfoBoolean(true, firstValue);
  }

  /**
   * For booleans, the scan alone decides the single-value outcome.
   */
  private static boolean canDoSingleValueCompression(final ChunkInfoBoolean infos) {
    return infos.isSingleValue;
  }

  @Data
  private static class ChunkInfoInteger {

    /**
     * max and min cover non-null rows only. When every kept row is null they keep the sentinels
     * set by the scan.
     */
    int max;
    int min;
    int nullCount;
    final TIntIntMap counts;
    final int[] arrayMapping;
    final IRowMapping rowMapping;
  }

  /**
   * Compress the input chunk to reduce the memory used. The compression chooses between a single
   * value chunk, a frequent value chunk, an order reduction (with an offset when needed), a not
   * nullable chunk and a sparse chunk, depending on the data in the chunk.
   *
   * @return The created chunk (or delegate created chunk) from the compression.
   */
  public static IChunk<Integer> compressChunkInteger(
      IChunkInteger chunk,
      IRowMapping mapping,
      int[] arrayMapping,
      int newChunkSize,
      IChunkFactory<Integer> defaultChunkCreator) {

    // A single pass gathers every statistic the decisions below need. Only the builder that is
    // finally chosen reads the chunk again.
    final ChunkInfoInteger infos = scanChunkInfoInteger(chunk, arrayMapping, mapping);

    // This also holds for an empty arrayMapping, where both sides are zero, so an empty selection
    // becomes a null single-object chunk.
    if (canDoSingleNullValueCompression(infos)) {
      return new ChunkSingleObject<>(newChunkSize, null);
    }
    // Here at least one row is non-null. With no nulls and min equal to max, every kept row holds
    // max.
    if (canDoSingleValueCompression(infos)) {
      return new ChunkSingleInteger(newChunkSize, infos.max);
    }

    // The width needed for value - min, used when there are no nulls and max - min fits in an int.
    // For example, min -5 and max 250 give a delta of 255, 24 leading zeros and 8 bits. Any null,
    // or a delta that would overflow, keeps the full 32 bits.
    final int bitsUsed =
        infos.nullCount == 0 && canComputeDelta(infos.max, infos.min)
            ? Integer.SIZE - Integer.numberOfLeadingZeros(infos.max - infos.min)
            : Integer.SIZE;
    // Single-value input has already returned, so a null-free delta here is at least 1 and needs
    // at least one bit.
    assert bitsUsed > 0;
    // Taking the minimum means the target order never exceeds the current order. Order reduction
    // below is chosen only when the target is strictly smaller.
    final int newChunkOrder = Math.min(IChunkInteger.computeOrder(bitsUsed), chunk.getOrder());
    // Frequent-value compression is tried before order reduction, so a column that qualifies for
    // both becomes a frequent-value chunk.
    final Option<Integer> frequentValues = canDoFrequentIntegerValueCompression(
        infos,
        chunk,
        newChunkSize,
        newChunkOrder);
    // An ok Option may hold null, which means null itself is the most frequent value and becomes
    // implicit.
    if (frequentValues.isOk()) {
      return doFrequentValueIntegerCompression(chunk, newChunkSize, infos, frequentValues.get(), defaultChunkCreator);
    }
    if (canDoOrderReductionIntegerCompression(newChunkOrder, chunk)) {
      return doOrderReductionIntegerCompression(chunk, newChunkSize, bitsUsed, infos, defaultChunkCreator);
    }
    // A not-nullable copy is attempted only for null-free chunks that implement IChunkNullable.
    if (canDoNullValueCompression(infos, chunk)) {
      final IChunk<Integer> compressed = ((IChunkNullable) chunk).compressAsNotNullable(
          mapping,
          arrayMapping,
          newChunkSize,
          defaultChunkCreator);
      // If the same instance comes back, nothing was gained, and the code falls through to sparse
      // compression.
      if (compressed != chunk) {
        return compressed;
      }
    }
    // Every input not handled above ends here, delegated to the chunk with the creator it picks
    // for sparse storage.
    return chunk.sparseChunkCompression(
        mapping,
        arrayMapping,
        newChunkSize,
        chunk.getChunkCreatorForSparse(defaultChunkCreator));
  }

  /**
   * Only the source rows at even indexes are read, because statistics do not depend on where rows
   * land. max and min start inverted, so the first non-null value replaces both.
   */
  private static ChunkInfoInteger scanChunkInfoInteger(
      final IChunk<Integer> chunk,
      final int[] arrayMapping,
      final IRowMapping rowMapping) {

    final ChunkInfoInteger info = new ChunkInfoInteger(new TIntIntHashMap(), arrayMapping, rowMapping);

    info.max = Integer.MIN_VALUE;
    info.min = Integer.MAX_VALUE;
    info.nullCount = 0;
    for (int index = 0; index < arrayMapping.length; index = index + 2) {
      final int row = arrayMapping[index];
      if (chunk.isNull(row)) {
        info.nullCount = info.nullCount + 1;
      } else {
        final int value = chunk.readInt(row);

        // adjustOrPutValue adds one to an existing count, or stores 1 for a value seen for the
        // first time.
        info.counts.adjustOrPutValue(value, 1, 1);

        info.max = Math.max(info.max, value);
        info.min = Math.min(info.min, value);
      }
    }

    return info;
  }

  /**
   * arrayMapping holds two ints per kept row, so twice the null count equals its length exactly
   * when every kept row is null.
   */
  private static boolean canDoSingleNullValueCompression(final ChunkInfoInteger infos) {
    return 2 * infos.nullCount == infos.arrayMapping.length;
  }

  private static boolean canDoSingleValueCompression(final ChunkInfoInteger infos) {
    // min can equal max only after a non-null value was read, because the sentinels start
    // inverted.
    return infos.nullCount == 0 && infos.min == infos.max;
  }

  /**
   * Returns ok with the value to make implicit, ok with null when nulls are the most common entry,
   * or empty when frequent compression is impossible or not worth it. The checks run from cheapest
   * to costliest: the row mapping, the INTEGER property bit, the distinct-value count, the share
   * of the frequent value, and last the memory estimate.
   */
  private static Option<Integer> canDoFrequentIntegerValueCompression(
      final ChunkInfoInteger infos, final IChunk<?> chunk, final int newChunkSize, final int newChunkOrder) {

    if(infos.rowMapping != IdentityRowMapping.INSTANCE){
      //frequent chunks require that frequent chunks always map row index, not values
      //if we have a sparse mapping, we thus cannot compress to a frequent value chunk.
      return Option.empty();
    }

    if (allowFrequencyCompressionFor(FrequencyCompressionType.INTEGER)) {
      if (hasTooManyDistinctValues(infos.counts.size(), newChunkSize)) {
        return Option.empty();
      }
      // Null wins a tie against the best value count. With 3 nulls and counts {5:3, 8:2}, the
      // result is null and frequentValueCount is 3.
      final Integer value = findMostFrequentValue(infos.counts, infos.nullCount);
      final int frequentValueCount = value == null ? infos.nullCount : infos.counts.get(value.intValue());
      // The explicit rows are the kept rows minus those holding the frequent value. The footprint
      // is compared against the source chunk's capacity, not the new chunk size.
      if (hasEnoughRecordsWithFrequentValue(newChunkSize, frequentValueCount) && //
          willReduceMemoryFootPrintWithFrequencyCompression(
              newChunkOrder,
              ((infos.arrayMapping.length / 2) - frequentValueCount),
              chunk.capacity())) {
        return Option.ok(value);
      }
    }
    return Option.empty();
  }

  private static boolean canDoOrderReductionIntegerCompression(final int newChunkOrder, final IChunkInteger chunk) {
    // An equal order would give no saving, so only a strictly smaller order qualifies.
    return newChunkOrder < chunk.getOrder();
  }

  private static boolean canDoNullValueCompression(final ChunkInfoInteger infos, final IChunk<?> chunk) {
    // A scan count of zero nulls is what allows the chunk to drop null support.
    return infos.nullCount == 0 && chunk instanceof IChunkNullable;
  }

  /**
   * Dispatches on whether the chosen implicit value is null. A non-null value also passes its own
   * count, so the builder knows how many rows stay implicit.
   */
  private static IChunk<Integer> doFrequentValueIntegerCompression(
      final IChunk<Integer> chunk,
      final int newChunkSize,
      final ChunkInfoInteger infos,
      final Integer frequentValue,
      final IChunkFactory<Integer> defaultChunkCreator) {
    if (frequentValue == null) {
      return createFrequentNullChunk(
          chunk,
          newChunkSize,
          infos.arrayMapping,
          infos.rowMapping,
          infos.nullCount,
          defaultChunkCreator);

    } else {
      return createFrequentValueChunk(
          chunk,
          newChunkSize,
          infos.arrayMapping,
          infos.rowMapping,
          frequentValue.intValue(),
          infos.counts.get(frequentValue.intValue()),
          infos.nullCount,
          defaultChunkCreator);
    }
  }

  /**
   * Stores each value as value - min in a positive-integer chunk of bitsUsed bits, at the
   * destination row of each pair. A wrapper restores the offset when min is not zero.
   * canComputeDelta held, so every value - min lies between 0 and max - min and fits that width.
   * For example, values 100, 103 and 107 are stored as 0, 3 and 7 in a 3-bit chunk under
   * ChunkOffsetInteger(100).
   */
  private static IChunk<Integer> doOrderReductionIntegerCompression(
      final IChunkInteger chunk,
      final int newChunkSize,
      final int bitsUsed,
      final ChunkInfoInteger infos,
      final IChunkFactory<Integer> defaultChunkCreator) {

    // bitsUsed drops below 32 only for null-free input, and the loop below reads every row with
    // readInt. This path therefore relies on no kept row being null.
    assert infos.nullCount == 0;

    // Writes go to the primitive internal chunk, so writeInt can store the raw offsets.
    final IChunkPrimitiveInteger compressed =
        defaultChunkCreator
            .getChunkAllocator()
            .allocateChunkPositiveInteger(newChunkSize, bitsUsed)
            .getInternalChunk();
    for (int i = 0; i < infos.arrayMapping.length; i += 2) {
      compressed.writeInt(
          infos.arrayMapping[i + 1],
          chunk.readInt(infos.arrayMapping[i]) - infos.min);
    }

    final IChunk<Integer> compressedChunk;
    // With a zero minimum the stored numbers are the real values, so no offset wrapper is needed.
    if (infos.min == 0) {
      compressedChunk = compressed;
    } else {
      compressedChunk = new ChunkOffsetInteger(compressed, infos.min);
    }

    // Under the identity mapping the compact chunk is returned as is. Otherwise it is paired with
    // the caller's row mapping through SparseChunk.
    if (infos.rowMapping == IdentityRowMapping.INSTANCE) {
      return compressedChunk;

    } else {
      return new SparseChunk<>(compressedChunk, infos.rowMapping);
    }
  }

  /**
   * Starts with null as the candidate and nullCount as the score, then keeps any value whose count
   * is strictly higher. When two values tie, the one the hash map iterator yields first wins.
   */
  private static Integer findMostFrequentValue(final TIntIntMap counts, final int nullCount) {
    Integer mostUsedValue = null;
    int mostUsedValueCount = nullCount;
    final TIntIntIterator iterator = counts.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      final int count = iterator.value();
      final int value = iterator.key();
      if (count > mostUsedValueCount) {
        mostUsedValueCount = count;
        mostUsedValue = value;
      }
    }
    return mostUsedValue;
  }

  /**
   * @return The frequent value chunk holding the rows that differ from the implicit value.
   */
  private static IChunk<Integer> createFrequentValueChunk(
      final IChunk<Integer> chunk,
      final int newChunkSize,
      final int[] arrayMapping,
      final IRowMapping rowMapping,
      final int implicitValue,
      final int implicitValueCount,
      final int nullCount,
      final IChunkFactory<Integer> factory) {
    // The explicit rows are the kept rows that are null or differ from the implicit value. For 6
    // rows [7,7,3,7,null,7] with implicit 7 counted 4 times, underlyingSize is 2.
    final int underlyingSize = arrayMapping.length / 2 - implicitValueCount;
    // The mapping kind is chosen by comparing estimated sizes, using the source capacity for the
    // column layout.
    final IRowMapping.IWritableRowMapping newMapping =
        createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    // Holds pairs of source row and compact row, in the same two-int layout as arrayMapping.
    final int[] transferMapping = new int[2 * underlyingSize];
    // Source rows are used directly as keys of newMapping. That works only when each source row
    // equals its destination row, which the identity mapping guarantees.
    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
          + "alongside sparse compression");
    }
    int mappedRow = 0;
    // Continuing the example, row 2 maps to compact row 0 and row 4 maps to compact row 1, giving
    // transferMapping [2,0,4,1]. Implicit rows get no mapping entry at all.
    for (int i = 0; i < arrayMapping.length / 2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index : i;
      // The null test comes first, so readInt is never called on a null row.
      if (chunk.isNull(index) || chunk.readInt(index) != implicitValue) {
        newMapping.map(index, mappedRow);
        transferMapping[2 * mappedRow] = index;
        transferMapping[2 * mappedRow + 1] = mappedRow;
        ++mappedRow;
      }
    }
    assert mappedRow == underlyingSize;

    // Copies the explicit values out of the source into a fresh chunk of exactly underlyingSize
    // rows.
    final IChunk<Integer> underlyingChunk = factory.createChunk(underlyingSize);
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);
    // Rewrites each pair's source to its destination, so [2,0,4,1] becomes [0,0,1,1]. The result
    // is an identity mapping over the compact chunk, as the recursive compress call below expects.
    for (int index = 0; index < underlyingSize; ++index) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }
    // The compact chunk is compressed again through its own compress method, so its contents may
    // end up in any of the layouts chosen here.
    final IChunk<Integer> compressedUnderlyingChunk = underlyingChunk.compress(
        IdentityRowMapping.INSTANCE,
        transferMapping,
        underlyingSize,
        factory);
    // The source chunk builds the final frequent-value chunk. The last flag tells it whether any
    // kept row was null.
    return chunk.createFrequentValueChunk(
        newChunkSize,
        implicitValue,
        compressedUnderlyingChunk,
        newMapping,
        nullCount > 0);
  }

  /**
   * Same shape as the int scan result, with long bounds and counts keyed by long.
   */
  @Data
  private static class ChunkInfoLong {

    long max;
    long min;
    int nullCount;
    final TLongIntMap counts;
    final int[] arrayMapping;
    final IRowMapping rowMapping;
  }

  /**
   * Compress the input chunk to reduce the memory used. The compression chooses between a single
   * value chunk, a frequent value chunk, an order reduction (with an offset when needed), a not
   * nullable chunk and a sparse chunk, depending on the data in the chunk.
   *
   * @return The created chunk (or delegate created chunk) from the compression.
   */
  public static IChunk<Long> compressChunkLong(
      IChunkLong chunk,
      IRowMapping mapping,
      int[] arrayMapping,
      int newChunkSize,
      IChunkFactory<Long> defaultChunkCreator) {

    // The gathered statistics and the decision order match the int path, except that order
    // reduction targets an int-backed chunk.
    final ChunkInfoLong infos = scanChunkInfoLong(chunk, arrayMapping, mapping);

    // An empty selection also lands here, because both sides of the test are zero.
    if (canDoSingleNullValueCompression(infos)) {
      return new ChunkSingleObject<>(newChunkSize, null);
    }
    if (canDoSingleValueCompression(infos)) {
      return new ChunkSingleLong(newChunkSize, infos.max);
    }

    // The width of max - min as a long. It is 64 when any row is null or when the delta overflows
    // a long.
    final int bitsUsed =
        infos.nullCount == 0 && canComputeDelta(infos.max, infos.min)
            ? Long.SIZE - Long.numberOfLeadingZeros(infos.max - infos.min)
            : Long.SIZE;
    assert bitsUsed > 0;
    // Unlike the int path, the raw bit width itself serves as the order. It feeds the memory
    // estimate and also decides order reduction.
    final int newChunkOrder = bitsUsed;
    final Option<Long> frequentValues = canDoFrequentLongValueCompression(
        infos,
        chunk,
        newChunkSize,
        newChunkOrder);
    if (frequentValues.isOk()) {
      return doFrequentValueLongCompression(chunk, newChunkSize, infos, frequentValues.get(), defaultChunkCreator);
    }
    // Long order reduction stores into an int chunk, so it is chosen only when the delta needs
    // fewer than 32 bits.
    if (canDoOrderReductionLongCompression(newChunkOrder, chunk)) {
      return doOrderReductionLongCompression(chunk, newChunkSize, bitsUsed, infos, defaultChunkCreator);
    }
    if (canDoNullValueCompression(infos, chunk)) {
      final IChunk<Long> compressed = ((IChunkNullable) chunk).compressAsNotNullable(
          mapping,
          arrayMapping,
          newChunkSize,
          defaultChunkCreator);
      // If the same instance comes back, no not-nullable copy was made, and sparse compression
      // follows.
      if (compressed != chunk) {
        return compressed;
      }
    }
    return chunk.sparseChunkCompression(
        mapping,
        arrayMapping,
        newChunkSize,
        chunk.getChunkCreatorForSparse(defaultChunkCreator));
  }

  /**
   * The same pass as the int scan, reading with readLong and starting the bounds at the long
   * sentinels.
   */
  private static ChunkInfoLong scanChunkInfoLong(
      final IChunk<Long> chunk,
      final int[] arrayMapping,
      final IRowMapping rowMapping) {

    // counts keys are the long values themselves, so each distinct long counts separately.
    final ChunkInfoLong info = new ChunkInfoLong(new TLongIntHashMap(), arrayMapping, rowMapping);

    info.max = Long.MIN_VALUE;
    info.min = Long.MAX_VALUE;
    info.nullCount = 0;
    for (int index = 0; index < arrayMapping.length; index = index + 2) {
      final int row = arrayMapping[index];
      if (chunk.isNull(row)) {
        info.nullCount = info.nullCount + 1;
      } else {
        final long value = chunk.readLong(row);

        info.counts.adjustOrPutValue(value, 1, 1);

        info.max = Math.max(info.max, value);
        info.min = Math.min(info.min, value);
      }
    }

    return info;
  }

  private static boolean canDoSingleNullValueCompression(final ChunkInfoLong infos) {
    // Two ints per kept row, so this holds exactly when every kept row is null, or when the
    // selection is empty.
    return 2 * infos.nullCount == infos.arrayMapping.length;
  }

  private static boolean canDoSingleValueCompression(final ChunkInfoLong infos) {
    // min equals max only after at least one non-null value was read.
    return infos.nullCount == 0 && infos.min == infos.max;
  }

  /**
   * The same checks as for ints, using the LONG property bit and the bit width in place of the
   * order.
   */
  private static Option<Long> canDoFrequentLongValueCompression(
      final ChunkInfoLong infos,
      final IChunk<?> chunk,
      final int newChunkSize,
      final int newChunkOrder) {

    if (infos.rowMapping != IdentityRowMapping.INSTANCE) {
      //frequent chunks require that frequent chunks always map row index, not values
      //if we have a sparse mapping, we thus cannot compress to a frequent value chunk.
      return Option.empty();
    }

    if (allowFrequencyCompressionFor(FrequencyCompressionType.LONG)) {
      if (hasTooManyDistinctValues(infos.counts.size(), newChunkSize)) {
        return Option.empty();
      }
      // Nulls win ties against values, as in every findMostFrequentValue variant.
      final Long value = findMostFrequentValue(infos.counts, infos.nullCount);
      final int frequentValueCount = value == null ? infos.nullCount : infos.counts.get(value.longValue());
      if (hasEnoughRecordsWithFrequentValue(newChunkSize, frequentValueCount) && //
          willReduceMemoryFootPrintWithFrequencyCompression(
              newChunkOrder,
              ((infos.arrayMapping.length / 2) - frequentValueCount),
              chunk.capacity())) {
        return Option.ok(value);
      }
    }
    return Option.empty();
  }

  private static boolean canDoOrderReductionLongCompression(final int newChunkOrder, final IChunkLong chunk) {
    // A delta under 2^31 is what lets each value - min be narrowed to an int without loss. For
    // example, min 1_000_000_000_000 and max 1_000_000_001_000 give a delta of 1000 and 10 bits.
    return newChunkOrder < Integer.SIZE;
  }

  private static boolean canDoNullValueCompression(final ChunkInfoLong infos, final IChunk<?> chunk) {
    return infos.nullCount == 0 && chunk instanceof IChunkNullable;
  }

  /**
   * Picks the null builder or the value builder. The value builder also receives the value's own
   * count from the scan.
   */
  private static IChunk<Long> doFrequentValueLongCompression(
      final IChunk<Long> chunk,
      final int newChunkSize,
      final ChunkInfoLong infos,
      final Long frequentValue,
      final IChunkFactory<Long> defaultChunkCreator) {
    if (frequentValue == null) {
      return createFrequentNullChunk(
          chunk,
          newChunkSize,
          infos.arrayMapping,
          infos.rowMapping,
          infos.nullCount,
          defaultChunkCreator);

    } else {
      return createFrequentValueChunk(
          chunk,
          newChunkSize,
          infos.arrayMapping,
          infos.rowMapping,
          frequentValue.longValue(),
          infos.counts.get(frequentValue.longValue()),
          infos.nullCount,
          defaultChunkCreator);
    }
  }

  /**
   * Stores value - min for each kept row in a positive-integer chunk of bitsUsed bits, at the
   * destination row of each pair. The result is then exposed as a long chunk.
   */
  private static IChunk<Long> doOrderReductionLongCompression(
      final IChunkLong chunk,
      final int newChunkSize,
      final int bitsUsed,
      final ChunkInfoLong infos,
      final IChunkFactory<Long> defaultChunkCreator) {

    // bitsUsed is below 64 only for null-free input, and the loop reads every row with readLong.
    assert infos.nullCount == 0;

    final IChunkPrimitiveInteger compressed =
        defaultChunkCreator
            .getChunkAllocator()
            .allocateChunkPositiveInteger(newChunkSize, bitsUsed)
            .getInternalChunk();
    for (int i = 0; i < infos.arrayMapping.length; i += 2) {
      // The int cast cannot drop bits, because order reduction required max - min to fit in fewer
      // than 32 bits.
      compressed.writeInt(
          infos.arrayMapping[i + 1],
          (int) (chunk.readLong(infos.arrayMapping[i]) - infos.min));
    }

    final IChunk<Long> compressedChunk;
    // The int storage has to be exposed as IChunk<Long> either way: WrapperChunkInteger when there
    // is no offset, ChunkOffsetLong otherwise.
    if (infos.min == 0l) {
      compressedChunk = new WrapperChunkInteger(compressed);
    } else {
      compressedChunk = new ChunkOffsetLong(compressed, infos.min);
    }

    // A non-identity row mapping is kept next to the compact chunk through SparseChunk.
    if (infos.rowMapping == IdentityRowMapping.INSTANCE) {
      return compressedChunk;

    } else {
      return new SparseChunk<>(compressedChunk, infos.rowMapping);
    }
  }

  /**
   * Strictly higher counts replace the candidate, so null, scored by nullCount, survives a tie.
   */
  private static Long findMostFrequentValue(final TLongIntMap counts, final int nullCount) {
    Long mostUsedValue = null;
    int mostUsedValueCount = nullCount;
    final TLongIntIterator iterator = counts.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      final int count = iterator.value();
      final long value = iterator.key();
      if (count > mostUsedValueCount) {
        mostUsedValueCount = count;
        mostUsedValue = value;
      }
    }
    return mostUsedValue;
  }

  /**
   * @return The frequent value chunk holding the rows that differ from the implicit value.
   */
  private static IChunk<Long> createFrequentValueChunk(
      final IChunk<Long> chunk,
      final int newChunkSize,
      final int[] arrayMapping,
      final IRowMapping rowMapping,
      final long implicitValue,
      final int implicitValueCount,
      final int nullCount,
      final IChunkFactory<Long> factory) {
    // Explicit rows are the kept rows minus those equal to the implicit long. Nulls stay explicit
    // because they were never counted as the implicit value.
    final int underlyingSize = arrayMapping.length / 2 - implicitValueCount;
    final IRowMapping.IWritableRowMapping newMapping =
        createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[2 * underlyingSize];
    // newMapping is keyed by source rows, which requires source and destination rows to coincide.
    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
          + "alongside sparse compression");
    }
    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length / 2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index : i;
      // The null test comes first, so readLong is never called on a null row.
      if (chunk.isNull(index) || chunk.readLong(index) != implicitValue) {
        newMapping.map(index, mappedRow);
        transferMapping[2 * mappedRow] = index;
        transferMapping[2 * mappedRow + 1] = mappedRow;
        ++mappedRow;
      }
    }
    assert mappedRow == underlyingSize;

    final IChunk<Long> underlyingChunk = factory.createChunk(underlyingSize);
    // Copies only the explicit rows, in the order they were met, into the compact chunk.
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);
    // Turns each pair into compact row to compact row, giving the identity mapping the recursive
    // compress call expects.
    for (int index = 0; index < underlyingSize; ++index) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }
    final IChunk<Long> compressedUnderlyingChunk = underlyingChunk.compress(
        IdentityRowMapping.INSTANCE,
        transferMapping,
        underlyingSize,
        factory);
    // The final flag records whether any kept row was null.
    return chunk.createFrequentValueChunk(
        newChunkSize,
        implicitValue,
        compressedUnderlyingChunk,
        newMapping,
        nullCount > 0);
  }

  /**
   * Float and double scans record only null and value counts, since no bit-width reduction is
   * tried for them.
   */
  @Data
  private static class ChunkInfoFloat {

    int nullCount;
    final TFloatIntMap counts;
    final int[] arrayMapping;
    final IRowMapping rowMapping;
  }

  /**
   * Compress the input chunk to reduce the memory used. The compression chooses between a single
   * value chunk, a frequent value chunk, a not nullable chunk and a sparse chunk, depending on the
   * data in the chunk.
   *
   * @return The created chunk (or delegate created chunk) from the compression.
   */
  public static IChunk<Float> compressChunkFloat(
      IChunkFloat chunk,
      IRowMapping mapping,
      int[] arrayMapping,
      int newChunkSize,
      IChunkFactory<Float> defaultChunkCreator) {

    /* Compression Algorithm as a decision tree based on the chunk state. */

    final ChunkInfoFloat infos = scanChunkInfoFloat(chunk, arrayMapping, mapping);

    // Also true for an empty selection, where both the null count and the mapping length are zero.
    if (canDoSingleNullValueCompression(infos)) {
      return new ChunkSingleObject<>(newChunkSize, null);
    }
    if (canDoSingleValueCompression(infos)) {
      // counts has exactly one key here, so a single advance reaches it.
      final TFloatIntIterator it = infos.counts.iterator();
      it.advance();
      final float singleValue = it.key();
      return new ChunkSingleFloat(newChunkSize, singleValue);
    }

    // The full 32 bits act as the per-value cost in the memory estimate.
    final int newChunkOrder = Float.SIZE;
    final Option<Float> frequentValues =
        canDoFrequentFloatValueCompression(infos, chunk, newChunkSize, newChunkOrder);
    // An ok Option holding null selects the frequent-null builder.
    if (frequentValues.isOk()) {
      return doFrequentValueFloatCompression(chunk, newChunkSize, infos, frequentValues.get(), defaultChunkCreator);
    }
    // A not-nullable copy is the only remaining size reduction for floats before sparse
    // compression.
    if (canDoNullValueCompression(infos, chunk)) {
      final IChunk<Float> compressed =
          ((IChunkNullable) chunk).compressAsNotNullable(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
      if (compressed != chunk) {
        return compressed;
      }
    }
    return chunk.sparseChunkCompression(
        mapping,
        arrayMapping,
        newChunkSize,
        chunk.getChunkCreatorForSparse(defaultChunkCreator));
  }

  /**
   * Reads the source rows at even indexes. Non-null floats are counted by value and nulls are only
   * tallied.
   */
  private static ChunkInfoFloat scanChunkInfoFloat(
      final IChunk<Float> chunk,
      final int[] arrayMapping,
      final IRowMapping rowMapping) {
    final ChunkInfoFloat info = new ChunkInfoFloat(new TFloatIntHashMap(), arrayMapping, rowMapping);

    info.nullCount = 0;
    for (int index = 0; index < arrayMapping.length; index = index + 2) {
      final int row = arrayMapping[index];
      if (chunk.isNull(row)) {
        info.nullCount = info.nullCount + 1;
      } else {
        final float value = chunk.readFloat(row);
        info.counts.adjustOrPutValue(value, 1, 1);
      }
    }
    return info;
  }

  private static boolean canDoSingleNullValueCompression(final ChunkInfoFloat infos) {
    return 2 * infos.nullCount == infos.arrayMapping.length;
  }

  private static boolean canDoSingleValueCompression(final ChunkInfoFloat infos) {
    // Without min and max, a single value is recognised as exactly one distinct key in counts with
    // no nulls.
    return infos.nullCount == 0 && infos.counts.size() == 1;
  }

  /**
   * The same checks as for ints, using the FLOAT property bit and a fixed 32-bit cost.
   */
  private static Option<Float> canDoFrequentFloatValueCompression(
      final ChunkInfoFloat infos, final IChunk<?> chunk, final int newChunkSize, final int newChunkOrder) {

    if(infos.rowMapping != IdentityRowMapping.INSTANCE){
      //frequent chunks require that frequent chunks always map row index, not values
      //if we have a sparse mapping, we thus cannot compress to a frequent value chunk.
      return Option.empty();
    }

    if (allowFrequencyCompressionFor(FrequencyCompressionType.FLOAT)) {
      if (hasTooManyDistinctValues(infos.counts.size(), newChunkSize)) {
        return Option.empty();
      }
      // Null, scored by nullCount, is kept unless some float occurs strictly more often.
      final Float value = findMostFrequentValue(infos.counts, infos.nullCount);
      final int frequentValueCount = value == null ? infos.nullCount : infos.counts.get(value.floatValue());
      if (hasEnoughRecordsWithFrequentValue(newChunkSize, frequentValueCount) && //
          willReduceMemoryFootPrintWithFrequencyCompression(
              newChunkOrder,
              ((infos.arrayMapping.length / 2) - frequentValueCount),
              chunk.capacity())) {
        return Option.ok(value);
      }
    }
    return Option.empty();
  }

  private static boolean canDoNullValueCompression(final ChunkInfoFloat infos, final IChunk<?> chunk) {
    // Only null-free chunks that implement IChunkNullable can have null support dropped.
    return infos.nullCount == 0 && chunk instanceof IChunkNullable;
  }

  /**
   * A null frequent value becomes the frequent-null chunk. Any other value is passed with its
   * scanned count.
   */
  private static IChunk<Float> doFrequentValueFloatCompression(
      final IChunk<Float> chunk,
      final int newChunkSize,
      final ChunkInfoFloat infos,
      final Float frequentValue,
      final IChunkFactory<Float> defaultChunkCreator) {
    if (frequentValue == null) {
      return createFrequentNullChunk(
          chunk,
          newChunkSize,
          infos.arrayMapping,
          infos.rowMapping,
          infos.nullCount,
          defaultChunkCreator);

    } else {
      return createFrequentValueChunk(
          chunk,
          newChunkSize,
          infos.arrayMapping,
          infos.rowMapping,
          frequentValue.floatValue(),
          infos.counts.get(frequentValue.floatValue()),
          infos.nullCount,
          defaultChunkCreator);
    }
  }

  /**
   * Keeps the first candidate with the highest count, starting from null with score nullCount.
   */
  private static Float findMostFrequentValue(final TFloatIntMap counts, final int nullCount) {
    Float mostUsedValue = null;
    int mostUsedValueCount = nullCount;
    final TFloatIntIterator iterator = counts.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      final int count = iterator.value();
      final float value = iterator.key();
      if (count > mostUsedValueCount) {
        mostUsedValueCount = count;
        mostUsedValue = value;
      }
    }
    return mostUsedValue;
  }

  /**
   * @return The frequent value chunk holding the rows that differ from the implicit value.
   */
  private static IChunk<Float> createFrequentValueChunk(
      final IChunk<Float> chunk,
      final int newChunkSize,
      final int[] arrayMapping,
      final IRowMapping rowMapping,
      final float implicitValue,
      final int implicitValueCount,
      final int nullCount,
      final IChunkFactory<Float> factory) {
    // The explicit row count is the kept rows minus those equal to the implicit float.
    final int underlyingSize = arrayMapping.length / 2 - implicitValueCount;
    final IRowMapping.IWritableRowMapping newMapping =
        createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[2 * underlyingSize];
    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
          + "alongside sparse compression");
    }
    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length / 2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index : i;
      // Rows are compared with the primitive != operator after the null test, so readFloat is
      // never called on a null row.
      if (chunk.isNull(index) || chunk.readFloat(index) != implicitValue) {
        newMapping.map(index, mappedRow);
        transferMapping[2 * mappedRow] = index;
        transferMapping[2 * mappedRow + 1] = mappedRow;
        ++mappedRow;
      }
    }
    assert mappedRow == underlyingSize;

    // The compact chunk holds only the explicit rows, in scan order.
    final IChunk<Float> underlyingChunk = factory.createChunk(underlyingSize);
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);
    // Rewrites the pairs into compact-row identity form for the recursive compress call.
    for (int index = 0; index < underlyingSize; ++index) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }
    final IChunk<Float> compressedUnderlyingChunk = underlyingChunk.compress(
        IdentityRowMapping.INSTANCE,
        transferMapping,
        underlyingSize,
        factory);
    // The final flag tells the frequent chunk whether any kept row was null.
    return chunk.createFrequentValueChunk(
        newChunkSize,
        implicitValue,
        compressedUnderlyingChunk,
        newMapping,
        nullCount > 0);
  }

  /**
   * Scan result for doubles, holding a null count and a count per distinct double.
   */
  @Data
  private static class ChunkInfoDouble {

    int nullCount;
    final TDoubleIntMap counts;
    final int[] arrayMapping;
    final IRowMapping rowMapping;
  }

  /**
   * Compress the input chunk to reduce the memory used. The compression chooses between a single
   * value chunk, a frequent value chunk, a not nullable chunk and a sparse chunk, depending on the
   * data in the chunk.
   *
   * @return The created chunk (or delegate created chunk) from the compression.
   */
  public static IChunk<Double> compressChunkDouble(
      IChunkDouble chunk,
      IRowMapping mapping,
      int[] arrayMapping,
      int newChunkSize,
      IChunkFactory<Double> defaultChunkCreator) {

    /* Compression Algorithm as a decision tree based on the chunk state. */

    final ChunkInfoDouble infos = scanChunkInfoDouble(chunk, arrayMapping, mapping);
    // Also true for an empty selection.
    if (canDoSingleNullValueCompression(infos)) {
      return new ChunkSingleObject<>(newChunkSize, null);
    }
    if (canDoSingleValueCompression(infos)) {
      // The single key in counts is the value shared by every kept row.
      final TDoubleIntIterator it = infos.counts.iterator();
      it.advance();
      final double singleValue = it.key();
      return new ChunkSingleDouble(newChunkSize, singleValue);
    }

    // 64 bits per value are used as the cost in the memory estimate.
    final int newChunkOrder = Double.SIZE;
    final Option<Double> frequentValues =
        canDoFrequentDoubleValueCompression(infos, chunk, newChunkSize, newChunkOrder);
    if (frequentValues.isOk()) {
      return doFrequentValueDoubleCompression(chunk, newChunkSize, infos, frequentValues.get(), defaultChunkCreator);
    }
    // Drops null support when no kept row is null and the chunk implements IChunkNullable.
    if (canDoNullValueCompression(infos, chunk)) {
      final IChunk<Double> compressed =
          ((IChunkNullable) chunk).compressAsNotNullable(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
      if (compressed != chunk) {
        return compressed;
      }
    }
    return chunk.sparseChunkCompression(
        mapping,
        arrayMapping,
        newChunkSize,
        chunk.getChunkCreatorForSparse(defaultChunkCreator));
  }

  /**
   * Reads the source rows at even indexes. Non-null doubles are counted by value and nulls are
   * only tallied.
   */
  private static ChunkInfoDouble scanChunkInfoDouble(
      final IChunk<Double> chunk,
      final int[] arrayMapping,
      final IRowMapping rowMapping) {
    final ChunkInfoDouble info = new ChunkInfoDouble(new TDoubleIntHashMap(), arrayMapping, rowMapping);

    info.nullCount = 0;
    for (int index = 0; index < arrayMapping.length; index = index + 2) {
      final int row = arrayMapping[index];
      if (chunk.isNull(row)) {
        info.nullCount = info.nullCount + 1;
      } else {
        final double value = chunk.readDouble(row);
        info.counts.adjustOrPutValue(value, 1, 1);
      }
    }
    return info;
  }

  private static boolean canDoSingleNullValueCompression(final ChunkInfoDouble infos) {
    return 2 * infos.nullCount == infos.arrayMapping.length;
  }

  private static boolean canDoSingleValueCompression(final ChunkInfoDouble infos) {
    // A single value means exactly one distinct key in counts and no nulls.
    return infos.nullCount == 0 && infos.counts.size() == 1;
  }

  /**
   * The same checks as for ints, using the DOUBLE property bit and a fixed 64-bit cost.
   */
  private static Option<Double> canDoFrequentDoubleValueCompression(
      final ChunkInfoDouble infos, final IChunk<?> chunk, final int newChunkSize, final int newChunkOrder) {

    if(infos.rowMapping != IdentityRowMapping.INSTANCE){
      //frequent chunks require that frequent chunks always map row index, not values
      //if we have a sparse mapping, we thus cannot compress to a frequent value chunk.
      return Option.empty();
    }

    if (allowFrequencyCompressionFor(FrequencyCompressionType.DOUBLE)) {
      if (hasTooManyDistinctValues(infos.counts.size(), newChunkSize)) {
        return Option.empty();
      }
      // Null, scored by nullCount, stays the candidate unless some double occurs strictly more
      // often.
      final Double value = findMostFrequentValue(infos.counts, infos.nullCount);
      final int frequentValueCount = value == null ? infos.nullCount : infos.counts.get(value.doubleValue());
      if (hasEnoughRecordsWithFrequentValue(newChunkSize, frequentValueCount) && //
          willReduceMemoryFootPrintWithFrequencyCompression(
              newChunkOrder,
              ((infos.arrayMapping.length / 2) - frequentValueCount),
              chunk.capacity())) {
        return Option.ok(value);
      }
    }
    return Option.empty();
  }

  private static boolean canDoNullValueCompression(final ChunkInfoDouble infos, final IChunk<?> chunk) {
    return infos.nullCount == 0 && chunk instanceof IChunkNullable;
  }

  /**
   * Null selects the frequent-null builder. Any other value is passed together with its count from
   * the scan.
   */
  private static IChunk<Double> doFrequentValueDoubleCompression(
      final IChunk<Double> chunk,
      final int newChunkSize,
      final ChunkInfoDouble infos,
      final Double frequentValue,
      final IChunkFactory<Double> defaultChunkCreator) {
    if (frequentValue == null) {
      return createFrequentNullChunk(
          chunk,
          newChunkSize,
          infos.arrayMapping,
          infos.rowMapping,
          infos.nullCount,
          defaultChunkCreator);

    } else {
      return createFrequentValueChunk(
          chunk,
          newChunkSize,
          infos.arrayMapping,
          infos.rowMapping,
          frequentValue.doubleValue(),
          infos.counts.get(frequentValue.doubleValue()),
          infos.nullCount,
          defaultChunkCreator);
    }
  }

  /**
   * Strictly higher counts replace the candidate, so between equal counts the first seen stays.
   */
  private static Double findMostFrequentValue(final TDoubleIntMap counts, final int nullCount) {
    Double mostUsedValue = null;
    int mostUsedValueCount = nullCount;
    final TDoubleIntIterator iterator = counts.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      final int count = iterator.value();
      final double value = iterator.key();
      if (count > mostUsedValueCount) {
        mostUsedValueCount = count;
        mostUsedValue = value;
      }
    }
    return mostUsedValue;
  }

  /**
   * @return The frequent value chunk holding the rows that differ from the implicit value.
   */
  private static IChunk<Double> createFrequentValueChunk(
      final IChunk<Double> chunk,
      final int newChunkSize,
      final int[] arrayMapping,
      final IRowMapping rowMapping,
      final double implicitValue,
      final int implicitValueCount,
      final int nullCount,
      final IChunkFactory<Double> factory) {
    // Explicit rows are the kept rows minus those equal to the implicit double.
    final int underlyingSize = arrayMapping.length / 2 - implicitValueCount;
    final IRowMapping.IWritableRowMapping newMapping =
        createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[2 * underlyingSize];
    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
          + "alongside sparse compression");
    }
    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length / 2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index : i;
      // Null rows are kept explicit, and the null test prevents readDouble on them.
      if (chunk.isNull(index) || chunk.readDouble(index) != implicitValue) {
        newMapping.map(index, mappedRow);
        transferMapping[2 * mappedRow] = index;
        transferMapping[2 * mappedRow + 1] = mappedRow;
        ++mappedRow;
      }
    }
    assert mappedRow == underlyingSize;

    final IChunk<Double> underlyingChunk = factory.createChunk(underlyingSize);
    // Copies the explicit rows out of the source into the compact chunk.
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);
    // Turns the pairs into identity pairs over the compact chunk.
    for (int index = 0; index < underlyingSize; ++index) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }
    final IChunk<Double> compressedUnderlyingChunk = underlyingChunk.compress(
        IdentityRowMapping.INSTANCE,
        transferMapping,
        underlyingSize,
        factory);
    // The source chunk wraps the compressed compact chunk, the implicit value and the mapping into
    // the result.
    return chunk.createFrequentValueChunk(
        newChunkSize,
        implicitValue,
        compressedUnderlyingChunk,
        newMapping,
        nullCount > 0);
  }

  /**
   * counts relies on the values' equals and hashCode, which decide both the distinct count and the
   * single-value test.
   */
  @Data
  private static class ChunkInfoObject<K> {

    int nullCount;
    final TObjectIntMap<K> counts;
    final int[] arrayMapping;
    final IRowMapping rowMapping;
  }

  /**
   * Compress the input chunk to reduce the memory used. The compression chooses between a single
   * value chunk, a frequent value chunk and a sparse chunk, depending on the data in the chunk.
   *
   * @return The created chunk (or delegate created chunk) from the compression.
   */
  public static <K> IChunk<K> compressChunkObject(
      IChunk<K> chunk,
      IRowMapping mapping,
      int[] arrayMapping,
      int newChunkSize,
      IChunkFactory<K> defaultChunkCreator) {

    /* Compression Algorithm as a decision tree based on the chunk state. */

    final ChunkInfoObject<K> infos = scanChunkInfoObject(chunk, arrayMapping, mapping);
    // Also true for an empty selection.
    if (canDoSingleNullValueCompression(infos)) {
      return new ChunkSingleObject<>(newChunkSize, null);
    }
    // There are no nulls and exactly one distinct value, so the iterator's only key is that value.
    if (canDoSingleValueCompression(infos)) {
      final TObjectIntIterator<K> it = infos.counts.iterator();
      it.advance();
      final K singleValue = it.key();
      final IChunk<K> chunkSingleValue;
      // A lone Boolean value gets the boolean-specific single chunk. The unchecked cast holds
      // because K is Boolean in that case.
      if (singleValue instanceof Boolean) {
        chunkSingleValue =(IChunk<K>) new ChunkSingleBoolean(newChunkSize, ((Boolean)singleValue).booleanValue());
      } else {
        chunkSingleValue = new ChunkSingleObject<>(newChunkSize,singleValue);
      }
      return chunkSingleValue;
    }

    // Objects are costed at 64 bits per value in the memory estimate, the same as doubles.
    final int newChunkOrder = Double.SIZE;
    final Option<K> frequentValues =
        canDoFrequentObjectValueCompression(infos, chunk, newChunkSize, newChunkOrder);
    // An ok Option holding null makes null the implicit value.
    if (frequentValues.isOk()) {
      return doFrequentValueObjectCompression(chunk, newChunkSize, infos, frequentValues.get(), defaultChunkCreator);
    }
    // Object chunks have no order reduction or not-nullable step, so anything not handled above
    // goes to sparse compression.
    return chunk.sparseChunkCompression(
        mapping,
        arrayMapping,
        newChunkSize,
        chunk.getChunkCreatorForSparse(defaultChunkCreator));
  }

  /**
   * Reads the source rows at even indexes. Non-null values are counted as hash keys and nulls are
   * only tallied.
   */
  private static <K> ChunkInfoObject<K> scanChunkInfoObject(
      final IChunk<K> chunk,
      final int[] arrayMapping,
      final IRowMapping rowMapping) {
    final ChunkInfoObject<K> info = new ChunkInfoObject<>(new TObjectIntHashMap<>(), arrayMapping, rowMapping);

    info.nullCount = 0;
    for (int index = 0; index < arrayMapping.length; index = index + 2) {
      final int row = arrayMapping[index];
      if (chunk.isNull(row)) {
        info.nullCount = info.nullCount + 1;
      } else {
        final K value = chunk.read(row);
        info.counts.adjustOrPutValue(value, 1, 1);
      }
    }
    return info;
  }

  private static <K> boolean canDoSingleNullValueCompression(final ChunkInfoObject<K> infos) {
    return 2 * infos.nullCount == infos.arrayMapping.length;
  }

  private static <K> boolean canDoSingleValueCompression(final ChunkInfoObject<K> infos) {
    // Exactly one distinct key and no nulls means every kept row holds that key.
    return infos.nullCount == 0 && infos.counts.size() == 1;
  }

  /**
   * The same checks as for ints, using the OBJECT property bit and a fixed 64-bit cost.
   */
  private static <K> Option<K> canDoFrequentObjectValueCompression(
      final ChunkInfoObject<K> infos, final IChunk<?> chunk, final int newChunkSize, final int newChunkOrder) {

    if(infos.rowMapping != IdentityRowMapping.INSTANCE){
      //frequent chunks require that frequent chunks always map row index, not values
      //if we have a sparse mapping, we thus cannot compress to a frequent value chunk.
      return Option.empty();
    }

    if (allowFrequencyCompressionFor(FrequencyCompressionType.OBJECT)) {
      if (hasTooManyDistinctValues(infos.counts.size(), newChunkSize)) {
        return Option.empty();
      }
      // Null, scored by nullCount, stays the candidate unless some value occurs strictly more
      // often.
      final K value = findMostFrequentValue(infos.counts, infos.nullCount);
      // A non-null value's count comes from the map, so it depends on the value's equals and
      // hashCode.
      final int frequentValueCount = value == null ? infos.nullCount : infos.counts.get(value);
      if (hasEnoughRecordsWithFrequentValue(newChunkSize, frequentValueCount) && //
          willReduceMemoryFootPrintWithFrequencyCompression(
              newChunkOrder,
              ((infos.arrayMapping.length / 2) - frequentValueCount),
              chunk.capacity())) {
        return Option.ok(value);
      }
    }
    return Option.empty();
  }

  /**
   * Null selects the frequent-null builder. Any other value is passed with its count from the
   * scan.
   */
  private static <K> IChunk<K> doFrequentValueObjectCompression(
      final IChunk<K> chunk,
      final int newChunkSize,
      final ChunkInfoObject<K> infos,
      final K frequentValue,
      final IChunkFactory<K> defaultChunkCreator) {
    if (frequentValue == null) {
      return createFrequentNullChunk(
          chunk,
          newChunkSize,
          infos.arrayMapping,
          infos.rowMapping,
          infos.nullCount,
          defaultChunkCreator);

    } else {
      return createFrequentValueChunk(
          chunk,
          newChunkSize,
          infos.arrayMapping,
          infos.rowMapping,
          frequentValue,
          infos.counts.get(frequentValue),
          infos.nullCount,
          defaultChunkCreator);
    }
  }

  /**
   * Keeps the first key whose count is strictly above every earlier score, starting from null with
   * nullCount.
   */
  private static <K> K findMostFrequentValue(final TObjectIntMap<K> counts, final int nullCount) {
    K mostUsedValue = null;
    int mostUsedValueCount = nullCount;
    final TObjectIntIterator<K> iterator = counts.iterator();
    while (iterator.hasNext()) {
      iterator.advance();
      final int count = iterator.value();
      final K value = iterator.key();
      if (count > mostUsedValueCount) {
        mostUsedValueCount = count;
        mostUsedValue = value;
      }
    }
    return mostUsedValue;
  }

  /**
   * @return The frequent value chunk holding the rows that differ from the implicit value.
   */
  private static <K> IChunk<K> createFrequentValueChunk(
      final IChunk<K> chunk,
      final int newChunkSize,
      final int[] arrayMapping,
      final IRowMapping rowMapping,
      final K implicitValue,
      final int implicitValueCount,
      final int nullCount,
      final IChunkFactory<K> factory) {
    // Explicit rows are the kept rows minus those equal to the implicit object.
    final int underlyingSize = arrayMapping.length / 2 - implicitValueCount;
    final IRowMapping.IWritableRowMapping newMapping =
        createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[2 * underlyingSize];
    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
          + "alongside sparse compression");
    }
    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length / 2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index : i;
      // Objects.equals keeps a row whenever its read value differs from the implicit one, and a
      // null read never equals the non-null implicit value.
      if (!Objects.equals(chunk.read(index), implicitValue)) {
        newMapping.map(index, mappedRow);
        transferMapping[2 * mappedRow] = index;
        transferMapping[2 * mappedRow + 1] = mappedRow;
        ++mappedRow;
      }
    }
    assert mappedRow == underlyingSize;

    final IChunk<K> underlyingChunk = factory.createChunk(underlyingSize);
    // Copies the explicit rows out of the source into the compact chunk.
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);
    // Makes the pairs identity pairs over the compact chunk for the recursive compress call.
    for (int index = 0; index < underlyingSize; ++index) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }
    final IChunk<K> compressedUnderlyingChunk = underlyingChunk.compress(
        IdentityRowMapping.INSTANCE,
        transferMapping,
        underlyingSize,
        factory);
    // The source chunk builds the frequent-value chunk around the compact data and the mapping.
    return chunk.createFrequentValueChunk(
        newChunkSize,
        implicitValue,
        compressedUnderlyingChunk,
        newMapping,
        nullCount > 0);
  }

  /**
   * @return The frequent value chunk where null is the implicit value.
   */
  private static <K> IChunk<K> createFrequentNullChunk(
      final IChunk<K> chunk,
      final int newChunkSize,
      final int[] arrayMapping,
      final IRowMapping rowMapping,
      final int nullCount,
      final IChunkFactory<K> factory) {
    // Nulls are the implicit value here, so the explicit rows are exactly the non-null ones. For
    // rows [null,4,null,null] there is one explicit row, and transferMapping is [1,0] before the
    // rewrite and [0,0] after it.
    final int underlyingSize = arrayMapping.length / 2 - nullCount;
    final IRowMapping.IWritableRowMapping newMapping =
        createFrequentMapping(newChunkSize, underlyingSize, chunk.capacity());
    final int[] transferMapping = new int[2 * underlyingSize];
    // newMapping is keyed by source rows, which needs source and destination rows to coincide.
    if (rowMapping != IdentityRowMapping.INSTANCE) {
      throw new IllegalStateException("Frequent Value compression should never be performed"
          + "alongside sparse compression");
    }
    int mappedRow = 0;
    for (int i = 0; i < arrayMapping.length / 2; i++) {
      final int index = arrayMapping[2 * i];
      assert arrayMapping[2 * i + 1] == index;
      // Only non-null rows get an entry, so every unmapped row reads back as the implicit null.
      if (!chunk.isNull(index)) {
        newMapping.map(index, mappedRow);
        transferMapping[2 * mappedRow] = index;
        transferMapping[2 * mappedRow + 1] = mappedRow;
        ++mappedRow;
      }
    }
    assert mappedRow == underlyingSize;

    final IChunk<K> underlyingChunk = factory.createChunk(underlyingSize);
    // Copies the non-null rows into the compact chunk in scan order.
    Chunks.bind(chunk, underlyingChunk).transfer(transferMapping, underlyingSize);
    for (int index = 0; index < underlyingSize; ++index) {
      transferMapping[2 * index] = transferMapping[2 * index + 1];
    }
    // The compact chunk holds no nulls, so its own compression may pick a not-nullable or narrower
    // layout.
    final IChunk<K> compressedUnderlyingChunk = underlyingChunk.compress(
        IdentityRowMapping.INSTANCE,
        transferMapping,
        underlyingSize,
        factory);

    // null is passed as the implicit value, and the flag reports whether any kept row was null.
    return chunk.createFrequentValueChunk(newChunkSize, null, compressedUnderlyingChunk, newMapping, nullCount > 0);
  }

  /**
   * @param order Order of the source chunk
   * @param explicitValuesCount Number of rows with values different from the
   *                            frequent value
   * @param currentChunkSize Size of the source chunk
   * @return true if storing the mapping and the frequent value chunk saves enough memory
   * compared to storing the source chunk.
   */
  private static boolean willReduceMemoryFootPrintWithFrequencyCompression(
      int order,
      int explicitValuesCount,
      int currentChunkSize) {
    // Compares the source cost, order times capacity, with the estimated mapping size plus order
    // times the explicit rows. It accepts when the saving is at least a quarter of the source cost
    // and at least 8192, or at least 400 * 1024 regardless of the ratio. For example, order 32,
    // capacity 1024 and 100 explicit rows give a source cost of 32768, and a mapping estimate of
    // 4000 leaves a saving of 25568, a gain near 0.78, which passes.
    final long mappingSize = predictMappingSize(explicitValuesCount, currentChunkSize);
    // The long cast keeps the product of order and explicit rows from wrapping before it is added.
    final long frequentChunkFootPrint = mappingSize + (long)order * explicitValuesCount;
    final int chunkFootPrint = order * currentChunkSize;
    long footPrintReduction = chunkFootPrint - frequentChunkFootPrint;
    // The gain is the fraction of the source cost that would be saved. A negative reduction yields
    // a negative gain and fails the first test.
    float compressionGain = (float) footPrintReduction / chunkFootPrint;
    return (compressionGain >= 0.25f && footPrintReduction >= 8192)
        || footPrintReduction >= 400 * 1024;
  }

  /**
   * Builds a HashMapRowMapping sized for the explicit rows when its estimate is below that of a
   * ColumnIntegerRowMapping over the whole source capacity. Otherwise it builds the column
   * mapping.
   */
  private static IRowMapping.IWritableRowMapping createFrequentMapping(int newChunkSize, int underlyingSize,
      int initialChunkSize) {
    if (preferHashMapMapping(underlyingSize, initialChunkSize)) {
      return new HashMapRowMapping(underlyingSize, newChunkSize);
    }
    return new ColumnIntegerRowMapping(initialChunkSize);
  }

  private static boolean preferHashMapMapping(int underlyingSize, int initialChunkSize) {
    // Both estimates come from the mapping classes' static estimateSize methods, so this choice
    // follows their sizing.
    return ColumnIntegerRowMapping.estimateSize(initialChunkSize) > HashMapRowMapping.estimateSize(underlyingSize);
  }

  /**
   * Makes the same choice as createFrequentMapping, so the memory estimate prices the mapping that
   * would actually be built.
   */
  private static long predictMappingSize(int explicitValuesCount, int initialChunkSize) {
    if (preferHashMapMapping(explicitValuesCount, initialChunkSize)) {
      return HashMapRowMapping.estimateSize(explicitValuesCount);
    } else {
      return ColumnIntegerRowMapping.estimateSize(initialChunkSize);
    }
  }

  private static boolean hasTooManyDistinctValues(int counts, int newChunkSize) {
    // counts excludes nulls. With an example ratio of 0.75 and 1000 rows, 250 or more distinct
    // values rule frequent compression out.
    return counts >= newChunkSize * (1 - Chunks.getFrequencyCompressionRatio());
  }

  private static boolean hasEnoughRecordsWithFrequentValue(int newChunkSize,
      int frequentValueCount) {
    // With the same example ratio of 0.75 and 1000 rows, the frequent value, or null, must fill at
    // least 750 rows.
    return frequentValueCount >= newChunkSize * Chunks.getFrequencyCompressionRatio();
  }

  private static boolean allowFrequencyCompressionFor(FrequencyCompressionType type) {
    // The property is fetched on every call rather than cached here.
    final int controlWord = getFrequencyCompressionWord();
    return type.isEnabled(controlWord);
  }

  /**
   * @return An int used as a bit field indicating the data format on which frequency compression can be done.
   */
  public static int getFrequencyCompressionWord() {
    // DEFAULT_COMPRESSIONS is passed as the fallback when the property has no value.
    return PropertyRegistry.getInteger(
        IxdaRoProperty.ENABLED_FREQUENCY_COMPRESSIONS_PROPERTY,
        FrequencyCompressionType.DEFAULT_COMPRESSIONS);
  }

  /**
   * Returns <code>true</code> if the delta between two ints does not overFlow.
   *
   * @param high high value
   * @param low low value
   * @return  <code>true</code> if high - low will NOT overflow
   */
  private static boolean canComputeDelta(int high, int low) {
    // Callers pass the max and min of at least one non-null value, so high is never below low.
    assert high >= low;

    // Negating MIN_VALUE overflows back to itself, so this case is decided from high alone before
    // -low is used.
    if (low == Integer.MIN_VALUE) {
      return high <= 0;
    }

    final int delta = high - low;

    // high - low is evaluated as high + (-low). Such a sum overflows only when both operands share
    // a sign that the result lacks, which sets the sign bit of both xors. For high 2_000_000_000
    // and low -2_000_000_000, the delta wraps to -294967296, both xors are negative and the result
    // is false. For 17 and 10, the delta 7 passes.
    return (((-low) ^ delta) & (high ^ delta)) >= 0;
  }

  /**
   * Returns <code>true</code> if the delta between two longs does not overFlow.
   *
   * @param high high value
   * @param low low value
   * @return  <code>true</code> if high - low will NOT overflow
   */
  private static boolean canComputeDelta(long high, long low) {
    // The long scan sets bounds only from non-null values, so high is at least low whenever this
    // is called.
    assert high >= low;

    // -Long.MIN_VALUE overflows to itself, so this case is settled from high before any negation.
    if (low == Long.MIN_VALUE) {
      return high <= 0L;
    }

    final long delta = high - low;

    // The same sign test as the int version: the result is false only when -low and high share a
    // sign that the wrapped delta does not.
    return (((-low) ^ delta) & (high ^ delta)) >= 0L;
  }
}
