package com.ixdaro.tech.chunks.api.types;

import lombok.Builder;
import lombok.Value;

/**
 * Immutable {@link IFieldType}.
 *
 * <p>The builder fills what is not given: the content type from the data class, the data class
 * from the content type, and the default value from {@link TypeValues} (null for a nullable
 * field). The string and object types of {@link #ofString} and {@link #ofObject} accept empty
 * strings, as {@link Types#TYPE_STRING} and {@link Types#TYPE_OBJECT} do. The result is checked with {@link #checkConsistency}.
 */
@Value
public class FieldType implements IFieldType {

	Class<?> dataClass;

	ContentType contentType;

	boolean nullable;

	boolean supportEmptyString;

	Object defaultValue;

	/**
	 * Lombok generates FieldTypeBuilder from this constructor, so every builder call runs the
	 * defaulting and the checks below.
	 */
	@Builder
	private FieldType(
			final Class<?> dataClass,
			final ContentType contentType,
			final boolean nullable,
			final boolean supportEmptyString,
			final Object defaultValue) {
		// Each of the two is derived from the other, so at least one must be given.
		if (dataClass == null && contentType == null) {
			throw new IllegalArgumentException("A field type needs a data class or a content type.");
		}
		// The content type is resolved first because dataClassOf needs it. The default lookup
		// below needs the resolved data class.
		this.contentType = contentType != null ? contentType : ContentType.fromClass(dataClass);
		this.dataClass = dataClass != null ? dataClass : dataClassOf(this.contentType);
		this.nullable = nullable;
		this.supportEmptyString = supportEmptyString;
		// A given default is kept even for a nullable field. A nullable field without one keeps
		// null, and a non-nullable one gets the global default of its data class.
		this.defaultValue = defaultValue != null || nullable
				? defaultValue
				: TypeValues.getGlobalDefaultValue(this.dataClass);
		// This runs on the resolved values, so a data class and a content type given together must
		// still agree.
		checkConsistency(this.dataClass, this.contentType, nullable, supportEmptyString, this.defaultValue);
	}

	@Override
	public boolean supportEmptyString() {
		return this.supportEmptyString;
	}

	/**
	 * @param fieldType a field type
	 * @return a builder holding all the values of the given type
	 */
	public static FieldTypeBuilder from(final IFieldType fieldType) {
		return builder()
				.dataClass(fieldType.getDataClass())
				.contentType(fieldType.getContentType())
				.nullable(fieldType.isNullable())
				.supportEmptyString(fieldType.supportEmptyString())
				.defaultValue(fieldType.getDefaultValue());
	}

	/**
	 * @param fieldType a field type
	 * @return the same type, accepting null values, with null as default value
	 */
	public static IFieldType setNullable(final IFieldType fieldType) {
		// The default is cleared here because the builder from from() would otherwise carry the
		// old default over.
		return from(fieldType).nullable(true).defaultValue(null).build();
	}

	public static IFieldType ofBoolean(final boolean defaultValue) {
		return builder().dataClass(boolean.class).defaultValue(defaultValue).build();
	}

	public static IFieldType ofInt(final int defaultValue) {
		return builder().dataClass(int.class).defaultValue(defaultValue).build();
	}

	public static IFieldType ofLong(final long defaultValue) {
		return builder().dataClass(long.class).defaultValue(defaultValue).build();
	}

	public static IFieldType ofFloat(final float defaultValue) {
		return builder().dataClass(float.class).defaultValue(defaultValue).build();
	}

	public static IFieldType ofDouble(final double defaultValue) {
		return builder().dataClass(double.class).defaultValue(defaultValue).build();
	}

	/**
	 * A null default makes the builder fall back to the global String default, since this type is
	 * not nullable.
	 */
	public static IFieldType ofString(final String defaultValue) {
		return builder().dataClass(String.class).supportEmptyString(true).defaultValue(defaultValue).build();
	}

	public static IFieldType ofObject(final Object defaultValue) {
		return builder().dataClass(Object.class).supportEmptyString(true).defaultValue(defaultValue).build();
	}

	/**
	 * Checks that the parts of a field type agree.
	 *
	 * @throws IllegalArgumentException when the content type is not the one of the data class, when
	 *         a field that cannot hold strings supports empty strings, when a non-nullable field has
	 *         no default value, or when the default value is not of the data class or is an empty
	 *         string that the field rejects
	 */
	public static void checkConsistency(
			final Class<?> dataClass,
			final ContentType contentType,
			final boolean nullable,
			final boolean supportEmptyString,
			final Object defaultValue) {
		if (ContentType.fromClass(dataClass) != contentType) {
			throw new IllegalArgumentException(
					"The content type " + contentType + " does not match the data class " + dataClass.getName() + ".");
		}
		if (supportEmptyString && !contentType.canBeString()) {
			throw new IllegalArgumentException(
					"The content type " + contentType + " cannot hold strings, so it cannot support empty strings.");
		}
		if (defaultValue == null) {
			// Array fields are exempt, so a non-nullable array type may keep a null default.
			if (!nullable && !contentType.isArray()) {
				throw new IllegalArgumentException(
						"A non-nullable field of " + dataClass.getName() + " needs a default value.");
			}
			return;
		}
		// Primitive classes are boxed first because the default arrives as an Object. For
		// int.class, an Integer passes.
		if (!boxed(dataClass).isInstance(defaultValue)) {
			throw new IllegalArgumentException(
					"The default value " + defaultValue + " is not a " + dataClass.getName() + ".");
		}
		if (!supportEmptyString && "".equals(defaultValue)) {
			throw new IllegalArgumentException(
					"The default value cannot be an empty string for a field rejecting empty strings.");
		}
	}

	private static Class<?> dataClassOf(final ContentType contentType) {
		// The switch has no default branch, so adding a ContentType constant fails compilation
		// until it is mapped here.
		return switch (contentType) {
			case BOOLEAN -> boolean.class;
			case INTEGER -> int.class;
			case LONG -> long.class;
			case FLOAT -> float.class;
			case DOUBLE -> double.class;
			case STRING -> String.class;
			case OBJECT -> Object.class;
			case BOOLEAN_ARRAY -> boolean[].class;
			case INTEGER_ARRAY -> int[].class;
			case LONG_ARRAY -> long[].class;
			case FLOAT_ARRAY -> float[].class;
			case DOUBLE_ARRAY -> double[].class;
			case STRING_ARRAY -> String[].class;
			case OBJECT_ARRAY -> Object[].class;
		};
	}

	private static Class<?> boxed(final Class<?> dataClass) {
		if (!dataClass.isPrimitive()) {
			return dataClass;
		} else if (dataClass == boolean.class) {
			return Boolean.class;
		} else if (dataClass == int.class) {
			return Integer.class;
		} else if (dataClass == long.class) {
			return Long.class;
		} else if (dataClass == float.class) {
			return Float.class;
		} else if (dataClass == double.class) {
			return Double.class;
		} else if (dataClass == byte.class) {
			return Byte.class;
		} else if (dataClass == short.class) {
			return Short.class;
		} else {
			// Any other primitive class falls through to Character.
			return Character.class;
		}
	}

}
