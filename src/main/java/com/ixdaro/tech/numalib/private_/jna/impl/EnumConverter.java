/*
 * Converts between Java enums implementing IJnaEnum and their C int values for JNA calls: outgoing
 * constants become their int, and incoming ints are matched back to a constant of the expected
 * return type, or null when none fits.
 */
package com.ixdaro.tech.numalib.private_.jna.impl;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;
import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;
import com.sun.jna.FromNativeContext;
import com.sun.jna.ToNativeContext;
import com.sun.jna.TypeConverter;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Converts a JNA enum type to its underlying C int value.
 */
public class EnumConverter implements TypeConverter {

	/** The main logger. */
	private static final Logger LOGGER = LoggerFactory.getLogger(TechLoggerConstants.NUMA_LOGGER.getName());

	/** Class-specific logger, passed to the logger switcher as an alternative. */
	private static final Logger OLD_LOGGER = LoggerFactory.getLogger(EnumConverter.class);

	@Override
	public Object fromNative(Object input, FromNativeContext context) {
		final Integer nativeValue = (Integer) input;
		final Class<?> targetClass = context.getTargetType();
		// Target types that are not IJnaEnum get null rather than an error.
		if(!IJnaEnum.class.isAssignableFrom(targetClass)) {
			return null;
		}

		final Object[] enums = targetClass.getEnumConstants();
		if(enums.length == 0) {
			LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER)).atError().log(() -> "Could not convert desired enum type " + targetClass.getName() + ", no valid values are defined.");
			return null;
		}

		// getForValue is an instance method, so the first constant serves as the lookup receiver;
		// its result must not depend on which constant is used.
		final IJnaEnum<?> instance = (IJnaEnum<?>) enums[0];
		return instance.getForValue(nativeValue);
	}

	@Override
	public Object toNative(Object input, ToNativeContext context) {
		final IJnaEnum<?> enumValue = (IJnaEnum<?>) input;
		return enumValue.getIntValue();
	}

	@Override
	public Class<?> nativeType() {
		// Values cross the native boundary as a Java Integer, which the cast in fromNative relies
		// on.
		return Integer.class;
	}
}
