package com.ixdaro.activepivot.core.impl.private_.formula.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.Collections;

import org.junit.jupiter.api.Test;

/** The formula absolute value of an empty cell is empty. */
class OperatorAbsoluteValueTest {

	@Test
	void aNullOperandGivesANullResult() throws Exception {
		assertThat(new OperatorAbsoluteValue().evaluate(Collections.singletonList(null))).containsExactly((Object) null);
	}

}
