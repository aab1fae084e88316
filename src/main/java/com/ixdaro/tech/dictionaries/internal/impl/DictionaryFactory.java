package com.ixdaro.tech.dictionaries.internal.impl;

import com.ixdaro.tech.chunks.api.IAllocationSettings;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.dictionaries.avinternal.IWritableDictionary;
import com.ixdaro.tech.dictionaries.internal.impl.AChristmasDictionaryArray.ChristmasDictionaryDoubleArray;
import com.ixdaro.tech.dictionaries.internal.impl.AChristmasDictionaryArray.ChristmasDictionaryFloatArray;
import com.ixdaro.tech.dictionaries.internal.impl.AChristmasDictionaryArray.ChristmasDictionaryIntegerArray;
import com.ixdaro.tech.dictionaries.internal.impl.AChristmasDictionaryArray.ChristmasDictionaryLongArray;
import com.ixdaro.tech.dictionaries.internal.impl.AChristmasDictionaryArray.ChristmasDictionaryObjectArray;
import com.ixdaro.tech.dictionaries.internal.impl.ChristmasDictionary.ChristmasDictionaryString;

/**
 * Creates the dictionary of the values of a field, from its type: a typed dictionary for the
 * numbers, strings and arrays, a generic one for the other objects; the dictionary of a nullable
 * field also holds null.
 */
public final class DictionaryFactory {

	private DictionaryFactory() {}

	/**
	 * @param fieldType the type of the field
	 * @param settings the allocation settings of the vectors, for an array field
	 * @return a new empty dictionary for the values of the field
	 */
	public static IWritableDictionary<?> createSingle(final IFieldType fieldType, final IAllocationSettings settings) {
		// The switch has no default, so a new content type fails to compile until it gets a
		// dictionary here.
		final IWritableDictionary<?> dictionary = switch (fieldType.getContentType()) {
			case INTEGER -> new ChristmasDictionaryInteger();
			case LONG -> new ChristmasDictionaryLong();
			case FLOAT -> new ChristmasDictionaryFloat();
			case DOUBLE -> new ChristmasDictionaryDouble();
			case STRING -> new ChristmasDictionaryString();
			// Booleans share the generic dictionary with the other objects, and boolean and string
			// arrays share the object array dictionary.
			case BOOLEAN, OBJECT -> new ChristmasDictionary<>();
			// Settings only matter for the array dictionaries; with null settings they use their
			// no-argument constructor.
			case INTEGER_ARRAY -> settings == null ? new ChristmasDictionaryIntegerArray() : new ChristmasDictionaryIntegerArray(settings);
			case LONG_ARRAY -> settings == null ? new ChristmasDictionaryLongArray() : new ChristmasDictionaryLongArray(settings);
			case FLOAT_ARRAY -> settings == null ? new ChristmasDictionaryFloatArray() : new ChristmasDictionaryFloatArray(settings);
			case DOUBLE_ARRAY -> settings == null ? new ChristmasDictionaryDoubleArray() : new ChristmasDictionaryDoubleArray(settings);
			case BOOLEAN_ARRAY, STRING_ARRAY, OBJECT_ARRAY ->
					settings == null ? new ChristmasDictionaryObjectArray() : new ChristmasDictionaryObjectArray(settings);
		};
		// Nullability is added afterwards as a wrapper, so a content type gets the same base
		// dictionary whether or not the field is nullable.
		return fieldType.isNullable() ? NullableDictionary.wrap(dictionary) : dictionary;
	}

}
