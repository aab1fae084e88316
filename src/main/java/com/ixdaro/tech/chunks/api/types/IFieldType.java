package com.ixdaro.tech.chunks.api.types;

/**
 * The type of a field: the class of its data, its content type, whether it accepts null values and
 * empty strings, and its default value.
 */
public interface IFieldType {

	/** @return the class of the data held by the field */
	Class<?> getDataClass();

	/** @return the content type of the field */
	ContentType getContentType();

	/** @return whether the field accepts null values */
	boolean isNullable();

	/** @return whether the field accepts empty strings */
	boolean supportEmptyString();

	/** @return the value of the field when none is given */
	Object getDefaultValue();

	/** @return whether the field holds arrays */
	default boolean isArray() {
		return getContentType().isArray();
	}

	/** @return whether the field can hold strings */
	default boolean canBeString() {
		return getContentType().canBeString();
	}

	/**
	 * @return the type of the field as an int of {@link Types}, not dictionarized
	 */
	default int getUndictionarizedDataType() {
		final ContentType contentType = getContentType();
		// Arrays are typed by their element, so an int array gets CONTENT_INT plus the array flag.
		final ContentType valueType = contentType.isArray() ? contentType.resolveArrayInnerType() : contentType;
		final int content = switch (valueType) {
			case BOOLEAN -> Types.CONTENT_BOOLEAN;
			case INTEGER -> Types.CONTENT_INT;
			case LONG -> Types.CONTENT_LONG;
			case FLOAT -> Types.CONTENT_FLOAT;
			case DOUBLE -> Types.CONTENT_DOUBLE;
			case STRING -> Types.CONTENT_STRING;
			// OBJECT and every content type not listed above map to CONTENT_OBJECT.
			default -> Types.CONTENT_OBJECT;
		};
		// The dictionary flag is always false here. Types.createType drops the empty-string flag
		// for any content other than string or object.
		return Types.createType(
				content,
				false,
				isNullable(),
				supportEmptyString(),
				contentType.isArray(),
				contentType.isPrimitive());
	}

}
