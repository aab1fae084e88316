package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.axis.impl;

import com.ixdaro.activepivot.core.impl.internal.util.impl.ACartesianProductMultiIterator;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisHierarchy;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IAxisMember;
import com.ixdaro.tech.core.internal.collections.ResettableIterator;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterator used to iterate over several hierarchies.
 *
 */
public class MultiHierarchyIterator
    extends ACartesianProductMultiIterator<IAxisMember[], IAxisMember>
    implements ResettableIterator<IAxisMember[]> {

  /** Set of hierarchies to iterate on. */
  protected final List<? extends IAxisHierarchy> hierarchies;

  // TODO Use only ints for the paths
  /** Set of paths corresponding to each hierarchy. */
  protected final List<Object[]> paths;

  /** Buffered return value. */
  protected final IAxisMember[] valuesBuffer;

  /**
   * Create an iterator, considering only the members defined in each hierarchy using the
   * corresponding path to constraint each one of them.
   *
   * @param hierarchies The hierarchies to iterate.
   * @param paths The path iterated in each hierarchy.
   */
  public MultiHierarchyIterator(
      final List<? extends IAxisHierarchy> hierarchies, final List<Object[]> paths) {
    super(hierarchies.size()); // Reset done later
    // Each hierarchy must have a matching path at the same index. This check runs only when
    // assertions are enabled.
    assert hierarchies.size() == paths.size();
    this.hierarchies = hierarchies;
    this.paths = paths;
    // The buffer is allocated once and reused on every call to next.
    this.valuesBuffer = createCurrentValuesArray(this.numIterators);
    // init runs here, only after the paths and hierarchies are set, because it creates the
    // per-hierarchy iterators from them.
    init();
  }

  @Override
  public void reset() {
    init();
  }

  @Override
  protected IAxisMember[] createCurrentValuesArray(final int length) {
    return new IAxisMember[length];
  }

  @Override
  public IAxisMember[] next() {
    if (!this.hasNext) {
      throw new NoSuchElementException();
    }
    // Every call returns the same array object, so its content is overwritten by the next call;
    // callers must copy it to keep a combination.
    IAxisMember[] values = this.valuesBuffer;
    // The copy is taken before moveToNext, because moveToNext changes currentValues.
    System.arraycopy(this.currentValues, 0, values, /*pos*/ 0, this.numIterators);
    this.hasNext = moveToNext();
    return values;
  }

  @Override
  protected Iterator<? extends IAxisMember> createIterator(int idx) {
    return hierarchies.get(idx).membersIterator(paths.get(idx));
  }

}
