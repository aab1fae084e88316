package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.dictionaries.api.IDictionary;
import com.ixdaro.tech.observability.internal.memory.AMemoryStatisticBuilder;
import com.ixdaro.tech.observability.internal.memory.DictionaryStatistic;

/**
 * Helpers of the dictionaries.
 */
public final class DictionaryUtil {

	private DictionaryUtil() {}

	/**
	 * @param dictionary a dictionary
	 * @return a builder of the memory statistic of the dictionary, holding its class, id, size and order
	 */
	public static AMemoryStatisticBuilder<DictionaryStatistic> createDefaultMemoryStatistics(
			final IDictionary<?> dictionary) {
		// Size and order are read when the builder is made; the caller still adds the memory
		// footprint and children before build().
		return new DictionaryStatistic.Builder()
				.withName("Dictionary")
				.withCreatorClasses(dictionary.getClass())
				.withAttribute("dictionaryId", dictionary.getDictionaryId())
				.withAttribute("length", dictionary.size())
				.withAttribute("order", dictionary.getOrder());
	}

}
