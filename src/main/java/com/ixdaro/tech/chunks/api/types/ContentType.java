package com.ixdaro.tech.chunks.api.types;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import lombok.Getter;

/**
 * Supported content types.
 *
 */
public enum ContentType {

	/** boolean */
	BOOLEAN(true),
	/** integer */
	INTEGER(true),
	/** long */
	LONG(true),
	/** float */
	FLOAT(true),
	/** double */
	DOUBLE(true),

	/** string */
	STRING(false),
	/** object */
	OBJECT(false),

	/** boolean[] */
	BOOLEAN_ARRAY(false),
	/** int[] */
	INTEGER_ARRAY(false),
	/** long[] */
	LONG_ARRAY(false),
	/** float[] */
	FLOAT_ARRAY(false),
	/** double[] */
	DOUBLE_ARRAY(false),

	/** String[] */
	STRING_ARRAY(false),
	/** Object[] */
	OBJECT_ARRAY(false);

	@Getter
	private final boolean array;
	@Getter
	private final boolean primitive;
	private final boolean canBeString;

	ContentType(final boolean primitive) {
		// Array-ness is derived from the constant name, so any new array constant must keep the
		// _ARRAY suffix or isArray, canBeString and resolveArrayInnerType will treat it as scalar.
		this.array = name().endsWith("_ARRAY");
		this.primitive = primitive;
		// Only STRING and OBJECT end up true: every array and every primitive constant is
		// excluded.
		this.canBeString = !this.array && !this.primitive;
	}

	/**
	 * Checks if this content type can refer to a String. (This also include vector compatible simple
	 * content types).
	 *
	 * @return {@code true} if compatible with {@link String}, {@code false} otherwise.
	 */
	public boolean canBeString() {
		return canBeString;
	}

	/**
	 * Finds the content type corresponding to the given data {@link Types type}, or throws an
	 * {@link IllegalArgumentException} if there is no such content type.
	 *
	 * @param dataType
	 *            type of the data (computed from {@link Types}).
	 * @return the associated content type.
	 */
	public static ContentType fromType(int dataType) {
		// Content type codes as returned by Types.getContentType
		final int contentType = Types.getContentType(dataType);
		// Both branches use the same content codes; only the array flag decides between the scalar
		// and the array constant, so the two switches must be kept in step.
		if (Types.isArray(dataType)) {
			return switch (contentType) {
			case 0 -> BOOLEAN_ARRAY;
			case 48 -> INTEGER_ARRAY;
			case 64 -> LONG_ARRAY;
			case 80 -> FLOAT_ARRAY;
			case 96 -> DOUBLE_ARRAY;
			case 128 -> OBJECT_ARRAY;
			case 144 -> STRING_ARRAY;
			// A code missing from both switches fails here rather than falling back to OBJECT,
			// unlike fromClass.
			default -> throw new IllegalArgumentException(
					"Unknown data type: " + dataType + "(" + Types.toString(dataType) + ").");
			};
		} else {
			return switch (contentType) {
			case 0 -> BOOLEAN;
			case 48 -> INTEGER;
			case 64 -> LONG;
			case 80 -> FLOAT;
			case 96 -> DOUBLE;
			case 128 -> OBJECT;
			case 144 -> STRING;
			default -> throw new IllegalArgumentException(
					"Unknown data type: " + dataType + "(" + Types.toString(dataType) + ").");
			};
		}
	}

	/**
	 * Finds the single content type corresponding to the given data {@link Class}, or
	 * {@link ContentType#OBJECT} if there is no such content type.
	 *
	 * @param dataClass
	 *            class of the unique content.
	 * @return the associated content type.
	 */
	public static ContentType fromClass(Class<?> dataClass) {
		// Arrays are checked first because an array class never equals any of the scalar classes
		// below.
		if (dataClass.isArray()) {
			return fromArrayClass(dataClass);
		} else if (dataClass.equals(Boolean.TYPE) || dataClass.equals(Boolean.class)) {
			return BOOLEAN;
		} else if (dataClass.equals(Byte.TYPE)
				|| dataClass.equals(Byte.class)
				|| dataClass.equals(Short.TYPE)
				|| dataClass.equals(Short.class)
				|| dataClass.equals(Integer.TYPE)
				|| dataClass.equals(Integer.class)) {
			// Byte and short widen to INTEGER here, but the same component types inside an array
			// are not matched by fromArrayClass.
			return INTEGER;
		} else if (dataClass.equals(Long.TYPE) || dataClass.equals(Long.class)) {
			return LONG;
		} else if (dataClass.equals(Float.TYPE) || dataClass.equals(Float.class)) {
			return FLOAT;
		} else if (dataClass.equals(Double.TYPE) || dataClass.equals(Double.class)) {
			return DOUBLE;
		} else if (dataClass.equals(String.class)) {
			return STRING;
		} else {
			// Any class not listed, including char and Character, maps to OBJECT instead of
			// failing.
			return OBJECT;
		}
	}

	/**
	 * Finds the array content type corresponding to the given array data {@link Class}.
	 * <p>
	 * Arrays of other primitives map to {@link ContentType#OBJECT}, arrays of other objects to
	 * {@link ContentType#OBJECT_ARRAY}.
	 *
	 * @param dataClass
	 *            class of the array.
	 * @return the associated content type.
	 */
	private static ContentType fromArrayClass(Class<?> dataClass) {
		final Class<?> componentClass = dataClass.getComponentType();
		// Reached only through fromClass after isArray was checked, so this guards direct callers;
		// getComponentType is null for any non-array class.
		if (!dataClass.isArray() || componentClass == null) {
			throw new IllegalArgumentException(
					"The provided data class is not an array: " + dataClass + ".");
		}

		if (componentClass.equals(Boolean.TYPE) || componentClass.equals(Boolean.class)) {
			return BOOLEAN_ARRAY;
		} else if (componentClass.equals(Integer.TYPE) || componentClass.equals(Integer.class)) {
			return INTEGER_ARRAY;
		} else if (componentClass.equals(Long.TYPE) || componentClass.equals(Long.class)) {
			return LONG_ARRAY;
		} else if (componentClass.equals(Float.TYPE) || componentClass.equals(Float.class)) {
			return FLOAT_ARRAY;
		} else if (componentClass.equals(Double.TYPE) || componentClass.equals(Double.class)) {
			return DOUBLE_ARRAY;
		} else if (componentClass.equals(String.class)) {
			return STRING_ARRAY;
		} else if(componentClass.isPrimitive()) {
			return OBJECT;
		} else {
			return OBJECT_ARRAY;
		}
	}

	/**
	 * Resolves the inner type in the case this content type represents an array.
	 * <p>
	 * Array types {@link ContentType#BOOLEAN_ARRAY}, {@link ContentType#INTEGER_ARRAY},
	 * {@link ContentType#LONG_ARRAY}, {@link ContentType#FLOAT_ARRAY},
	 * {@link ContentType#DOUBLE_ARRAY}, {@link ContentType#STRING_ARRAY} and
	 * {@link ContentType#OBJECT_ARRAY} to their non-array counter-part
	 * {@link ContentType#BOOLEAN}, {@link ContentType#INTEGER}, {@link ContentType#LONG},
	 * {@link ContentType#FLOAT}, {@link ContentType#DOUBLE}, {@link ContentType#STRING} and
	 * {@link ContentType#OBJECT} respectively.
	 *
	 * @return the content type of the array elements.
	 */
	public ContentType resolveArrayInnerType() {
		// Scalar types are rejected before the switch, so the default branch below is reached only
		// by an array constant added without a matching case.
		if (!this.isArray()) {
			throw new IllegalArgumentException(MessageUtil.formMessage("Content type {0} must be an array.", this));
		}
		switch (this) {
			case BOOLEAN_ARRAY:
				return BOOLEAN;
			case INTEGER_ARRAY:
				return INTEGER;
			case LONG_ARRAY:
				return LONG;
			case FLOAT_ARRAY:
				return FLOAT;
			case DOUBLE_ARRAY:
				return DOUBLE;
			case STRING_ARRAY:
				return STRING;
			case OBJECT_ARRAY:
				return OBJECT;
			default:
				throw new IxdaRoRuntimeException(
						MessageUtil.formMessage("Unrecognized array content type : {0}.", this));
		}
	}
}
