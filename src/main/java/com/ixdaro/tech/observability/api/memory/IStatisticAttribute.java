package com.ixdaro.tech.observability.api.memory;

/**
 * Interface defining an attribute of a memory statistic.
 */
public interface IStatisticAttribute {

	/**
	 * Returns the type of the attribute.
	 *
	 * @return the encoded type of the attribute
	 */
	public int getType();

	/**
	 * Returns if the attribute holds an array.
	 *
	 * @return true if the attribute holds an array, false else
	 */
	public boolean isArray();

	/**
	 * Returns the integer representation of the attribute if the content type is {@link AttributeTypes#CONTENT_INT}.
	 *
	 * @return the integer
	 * @throws UnsupportedOperationException if the content type of this attribute is not integer (this includes array
	 *                                       content types!)
	 */
	public int asInt() throws UnsupportedOperationException;

	/**
	 * Returns the integer array representation of the attribute if the content type is
	 * {@link AttributeTypes#CONTENT_INT}.
	 *
	 * @return the integer array
	 * @throws UnsupportedOperationException if the content type of this attribute is not integer array
	 */
	public int[] asIntArray() throws UnsupportedOperationException;

	/**
	 * Returns the long representation of the value in case it is of the content type {@link AttributeTypes#CONTENT_LONG}
	 * .
	 *
	 * @return the long
	 * @throws UnsupportedOperationException if the content type of this attribute is not long (this includes array
	 *                                       content types!)
	 */
	public long asLong() throws UnsupportedOperationException;

	/**
	 * Returns the long array representation of the value in case it is of the content type
	 * {@link AttributeTypes#CONTENT_LONG}.
	 *
	 * @return the long array
	 * @throws UnsupportedOperationException if the content type of this attribute is not long array
	 */
	public long[] asLongArray() throws UnsupportedOperationException;

	/**
	 * Returns the boolean representation of the value in case it is of the content type
	 * {@link AttributeTypes#CONTENT_BOOLEAN}.
	 *
	 * @return the boolean
	 * @throws UnsupportedOperationException if the content type of this attribute is not boolean (this includes array
	 *                                       content types!)
	 */
	public boolean asBoolean() throws UnsupportedOperationException;

	/**
	 * Returns the boolean array representation of the attribute if the content type is
	 * {@link AttributeTypes#CONTENT_BOOLEAN}.
	 *
	 * @return the boolean array
	 * @throws UnsupportedOperationException if the content type of this attribute is not boolean array
	 */
	public boolean[] asBooleanArray() throws UnsupportedOperationException;

	/**
	 * Returns the float representation of the attribute if the content type is {@link AttributeTypes#CONTENT_FLOAT}.
	 *
	 * @return the float
	 * @throws UnsupportedOperationException if the content type of this attribute is not float (this includes array
	 *                                       content types!)
	 */
	public float asFloat() throws UnsupportedOperationException;

	/**
	 * Returns the float array representation of the attribute if the content type is
	 * {@link AttributeTypes#CONTENT_FLOAT}.
	 *
	 * @return the float array
	 * @throws UnsupportedOperationException if the content type of this attribute is not float array
	 */
	public float[] asFloatArray() throws UnsupportedOperationException;

	/**
	 * Returns the double representation of the attribute if the content type is {@link AttributeTypes#CONTENT_DOUBLE}.
	 *
	 * @return the double
	 * @throws UnsupportedOperationException if the content type of this attribute is not double (this includes array
	 *                                       content types!)
	 */
	public double asDouble() throws UnsupportedOperationException;

	/**
	 * Returns the double array representation of the attribute if the content type is
	 * {@link AttributeTypes#CONTENT_DOUBLE}.
	 *
	 * @return the double array
	 * @throws UnsupportedOperationException if the content type of this attribute is not double array
	 */
	public double[] asDoubleArray() throws UnsupportedOperationException;

	/**
	 * Returns the string array representation of the attribute if the content type is
	 * {@link AttributeTypes#CONTENT_STRING}.
	 *
	 * @return the string array
	 * @throws UnsupportedOperationException if the content type of this attribute is not string array (this includes
	 *                                       single instance content types!)
	 */
	public String[] asStringArray() throws UnsupportedOperationException;

	/**
	 * Returns the string representation of the attribute.
	 *
	 * @return the string
	 */
	public String asText();
}
