/*
 * Orders IAxisMember, ILocation and Object[] coordinate paths along one hierarchy, level by level,
 * with one comparator per level. getDepth and getValue branch on the runtime type, so the three
 * kinds can be mixed within one sort. When one path is a prefix of the other, the deeper path
 * sorts first. LevelComparator compares a single level only, and serialization goes through a
 * Serializer proxy that rebuilds the comparator with the private constructor.
 */
package com.ixdaro.activepivot.core.ext.api.postprocessing.impl;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.ordering.IComparator;
import com.ixdaro.tech.core.internal.util.SerializationUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;

/**
 * {@link Comparator} implementation allowing to natively sort {@link IAxisMember}, {@link
 * ILocation}, and {@link Object} arrays of coordinates with respect to the ordering induced by a
 * hierarchy. Requires the {@link ILevelInfo#getComparator() level comparators}.
 *
 * <p>The default comparison is sufficient when sorting one hierarchy paths with the same depth
 * (i.e. locations where relevant hierarchy is slice).
 *
 * <p>To perform more advanced sorting (i.e. with paths of different depths), one can use the
 * helper methods {@link #getLevelComparator}, {@link #getDepth} and {@link #getValue}.
 */
@EqualsAndHashCode
public sealed class HierarchyComparator implements Comparator<Object>, Serializable
    permits ReverseHierarchyComparator {

  private static final long serialVersionUID = 60101L;

  /**
   * One comparator per level, indexed by 0-based depth; its size bounds how many levels compare()
   * looks at.
   */
  protected final List<IComparator<Object>> comparators;
  protected final IHierarchyInfo hierarchy;
  /**
   * The hierarchy ordinal minus one, used as the hierarchy index when reading ILocation depths and
   * coordinates.
   */
  protected final int hierarchyIdx;

  public HierarchyComparator(
      final IHierarchyInfo hierarchy, final List<? extends ILevelInfo> levels) {
    this(
        hierarchy,
        hierarchy.getOrdinal() - 1,
        levels.stream().map(ILevelInfo::getComparator).toList());
  }

  /** Constructor used when deserializing. */
  private HierarchyComparator(
      final IHierarchyInfo hierarchy,
      final int hierarchyIdx,
      final List<IComparator<Object>> comparators) {
    this.hierarchy = hierarchy;
    this.hierarchyIdx = hierarchyIdx;
    this.comparators = comparators;
  }

  @Override
  public int compare(final Object o1, final Object o2) {
    // Both depths are 0-based: a path of length 3 has depth 2.
    final int o1Depth = getDepth(o1);
    final int o2Depth = getDepth(o2);

    // Values are compared from the top level down, and the first level that differs decides the
    // result.
    for (int i = 0; i < this.comparators.size(); i++) {
      Object value1 = getValue(o1, i);
      Object value2 = getValue(o2, i);
      final int result = getLevelComparator(i).compare(value1, value2);
      if (result != 0) {
        return result;
      }
      // Equal up to the end of the shorter path: the deeper one sorts first. For [A] against
      // [A,B], depths are 0 and 1, so at i=0 Integer.compare(1, 0) is positive and [A] comes after
      // [A,B]. Equal depths give 0.
      if (o1Depth == i || o2Depth == i) {
        return Integer.compare(o2Depth, o1Depth);
      }
    }

    // Reached only when both paths go deeper than the last comparator and all compared levels are
    // equal.
    return 0;
  }

  public Comparator<Object> getLevelComparator(int i) {
    return this.comparators.get(i);
  }

  public int getDepth(Object o) {
    if (o instanceof IAxisMember member) {
      return member.getDepth();
    } else if (o instanceof ILocation location) {
      // The level depth is converted to a 0-based index to match IAxisMember and Object[] depths.
      return location.getLevelDepth(this.hierarchyIdx) - 1;
    } else if (o instanceof Object[] objects) {
      return objects.length - 1;
    }
    // Any other type is rejected, with the object's string form as the message.
    throw new IxdaRoRuntimeException(String.valueOf(o));
  }

  public Object getValue(Object o, int depth) {
    return getValue(o, this.hierarchyIdx, depth);
  }

  public static Object getValue(Object o, int hierarchyIdx, int depth) {
    if (o instanceof IAxisMember member) {
      // Climbs to the ancestor at the requested depth. A member already shallower than that depth
      // returns its own discriminator.
      while (member.getDepth() > depth) {
        member = member.getParent();
      }
      return member.getDiscriminator();
    } else if (o instanceof ILocation location) {
      return location.getCoordinate(hierarchyIdx, depth);
    } else if (o instanceof Object[] objects) {
      return objects[depth];
    }
    throw new IxdaRoRuntimeException(String.valueOf(o));
  }

  /**
   * The returned comparator keeps this comparator's hierarchy index and the comparator at
   * levelIdx, but ignores depth and looks only at that one level.
   */
  public Comparator<Object> createLevelComparator(int levelIdx) {
    return new LevelComparator(this.hierarchyIdx, levelIdx, this.comparators.get(levelIdx));
  }

  @AllArgsConstructor
  public static final class LevelComparator implements Comparator<Object> {

    private final int hierIdx;
    private final int levelIdx;
    private final Comparator<Object> underlyingComparator;

    @Override
    public int compare(Object o1, Object o2) {
      return this.underlyingComparator.compare(
          getValue(o1, this.hierIdx, this.levelIdx), getValue(o2, this.hierIdx, this.levelIdx));
    }
  }

  /**
   * Serialization writes a Serializer in place of this object, so fields are written through
   * writeExternal.
   */
  Object writeReplace() throws ObjectStreamException {
    return new Serializer(this);
  }

  private static class Serializer implements Externalizable {
    private HierarchyComparator hierarchyComparator;

    /** Required by {@link Externalizable}. */
    public Serializer() {}

    private Serializer(final HierarchyComparator hierarchyComparator) {
      this.hierarchyComparator = hierarchyComparator;
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
      // readExternal reads the hierarchy, the index and the comparators, and must use the same
      // order as the writes here.
      out.writeObject(this.hierarchyComparator.hierarchy);
      out.writeInt(this.hierarchyComparator.hierarchyIdx);
      SerializationUtil.writeExternalCollection(out, this.hierarchyComparator.comparators);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
      final var hierarchyInfo = (IHierarchyInfo) in.readObject();
      final int hierarchyIdx = in.readInt();
      final List<IComparator<Object>> comparators = new ArrayList<>();
      SerializationUtil.readExternalCollection(in, comparators);

      this.hierarchyComparator = new HierarchyComparator(hierarchyInfo, hierarchyIdx, comparators);
    }

    /**
     * Deserialization returns the rebuilt HierarchyComparator instead of the proxy.
     */
    public Object readResolve() {
      return this.hierarchyComparator;
    }
  }
}
