package com.ixdaro.activepivot.postgre.internal.messages;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.activepivot.postgre.internal.FormatCode;
import com.ixdaro.activepivot.postgre.internal.types.ArrayVarCharType;
import com.ixdaro.activepivot.postgre.internal.types.PgDataTypes;
import com.ixdaro.activepivot.postgre.internal.types.TimestampTimeZoneType;
import com.ixdaro.activepivot.postgre.internal.types.TimestampType;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ClientMessagesTest {

	private static byte[] bytes(String text) {
		return text.getBytes(StandardCharsets.UTF_8);
	}

	@Test
	void decodesTheStartupParametersAndAQuery() {
		StartupMessage startup = StartupMessage.fromPayload(bytes("user\0alice\0database\0cubes\0\0"));
		assertThat(startup.getParameters()).isEqualTo(Map.of("user", "alice", "database", "cubes"));

		assertThat(Query.fromPayload(bytes("SELECT 1\0")).getSqlQuery()).isEqualTo("SELECT 1");
	}

	@Test
	void readsAndWritesTheTextFormsOfArrays() {
		// A bool[] parameter of a Bind, in the text form PostgreSQL writes.
		assertThat(PgDataTypes.deserializeParameters(
				new int[] {1000}, new short[] {0}, new byte[][] {bytes("{t,f,t}")}, ZoneOffset.UTC))
				.containsExactly(new boolean[] {true, false, true});
		// Quotes and backslashes in the elements of a text[] are escaped, and read back.
		final String[] elements = {"say \"hi\"", "C:\\tmp"};
		final byte[] text = ArrayVarCharType.INSTANCE.serialize(elements, FormatCode.TEXT);
		assertThat(new String(text, StandardCharsets.UTF_8)).isEqualTo("{\"say \\\"hi\\\"\",\"C:\\\\tmp\"}");
		assertThat(ArrayVarCharType.INSTANCE.deserialize(text, FormatCode.TEXT)).isEqualTo(elements);
	}

	@Test
	void writesTimestampsFarFromTheYear2000InBinary() {
		final LocalDateTime endOfTime = LocalDateTime.of(9999, 12, 31, 0, 0);
		final DataRow row = new DataRow(
				new Object[] {endOfTime, endOfTime.atZone(ZoneOffset.UTC)},
				List.of(TimestampType.INSTANCE, TimestampTimeZoneType.INSTANCE),
				List.of(FormatCode.BINARY, FormatCode.BINARY));
		final long micros = ChronoUnit.MICROS.between(LocalDateTime.of(2000, 1, 1, 0, 0), endOfTime);
		// The type, the length and the column count, then each value after its length.
		final ByteBuffer message = ByteBuffer.wrap(row.serialize()).position(1 + 4 + 2);
		assertThat(message.getInt()).isEqualTo(8);
		assertThat(message.getLong()).isEqualTo(micros);
		assertThat(message.getInt()).isEqualTo(8);
		assertThat(message.getLong()).isEqualTo(micros);
	}
}
