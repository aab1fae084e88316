package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.activepivot.core.intf.internal.formula.IOperand;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The formula addition converts its operands to numbers when it can. */
class OperatorAddTest {

	private final OperatorAdd add = new OperatorAdd();

	@Test
	void numbersAndNumericTextsAreAdded() throws Exception {
		assertThat(this.add.evaluate(List.of(1, "2.5", " 3 "))).containsExactly(6.5);
		assertThat(this.add.evaluate(Arrays.asList(null, 2L))).containsExactly(2.0);
	}

	@Test
	void textsThatAreNotNumbersAreConcatenated() throws Exception {
		assertThat(this.add.evaluate(Arrays.asList("a", null, "b"))).containsExactly("anullb");
	}

	@Test
	void aTextThatIsNotANumberCannotBeAddedToANumber() {
		assertThatThrownBy(() -> this.add.evaluate(List.of("a", 2)))
				.isInstanceOf(ArithmeticFormulaException.class);
	}

	@Test
	void aMemberWithParenthesesAndADollarSignReachesItsOperandUnchanged() {
		ParsedFormula.operands.clear();
		new ParsedFormula("aggregatedValue[Price ($1)],(aggregatedValue[Cost ($1)],aggregatedValue[b],+),+",
				new HashMap<>());
		assertThat(ParsedFormula.operands)
				.containsExactlyInAnyOrder("aggregatedValue[Price ($1)]", "aggregatedValue[Cost ($1)]", "aggregatedValue[b]");
	}

	/** A formula that records the text of its operands instead of building them. */
	private static class ParsedFormula extends Formula {
		private static final long serialVersionUID = 1L;
		static final List<String> operands = new ArrayList<>();

		ParsedFormula(final String formula, final Map<String, Formula> subFormulas) {
			super(null, null, formula, subFormulas);
		}

		@Override
		protected IOperand parseOperand(final String operandExpr) {
			operands.add(operandExpr);
			return null;
		}

		@Override
		protected Formula createSubFormula(final String subFormulaString, final Map<String, Formula> subFormulas) {
			return new ParsedFormula(subFormulaString, subFormulas);
		}

		@Override
		public Set<String> getUnderlyingMeasures() {
			return Collections.emptySet();
		}
	}

}
