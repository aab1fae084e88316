package com.ixdaro.tech.partitioning.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.tech.chunks.api.arrays.IPositionalReader;
import com.ixdaro.tech.partitioning.api.function.IntIntFunction;
import com.ixdaro.tech.partitioning.internal.IPartitioning;
import com.ixdaro.tech.partitioning.internal.impl.APartitioningWithCartesianAsSubPartitioning.CartesianSubPartitioning;
import com.ixdaro.tech.partitioning.internal.visitor.SinglePartitioning;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntIntHashMap;
import gnu.trove.map.hash.TIntObjectHashMap;

import org.junit.jupiter.api.Test;

/** The partition a partitioning chooses for a row, and the partitions implied by another partitioning. */
class PartitioningTest {

  private static final IntIntFunction IDENTITY = PartitioningUtil.IdentityFunction.INSTANCE;

  @Test
  void aSinglePartitioningPutsARowInThePartitionOfItsValue() {
    // Field 1 modulo 4: row(0, 10) gives 10 mod 4 = 2, row(9, 7) gives 7 mod 4 = 3, and a field
    // value of 13 can only fall in partition 1.
    final IPartitioning modulo = new SinglePartitioning(1, PartitioningUtil.createModuloFunction(4));
    assertThat(modulo.getPartitionId(row(0, 10))).isEqualTo(2);
    assertThat(modulo.getPartitionId(row(9, 7))).isEqualTo(3);
    assertThat(modulo.getPossiblePartitionIds(new int[] {1}, new int[] {13}).toArray()).containsExactly(1);
    // With the identity function, the partition id is the field value itself.
    assertThat(new SinglePartitioning(0, IDENTITY).getPartitionId(row(42))).isEqualTo(42);
  }

  @Test
  void aCartesianProductPartitionsOnTheCoordinatesOfAllItsFields() {
    // Field 0 is partitioned by its value and field 1 by parity. Rows that agree on both
    // coordinates share a partition, e.g. (5, 3) and (5, 7).
    final CartesianProductPartitioning partitioning = new CartesianProductPartitioning(
        new int[] {0, 1}, new IntIntFunction[] {IDENTITY, PartitioningUtil.createModuloFunction(2)});
    final int p1 = partitioning.getPartitionId(row(5, 3));
    final int p2 = partitioning.getPartitionId(row(6, 3));
    assertThat(partitioning.getPartitionId(row(5, 7))).isEqualTo(p1);
    assertThat(p2).isNotEqualTo(p1);
    assertThat(partitioning.getPartitionId(row(5, 4))).isNotIn(p1, p2);
    // The coordinates are the per-field partition ids: value 6, and 3 mod 2 = 1.
    assertThat(partitioning.getPartitionCoordinates(p2)).containsExactly(6, 1);
    // Only the field partitioned by its value has a value per partition.
    final TIntIntMap byValue = partitioning.getPartitionedByValueMap(p2);
    assertThat(byValue.keys()).containsExactly(0);
    assertThat(byValue.get(0)).isEqualTo(6);
  }

  @Test
  void aHierarchicalPartitioningFollowsTheNodeOfTheDecisionValue() {
    // Value 7 of field 0 has a single partition; other values are partitioned by value and by
    // field 1 modulo 2.
    final TIntObjectMap<APartitioningNode> children = new TIntObjectHashMap<>();
    // A child keyed by a value of field 0 replaces the root's partitioning for rows holding that
    // value.
    children.put(7, SinglePartitionPartitioningNode.INSTANCE);
    final PartitioningNode root = new PartitioningNode(
        new int[] {0, 1}, new IntIntFunction[] {IDENTITY, PartitioningUtil.createModuloFunction(2)}, children, null);
    final HierarchicalPartitioning partitioning =
        HierarchicalPartitioning.from(CartesianSubPartitioning.EMPTY_INSTANCE, root);

    // Rows with value 7 share one partition whatever field 1 holds. Other values split on value
    // and parity, so (8, 3) and (8, 5) match while (8, 4) and (9, 3) do not.
    final int single = partitioning.getPartitionId(row(7, 3));
    assertThat(partitioning.getPartitionId(row(7, 4))).isEqualTo(single);
    final int odd = partitioning.getPartitionId(row(8, 3));
    assertThat(partitioning.getPartitionId(row(8, 5))).isEqualTo(odd);
    assertThat(odd).isNotEqualTo(single);
    assertThat(partitioning.getPartitionId(row(8, 4))).isNotIn(single, odd);
    assertThat(partitioning.getPartitionId(row(9, 3))).isNotIn(single, odd);
  }

  @Test
  void aFinerPartitioningImpliesACoarserOneAndGivesItsPartition() {
    final IPartitioning modulo4 = new SinglePartitioning(0, PartitioningUtil.createModuloFunction(4));
    final IPartitioning modulo8 = new SinglePartitioning(10, PartitioningUtil.createModuloFunction(8));
    final IPartitioning modulo3 = new SinglePartitioning(10, PartitioningUtil.createModuloFunction(3));
    // No-entry key and value are -1, so an unmapped field reads as -1 rather than Trove's default
    // 0, which would be read as field 0.
    final TIntIntMap fieldMapping = new TIntIntHashMap(1, 0.5f, -1, -1);
    // Field 10 of the other partitionings corresponds to field 0 of modulo4.
    fieldMapping.put(10, 0);

    // 4 divides 8, so knowing a value modulo 8 fixes it modulo 4. 3 does not divide 4, so modulo 3
    // implies nothing about modulo 4.
    assertThat(modulo4.isImpliedBy(modulo8, fieldMapping)).isTrue();
    assertThat(modulo4.isImpliedBy(modulo3, fieldMapping)).isFalse();
    // The values of partition 5 of the modulo 8 are all in partition 1 of the modulo 4.
    assertThat(modulo4.getPartitionId(modulo8, fieldMapping, 5)).isEqualTo(1);
    // The constant partitioning is implied even by modulo 3, which implies nothing about modulo 4.
    assertThat(ConstantPartitioning.INSTANCE.isImpliedBy(modulo3, fieldMapping)).isTrue();
  }

  @Test
  void aMultiFieldsModuloNodeTranslatesThroughAMappingThatReordersItsFields() {
    // The node has no per-value functions, so its partitions come only from the modulo over fields
    // 1 and 2.
    final PartitioningNodeWithMultiFieldsModulo node = new PartitioningNodeWithMultiFieldsModulo(
        new int[] {1, 2}, new IntIntFunction[0],
        new MultipleFieldsModuloPartitioning.MultipleFieldsModuloFunction(
            new int[] {1, 2}, PartitioningUtil.createModuloFunction(4)),
        new TIntObjectHashMap<>(), null, false);
    final TIntIntMap fieldMapping = new TIntIntHashMap();
    // The mapping reverses the order: field 1 becomes 5 and field 2 becomes 3.
    fieldMapping.put(1, 5);
    fieldMapping.put(2, 3);

    final PartitioningNodeWithMultiFieldsModulo translated =
        (PartitioningNodeWithMultiFieldsModulo) node.translate(fieldMapping);
    // The node's fields come out as 3 then 5, unlike the function's fields checked below.
    assertThat(translated.getFields()).containsExactly(3, 5);
    // The function keeps the field order its hash depends on.
    assertThat(translated.getMultipleFieldsModuloFunction().getFields()).containsExactly(5, 3);
  }

  /** A row whose field {@code i} holds {@code values[i]}. */
  private static IPositionalReader row(final int... values) {
    // Every field holds an int, widened to whatever type is asked for. The row has no nulls and
    // cannot be read as booleans.
    return new IPositionalReader() {
      @Override
      public boolean isNull(final int position) {
        return false;
      }

      @Override
      public Object read(final int position) {
        // Boxes to Integer, so read() of any field gives an Integer.
        return values[position];
      }

      @Override
      public int readInt(final int position) {
        return values[position];
      }

      @Override
      public long readLong(final int position) {
        return values[position];
      }

      @Override
      public float readFloat(final int position) {
        return values[position];
      }

      @Override
      public double readDouble(final int position) {
        return values[position];
      }

      @Override
      public boolean readBoolean(final int position) {
        throw new UnsupportedOperationException();
      }
    };
  }
}
