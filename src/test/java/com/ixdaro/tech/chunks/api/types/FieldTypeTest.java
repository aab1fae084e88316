package com.ixdaro.tech.chunks.api.types;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import org.junit.jupiter.api.Test;

/** The field types the schemas of the database are made of: their defaults and their consistency rules. */
class FieldTypeTest {

	@Test
	void builderCompletesTheTypeAndDerivesItsDataType() {
		// Only the content type is given. The builder derives the long class, the default 0L and
		// the long data type from it.
		final IFieldType fromContent = FieldType.builder().contentType(ContentType.LONG).build();
		assertThat(fromContent.getDataClass()).isEqualTo(long.class);
		assertThat(fromContent.getDefaultValue()).isEqualTo(0L);
		assertThat(fromContent.getUndictionarizedDataType()).isEqualTo(Types.TYPE_LONG);

		// A nullable type defaults to null rather than to zero.
		assertThat(StandardTypes.NULLABLE_DOUBLE.getDefaultValue()).isNull();
		assertThat(StandardTypes.NULLABLE_DOUBLE.getUndictionarizedDataType()).isEqualTo(Types.TYPE_DOUBLE_NULLABLE);
		assertThat(StandardTypes.STRING.getUndictionarizedDataType()).isEqualTo(Types.TYPE_STRING);
		assertThat(StandardTypes.LOCAL_DATE.getContentType()).isEqualTo(ContentType.OBJECT);
		assertThat(StandardTypes.DOUBLE_ARRAY.isArray()).isTrue();
	}

	@Test
	void inconsistentTypesAreRejected() {
		// A default that does not fit the data class is rejected.
		assertThatThrownBy(() -> FieldType.checkConsistency(int.class, ContentType.INTEGER, false, false, "x"))
				.isInstanceOf(IllegalArgumentException.class);
		// An empty string default is only accepted when the fourth argument allows empty strings,
		// as in the last call.
		assertThatThrownBy(() -> FieldType.checkConsistency(String.class, ContentType.STRING, false, false, ""))
				.isInstanceOf(IllegalArgumentException.class);
		// Empty string support on a non-string class fails when the type is built.
		assertThatThrownBy(() -> FieldType.builder().dataClass(int.class).supportEmptyString(true).build())
				.isInstanceOf(IllegalArgumentException.class);
		FieldType.checkConsistency(String.class, ContentType.STRING, false, true, "");
	}

}
