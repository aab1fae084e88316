package com.ixdaro.tech.numalib.private_.jna.impl;

import com.ixdaro.tech.numalib.private_.jna.IJnaEnum;
import com.sun.jna.DefaultTypeMapper;

/**
 * Type mapper for JNA that enables the use of enumerations in native methods.
 */
public class EnumTypeMapper extends DefaultTypeMapper {
	/**
	 * Creates the type mapper.
	 */
	public EnumTypeMapper() {
		// Registered on the interface type so every enum implementing IJnaEnum is converted
		// through its int value.
		addTypeConverter(IJnaEnum.class, new EnumConverter());
	}
}
