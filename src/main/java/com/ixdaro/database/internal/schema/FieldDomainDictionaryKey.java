package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.dictionaries.internal.provider.IApplicationDictionaryProvider;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Key to store/retrieve the domain-dictionary associated to a field of a table in the domain
 * dictionary provider.
 */
@Getter
@EqualsAndHashCode
@RequiredArgsConstructor(staticName = "of")
public class FieldDomainDictionaryKey implements IApplicationDictionaryProvider.IDomainDictionaryKey {

	/**
	 * Equality and hash come from the field alone, so two keys for the same field find the same
	 * dictionary.
	 */
	private final StoreField field;

	@Override
	public String toString() {
		// Only used in messages. Lombok builds equals and hashCode from the field alone.
		return "FieldDomainDictionaryKey [" + this.field + "]";
	}
}
