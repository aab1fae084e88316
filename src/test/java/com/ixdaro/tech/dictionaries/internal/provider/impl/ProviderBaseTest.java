package com.ixdaro.tech.dictionaries.internal.provider.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider.IDomainDictionaryKey;
import com.ixdaro.tech.dictionaries.internal.provider.IDomainKey;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ProviderBaseTest {

	private record Key(String name) implements IDomainDictionaryKey {}

	@BeforeAll
	static void chunksOnTheHeap() {
		// Set before any dictionary is built, so the chunks are allocated under the "array" key.
		System.setProperty("ixdaro.chunkAllocatorKey", "array");
	}

	@Test
	void removingTheMainKeyOfAMergeKeepsTheDictionaryOfTheMergedKey() {
		final IDomainKey domain = new IDomainKey() {};
		final GlobalDictionaryKey main = new GlobalDictionaryKey(domain, new Key("main"));
		final GlobalDictionaryKey merged = new GlobalDictionaryKey(domain, new Key("merged"));
		final DictionaryConfiguration config = new DictionaryConfiguration(FieldType.ofString("N/A"), null);
		final ProviderBase base = new ProviderBase();
		base.newDictionary(main, config, null);
		base.newDictionary(merged, config, null);
		// After the merge, both keys resolve to one dictionary.
		base.mergeDictionaries(main, merged);
		final IWritableDictionary<?> shared = base.getDictionary(main).orElseThrow();

		// Removing main drops only that key; merged keeps the same instance.
		base.removeDictionary(main);

		assertThat(base.getDictionary(main)).isEmpty();
		assertThat(base.getDictionary(merged)).containsSame(shared);
	}

}
