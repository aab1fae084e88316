package com.ixdaro.tech.chunks.private_.vectors;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

class SameIntegerValueVectorTest {

	@Test
	void wideSumsDoNotWrapLikeTheIntSum() {
		// Four times 2^30 is 2^32, which wraps to 0 in an int.
		final SameIntegerValueVector vector = new SameIntegerValueVector(4, 1 << 30);
		assertThat(vector.sumLong()).isEqualTo(1L << 32);
		assertThat(vector.sumDouble()).isEqualTo(4294967296.0);
	}
}
