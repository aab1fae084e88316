package com.ixdaro.activepivot.copper.private_.graph.visitor.impl;

import com.ixdaro.activepivot.copper.internal.ContextUtils;
import com.ixdaro.activepivot.copper.internal.operation.function.ConstantCopperFunction;
import com.ixdaro.activepivot.copper.internal.operation.function.ICopperFunction;
import com.ixdaro.activepivot.copper.internal.operation.function.ReaderCopperFunction;
import com.ixdaro.activepivot.copper.private_.measure.CalculatedMeasure;
import com.ixdaro.activepivot.copper.private_.measure.ConstantValueMeasure;
import com.ixdaro.activepivot.copper.private_.operation.function.ACopperFunction;
import com.ixdaro.activepivot.copper.private_.operation.operator.ICopperOperator;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.ACopperTreeRewriter;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperNode;
import com.ixdaro.activepivot.core.impl.internal.copper.measure.CopperTree;
import com.ixdaro.activepivot.core.impl.private_.util.impl.AObjectRecordReader;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContext;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;
import com.ixdaro.tech.core.api.cell.IWritableCell;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.cell.impl.MultiTypeCell;
import com.ixdaro.tech.records.api.IRecordFormat;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.internal.impl.RecordFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import lombok.EqualsAndHashCode;

/**
 * A {@link ACopperTreeRewriter tree rewriter} that merges a {@link CalculatedMeasure} with the
 * calculations it reads that are not published on their own (unnamed calculated measures and
 * constants): the merged measure reads only the other measures, and one post-processor evaluates
 * the whole expression.
 */
public class CalculatedMeasureMerger extends ACopperTreeRewriter {

  /**
   * Constructs a new {@link CalculatedMeasureMerger}.
   *
   * @param context the context in which the tree rewriting occurs
   */
  public CalculatedMeasureMerger(final IInternalCopperContext context) {
    super(context);
  }

  @Override
  protected CopperNode visitAndGetNewNode(final CopperNode node, final CopperTree tree) {
    final CalculatedMeasure measure =
        ContextUtils.getTypedMeasureOrNull(node.getMeasure(), CalculatedMeasure.class);
    // Returns null when there is nothing to merge: not a calculated measure, or no operand is an
    // unpublished calculation or constant.
    if (measure == null || measure.getDependencies().stream().noneMatch(this::isMerged)) {
      return null;
    }
    // Filled across the whole merged expression, so the merged measure declares every leaf,
    // context value and hierarchy any merged part needs.
    final List<IInternalCopperMeasure> leaves = new ArrayList<>();
    final Set<Class<? extends IContextValue>> contextDependencies = new HashSet<>();
    final Set<HierarchyIdentifier> hierarchyDependencies = new HashSet<>();
    final ICopperFunction function =
        toMergedFunction(measure, leaves, contextDependencies, hierarchyDependencies);
    // The top measure's metadata, settings, type and operator name are kept, so the merged measure
    // stands in for it.
    final CalculatedMeasure merged = CalculatedMeasure.Factory.INSTANCE.create(
        measure.getMetadata(),
        measure.getContinuousQueryHandlerParameters(),
        measure.getDesignatedType(),
        new MergeOperator(measure.getOperator().name(), function, hierarchyDependencies),
        leaves,
        contextDependencies);
    return node.spawn(merged);
  }

  /**
   * An operand is merged into the measure reading it when it is a calculation or a constant that
   * is not published on its own.
   */
  private boolean isMerged(final IInternalCopperMeasure operand) {
    return (operand instanceof CalculatedMeasure || operand instanceof ConstantValueMeasure)
        && !ContextUtils.shouldBePublished(operand);
  }

  /**
   * Builds the function of a calculated measure whose operands are replaced: a merged operand by
   * its own function, any other by a reader of its value among the leaves.
   */
  private ICopperFunction toMergedFunction(
      final CalculatedMeasure measure,
      final List<IInternalCopperMeasure> leaves,
      final Set<Class<? extends IContextValue>> contextDependencies,
      final Set<HierarchyIdentifier> hierarchyDependencies) {
    contextDependencies.addAll(measure.getExplicitContextDependencies());
    hierarchyDependencies.addAll(measure.getOperator().getHierarchyDependencies());
    final List<IInternalCopperMeasure> operands = measure.getDependencies();
    // Built on the original operands; MergeCopperFunction then feeds this function the results of
    // the operand functions, position by position.
    final ICopperFunction function =
        measure.getOperator().toFunction(context, operands, context.getMeasureType(measure));
    // With no operands there is nothing to replace, so the function is used as it is.
    if (operands.isEmpty()) {
      return function;
    }
    final List<ICopperFunction> operandFunctions = new ArrayList<>(operands.size());
    for (final IInternalCopperMeasure operand : operands) {
      operandFunctions.add(toOperandFunction(operand, leaves, contextDependencies, hierarchyDependencies));
    }
    // Example: A = B + m1, with B = m1 * 2 and B and the constant 2 unpublished. Leaves become
    // [m1]; A's operand 0 is B's merged function (reader 0 times constant 2) and operand 1 is
    // reader 0.
    return new MergeCopperFunction(function, operandFunctions);
  }

  private ICopperFunction toOperandFunction(
      final IInternalCopperMeasure operand,
      final List<IInternalCopperMeasure> leaves,
      final Set<Class<? extends IContextValue>> contextDependencies,
      final Set<HierarchyIdentifier> hierarchyDependencies) {
    if (isMerged(operand)) {
      // A constant becomes a constant function and adds no leaf.
      if (operand instanceof ConstantValueMeasure constant) {
        return new ConstantCopperFunction(constant.getValue(), context.getMeasureType(constant));
      }
      return toMergedFunction(
          (CalculatedMeasure) operand, leaves, contextDependencies, hierarchyDependencies);
    }
    // indexOf matches by equals, so an operand read several times, even by different merged
    // measures, takes a single leaf and index.
    int index = leaves.indexOf(operand);
    if (index < 0) {
      index = leaves.size();
      leaves.add(operand);
    }
    return new ReaderCopperFunction(index, context.getMeasureType(operand));
  }

  /**
   * The operator of a merged measure: it gives the function built when merging.
   */
  protected static class MergeOperator implements ICopperOperator {

    /** The name of the operator of the measure that was merged. */
    protected final String name;

    /** The merged function. */
    protected final ICopperFunction function;

    /** The hierarchies read by the merged operators. */
    protected final Collection<HierarchyIdentifier> hierarchyDependencies;

    /**
     * The hierarchy set is kept as given, not copied.
     */
    protected MergeOperator(
        final String name,
        final ICopperFunction function,
        final Collection<HierarchyIdentifier> hierarchyDependencies) {
      this.name = name;
      this.function = function;
      this.hierarchyDependencies = hierarchyDependencies;
    }

    @Override
    public ICopperFunction toFunction(
        final IInternalCopperContext context,
        final List<IInternalCopperMeasure> operands,
        final int suggestedOutputType) {
      // The operands and suggested type are ignored: the function was already built against the
      // merged measure's leaves.
      return this.function;
    }

    @Override
    public String name() {
      return this.name;
    }

    @Override
    public Collection<HierarchyIdentifier> getHierarchyDependencies() {
      return this.hierarchyDependencies;
    }

    /** The merged measures were validated before being merged. */
    @Override
    public void validate(final IInternalCopperContext context) {}
  }

  /**
   * Evaluates a function on the results of other functions: operand {@code i} of the function
   * reads the result of function {@code i} of {@link #getOperands()}, all evaluated on the same
   * values.
   */
  @EqualsAndHashCode(callSuper = false)
  public static class MergeCopperFunction extends ACopperFunction {

    private static final long serialVersionUID = 1L;

    /** The function applied to the results of the operands. */
    protected final ICopperFunction function;

    /** The functions giving the operands of {@link #function}. */
    protected final List<ICopperFunction> operands;

    public MergeCopperFunction(final ICopperFunction function, final List<ICopperFunction> operands) {
      this.function = function;
      this.operands = operands;
    }

    /**
     * @return the functions giving the operands
     */
    public List<ICopperFunction> getOperands() {
      return this.operands;
    }

    @Override
    public int getOutputType() {
      return this.function.getOutputType();
    }

    @Override
    public void init(final IActivePivot activePivot) {
      this.function.init(activePivot);
      this.operands.forEach(operand -> operand.init(activePivot));
    }

    @Override
    public void evaluate(
        final ILocation location,
        final IRecordReader values,
        final IContext context,
        final IWritableCell result) {
      // Cells are allocated per call, since several threads evaluate the same function.
      final MultiTypeCell[] cells = new MultiTypeCell[this.operands.size()];
      // Every operand function is evaluated on the same values (the leaves); the result of operand
      // i lands in cells[i].
      for (int i = 0; i < cells.length; i++) {
        cells[i] = MultiTypeCell.empty();
        this.operands.get(i).evaluate(location, values, context, cells[i]);
      }
      // Operand i of the function reads cells[i] through OperandValues.
      this.function.evaluate(location, new OperandValues(cells), context, result);
    }
  }

  /** The results of the operand functions, read as one record. */
  private static final class OperandValues extends AObjectRecordReader {

    /**
     * One cell per operand function, in operand order.
     */
    private final MultiTypeCell[] cells;

    private OperandValues(final MultiTypeCell[] cells) {
      this.cells = cells;
    }

    @Override
    public int size() {
      return this.cells.length;
    }

    @Override
    public IRecordFormat getFormat() {
      // One object field per operand, named by its index.
      final String[] names = new String[this.cells.length];
      final int[] types = new int[this.cells.length];
      for (int i = 0; i < names.length; i++) {
        names[i] = String.valueOf(i);
        // Object fields, since each operand's result can have any type.
        types[i] = Types.TYPE_OBJECT;
      }
      return new RecordFormat(names, types);
    }

    @Override
    public boolean isNull(final int position) {
      // Positions are not checked; one outside the operands throws ArrayIndexOutOfBoundsException.
      return this.cells[position].isNull();
    }

    @Override
    public Object read(final int position) {
      return this.cells[position].read();
    }

    @Override
    public int readInt(final int position) {
      return this.cells[position].readInt();
    }

    @Override
    public long readLong(final int position) {
      return this.cells[position].readLong();
    }

    @Override
    public float readFloat(final int position) {
      return this.cells[position].readFloat();
    }

    @Override
    public double readDouble(final int position) {
      return this.cells[position].readDouble();
    }

    @Override
    public boolean readBoolean(final int position) {
      return this.cells[position].readBoolean();
    }
  }
}
