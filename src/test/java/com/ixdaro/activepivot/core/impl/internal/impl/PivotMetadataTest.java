package com.ixdaro.activepivot.core.impl.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;

/** A cube answers only under a valid licence. */
class PivotMetadataTest {

	@Test
	void withoutAnInstalledLicenceTheCubeHasNoValidLicence() {
		assertThat(new PivotMetadata("cube", null).isLicenseValid()).isFalse();
	}
}
