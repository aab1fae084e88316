package com.ixdaro.activepivot.postgre.internal.messages;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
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
}
