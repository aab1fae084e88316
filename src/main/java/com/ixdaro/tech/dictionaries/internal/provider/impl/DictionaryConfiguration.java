package com.ixdaro.tech.dictionaries.internal.provider.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.service.ConflictException;

import java.util.Objects;

import lombok.Data;

/**
 * Description of a dictionary, used to render dictionaries when building them.
 *
 *
 */
@Data
public final class DictionaryConfiguration {

	/**
	 * The type of the data mapped by the dictionary.
	 */
	private final IFieldType fieldType;

	/**
	 * The allocation settings of dictionary.
	 */
	private final IAllocationSettings settings;

	/**
	 * Checks if two dictionary configurations correspond to the same dictionary or if merging them is valid
	 *
	 * @param other DictionaryConfiguration to check for equality with the current one.
	 * @return true if both the configurations are of the same kind.
	 */
	public boolean isCompatible(
		final DictionaryConfiguration other
	) {
		// Settings must match exactly; only the field type's content type and nullability are
		// compared, not the whole field type.
		if (!Objects.equals(this.settings, other.settings)) {
			return false;
		} else {
			return fieldType.getContentType() == other.fieldType.getContentType()
				&& this.fieldType.isNullable() == other.fieldType.isNullable();
		}
	}

	/**
	 * Checks if the two provided dictionary configuration indeed correspond to the same dictionary.
	 *
	 * @param first of the two configurations.
	 * @param second of the two configurations.
	 * @return the base configuration if the two configurations given correspond to the same dictionary, else would raise a conflict.
	 */
	public static DictionaryConfiguration merge(
		final DictionaryConfiguration first, final DictionaryConfiguration second
	) {
		if (first.isCompatible(second)) {
			return first;
		}
		// Reached only when compatibility failed, so exactly one of settings, content type or
		// nullability differs; settings and type mismatches are checked first.
		if (!Objects.equals(first.settings, second.settings)) {
			throw new ConflictException(String.format(
				"Fields with different allocation settings share the "
					+ "same dictionary. %s is not compatible with %s.", first.settings, second.settings)
			);
		}
		if (first.fieldType.getContentType() != second.fieldType.getContentType()) {
			throw new ConflictException(String.format(
				"Fields with different types share the "
					+ "same dictionary. %s is not compatible with %s.", first.fieldType, second.fieldType));
		}
		// The only remaining difference is nullability, and the nullable configuration wins so
		// that it can hold null values from either field.
		if (first.fieldType.isNullable()) {
			return first;
		}
		return second;
	}
}
