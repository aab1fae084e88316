package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import com.ixdaro.activepivot.core.intf.api.cube.IActivePivot;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.location.IPointLocationReader;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.ITransformProcedure;
import com.ixdaro.activepivot.core.intf.internal.formula.IOperand;
import com.ixdaro.activepivot.core.intf.internal.formula.IOperator;
import com.ixdaro.activepivot.core.intf.private_.formula.IFormula;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.records.api.IRecordReader;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Implementation for {@link IFormula} that only accepts arithmetic operands and operators.
 */
public class ArithmeticFormula extends Formula {

	/** UID */
	private static final long serialVersionUID = 7927250162612361051L;

	/**
	 * Constructor.
	 *
	 * @param pivot The pivot to which this formula is associated.
	 * @param measuresProvider Measures provider
	 * @param formulaExpression The string expression of the formula.
	 */
	public ArithmeticFormula(
			final IActivePivot pivot,
			final IMeasuresProvider measuresProvider,
			final String formulaExpression) {
		super(pivot, measuresProvider, formulaExpression);
	}

	/**
	 * Constructor for a sub formula.
	 *
	 * @param pivot The pivot to which this formula is associated.
	 * @param measuresProvider Measures provider
	 * @param formulaExpression The string expression of the formula.
	 * @param parentFormulaMap Parsed sub formulas from the parent.
	 */
	protected ArithmeticFormula(
			final IActivePivot pivot,
			final IMeasuresProvider measuresProvider,
			final String formulaExpression,
			final Map<String, Formula> parentFormulaMap) {
		super(pivot, measuresProvider, formulaExpression, parentFormulaMap);
	}

	@Override
	public Set<String> getUnderlyingMeasures() {
		// A set, so a measure used several times or in nested sub formulas appears once.
		final Set<String> underlyings = new HashSet<>();
		for (final Object member : this.members) {
			if (member instanceof IOperand) {
				final IOperand operand = (IOperand) member;
				underlyings.addAll(operand.getUnderlyingMeasures());
			} else if (member instanceof IFormula) {
				final IFormula subFormula = (IFormula) member;
				underlyings.addAll(subFormula.getUnderlyingMeasures());
			}
		}
		return underlyings;
	}

	@Override
	protected Formula createSubFormula(
			final String subFormulaString,
			final Map<String, Formula> formulaMap) {
		// Sub formulas stay arithmetic, so the operand and operator restrictions also apply inside
		// parentheses.
		return new ArithmeticFormula(this.pivotReference.get(), this.measuresProvider, subFormulaString, formulaMap);
	}

	/**
	 * Returns a new transformation procedure
	 *
	 * @param formula Pre-compiled formula
	 * @param location Input location
	 * @param retriever Aggregates retriever
	 *
	 * @return New transformation procedure
	 */
	@Override
	protected ITransformProcedure createTransformProcedure(final CompiledFormula formula, final ILocation location, final IAdvancedAggregatesRetriever retriever) {
		return new MdxTransformationProcedure(formula, location, retriever);
	}

	@Override
	protected IOperand parseOperand(final String operandErrorString) {
		final IOperand operand = super.parseOperand(operandErrorString);
		// Only numeric literals, null and aggregated values are allowed; any other operand type is
		// rejected when the formula is parsed.
		if (!(operand instanceof OperandDouble) && !(operand instanceof OperandFloat) && !(operand instanceof OperandInt) && !(operand instanceof OperandLong) && !(operand instanceof OperandNull) && !(operand instanceof OperandAggregatedValue)) {
			throw new IxdaRoRuntimeException("Only arithmetic operands are supported, was " + operand + " with string expression: " + operandErrorString);
		}
		return operand;
	}

	@Override
	protected IOperator parseOperator(final String operatorErrorString) {
		final IOperator operator = super.parseOperator(operatorErrorString);
		// Limits the formula to add, subtract, multiply, divide, ternary divide and absolute
		// value.
		if (!(operator instanceof OperatorAdd) && !(operator instanceof OperatorMinus) && !(operator instanceof OperatorMultiply) && !(operator instanceof OperatorDivide) && !(operator instanceof OperatorTernaryDivide) && !(operator instanceof OperatorAbsoluteValue)) {
			throw new IxdaRoRuntimeException("Only arithmetic operators are supported, was " + operator + " with string expression: " + operatorErrorString);
		}
		return operator;
	}

	/**
	 * This procedure evaluates a formula once per point in a queried cube in order to add the built
	 * measure to the record.
	 */
	protected class MdxTransformationProcedure extends TransformationProcedure {

		/**
		 * Constructor
		 *
		 * @param compiledFormula Framework of the formula to evaluate
		 * @param location Input location
		 * @param retriever Aggregates retriever
		 */
		public MdxTransformationProcedure(
				final CompiledFormula compiledFormula,
				final ILocation location,
				final IAdvancedAggregatesRetriever retriever) {
			super(compiledFormula, location, retriever);
		}

		@Override
		protected boolean shouldEvaluate(final IRecordReader values) {
			// Always true, so every point is evaluated, including points whose underlying values
			// are null.
			return true;
		}

		@Override
		protected Object evaluateFormula(final IPointLocationReader pointReader) {
			try {
				// Conversion failures become the exception's message as the cell value, so one bad
				// point does not fail the whole query.
				return super.evaluateFormula(pointReader);
			} catch (final ArithmeticFormulaException e) {
				return e.getMessage();
			}
		}
	}
}
