package com.ixdaro.tech.aggregation.internal.store;

import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.ixdaro.tech.aggregation.internal.store.impl.EmptyAggregateStore;

import org.junit.jupiter.api.Test;

/** The record format read through to the columns of an aggregate store. */
class AggregateStoreFormatTest {

	@Test
	void askingForADefaultValueFails() {
		assertThatThrownBy(() -> AggregateStoreFormat.from(EmptyAggregateStore.INSTANCE).getDefault(0))
				.isInstanceOf(UnsupportedOperationException.class);
	}
}
