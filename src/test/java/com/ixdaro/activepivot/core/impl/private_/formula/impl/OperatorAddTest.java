package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import java.util.Arrays;
import java.util.List;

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

}
