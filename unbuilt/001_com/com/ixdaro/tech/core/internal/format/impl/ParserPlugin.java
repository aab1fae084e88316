/*
 * Registers one instance of each built-in parser with the VariablePlugin base at construction,
 * covering the temporal, numeric, string, boolean and vector parsers.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.internal.registry.impl.VariablePlugin;

/**
 * Plug-in for all the IParser related extensions.
 *
 */
public class ParserPlugin extends VariablePlugin<IParser<?>> {

	public ParserPlugin() {
		super();

		add(new FastLocalDateParser());
		add(new LocalTimeParser());
		add(new LocalDateParser());
		add(new LocalDateTimeParser());
		add(new ZonedDateTimeParser());
		add(new InstantParser());
		add(new DateParser());
		add(new DoubleParser());
		add(new FloatParser());
		add(new LongParser());
		add(new IntParser());
		add(new StringParser());
		add(new ShortParser());

		add(new BooleanParser());

		// Vector parsers enter in their no-argument form with variable length: the int and long
		// ones use IParser's default delimiter, and the object one uses ';'.
		add(new DoubleVectorParser());
		add(new FloatVectorParser());
		add(new ObjectVectorParser());
		add(new IntVectorParser());
		add(new BooleanVectorParser());
		add(new LongVectorParser());
		add(new StringVectorParser());
	}

}
