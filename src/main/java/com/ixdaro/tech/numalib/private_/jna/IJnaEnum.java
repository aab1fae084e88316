package com.ixdaro.tech.numalib.private_.jna;

/**
 * Interface for enums that can be mapped to a JNA binding. The values must all have a different value and will be converted, if possible,
 * to an enum value on the JNA side when returning values to Java.
 * @param <T> The class type of the enum.
 */
public interface IJnaEnum<T extends IJnaEnum<T>> {

	/**
	 * Gets the value that the enum represents as an integer in C.
	 * @return The integer value of the enum.
	 */
	int getIntValue();

	/**
	 * Returns the enum value for an integer value.
	 * @param value The native numeric value of the enum to find.
	 * @return The enum value, or null if no matching value.
	 */
	T getForValue(int value);
}
