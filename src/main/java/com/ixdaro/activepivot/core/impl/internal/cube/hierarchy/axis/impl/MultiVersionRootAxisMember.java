/*
 * Root of a multi-version axis tree, with discriminator and name "root", no parent, and a first
 * range starting at epoch 0. Its level info reports ordinal -1, which puts it above every real
 * level. The root claims to exist at any single epoch and refuses to be closed. When a hierarchy
 * is rewritten, the inherited recursion runs unchanged, but spawn yields a new root in place of an
 * ordinary member, so the rebuilt tree keeps a root at its top.
 */
package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.internal.collections.impl.Range;

import jakarta.annotation.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.LongUnaryOperator;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/** Root axis member defining the dimension of the root of the multi-version axis. */
public final class MultiVersionRootAxisMember extends MultiVersionAxisMember {

  /**
   * @param hierarchyInfo The information about the hierarchy.
   * @param comparator The comparator for sorting children in trees.
   * @param deepestLevelOrdinal The ordinal of the deepest level on which to create children nodes.
   */
  public MultiVersionRootAxisMember(
      IHierarchyInfo hierarchyInfo, IComparator<Object> comparator, int deepestLevelOrdinal) {
    // Because the root ordinal is -1, the inherited constructor builds a sorted children map
    // whenever deepestLevelOrdinal is 0 or more, and the initial range is [0, Long.MAX_VALUE].
    super("root", "root", 0L, new RootLevelInfo(hierarchyInfo), null, comparator, deepestLevelOrdinal);
  }

  @Override
  public boolean exists(long epoch) {
    // Ignores the ranges for single-epoch checks, while the inherited two-epoch exists still tests
    // the ranges.
    return true;
  }

  @Override
  public boolean setEndEpoch(long epoch) {
    // The root's open range can never be closed; any call fails, with the member and the epoch in
    // the message.
    throw new IllegalStateException(this + " " + epoch);
  }

  @Override
  protected MultiVersionRootAxisMember rewriteMembers(
      LongUnaryOperator epochMapper,
      List<ILevelInfo> newLevels,
      @Nullable MultiVersionAxisMember parent,
      BiConsumer<MultiVersionAxisMember, MultiVersionAxisMember> afterMemberCreation) {
    // The cast holds because the inherited rewriteMembers returns what spawn built, and spawn here
    // always builds a root.
    return (MultiVersionRootAxisMember)
        super.rewriteMembers(epochMapper, newLevels, parent, afterMemberCreation);
  }

  /** {@inheritDoc} Forces parent to be {@code null}. */
  @Override
  protected MultiVersionRootAxisMember spawn(
      final List<ILevelInfo> levels,
      final int levelOrdinal,
      final Range[] newRanges,
      final IComparator<Object> comparator,
      final MultiVersionAxisMember parent) {
    // levelOrdinal and parent are ignored; the hierarchy info comes from the first new level, so
    // levels must not be empty, and the deepest ordinal is levels.size() - 1.
    final MultiVersionRootAxisMember newMember =
        new MultiVersionRootAxisMember(
            levels.get(0).getHierarchyInfo(), comparator, levels.size() - 1);
    // Replaces the [0, Long.MAX_VALUE] range set by the constructor with the already mapped
    // ranges.
    newMember.ranges = newRanges;
    return newMember;
  }

  /** {@link ILevelInfo} implementation for {@link MultiVersionRootAxisMember}. */
  @RequiredArgsConstructor
  protected static class RootLevelInfo implements ILevelInfo {

    /**
     * Only the hierarchy info and the ordinal are answered; every other accessor throws.
     */
    private static final long serialVersionUID = 60_100L;

    @Getter private final IHierarchyInfo hierarchyInfo;

    @Override
    public String getName() {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getSelectionField() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Properties getProperties() {
      throw new UnsupportedOperationException();
    }

    @Override
    public int getOrdinal() {
      // -1 sorts before level 0, which is what the constructor's comparison with
      // deepestLevelOrdinal relies on.
      return -1;
    }

    @Override
    public IComparator<Object> getComparator() {
      throw new UnsupportedOperationException();
    }

    @Override
    public String getDefaultFormatter() {
      throw new UnsupportedOperationException();
    }

    @Override
    public ClassificationType getClassificationType() {
      throw new UnsupportedOperationException();
    }

    @Override
    public LevelType getLevelType() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Map<String, IProperty> getMemberProperties() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Object getUnknownMemberDiscriminator() {
      throw new UnsupportedOperationException();
    }

    @Override
    public IFieldType getDataType() {
      throw new UnsupportedOperationException();
    }

    @Override
    public Function<String, Object> getNameToDiscriminatorConverter() {
      throw new UnsupportedOperationException();
    }

    @Override
    public LevelIdentifier getIdentifier() {
      throw new UnsupportedOperationException();
    }
  }
}
