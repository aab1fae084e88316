package com.ixdaro.activepivot.core.impl.internal.context.impl;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.catchThrowableOfType;

import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A context value that cannot be read from its text form names its key and value. */
class QueriesTimeLimitTranslatorTest {

	@Test
	void decodesItsKeyAndReportsAValueThatIsNotAnInteger() throws Exception {
		final QueriesTimeLimitTranslator translator = new QueriesTimeLimitTranslator();

		// The value is read as whole seconds: "45" gives 45.
		assertThat(translator.decode(Map.of("queriesTimeLimit", "45")).getTimeLimitInSeconds()).isEqualTo(45);

		// On text that is not an integer, the error keeps the key, the raw text and the parse
		// failure as its cause.
		final ContextValueTranslationException error = catchThrowableOfType(
				ContextValueTranslationException.class,
				() -> translator.decode(Map.of("queriesTimeLimit", "soon")));
		assertThat(error.getContextValueKey()).isEqualTo("queriesTimeLimit");
		assertThat(error.getContextValueValue()).isEqualTo("soon");
		assertThat(error).hasCauseInstanceOf(NumberFormatException.class);
	}

}
