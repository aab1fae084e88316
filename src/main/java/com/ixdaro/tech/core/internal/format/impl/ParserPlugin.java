/*
 * Registers the built-in value and vector parsers through the inherited add, with one call per
 * parser in the constructor, so a new default parser is added there.
 */
package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.format.IParser;
import com.ixdaro.tech.core.internal.registry.impl.VariablePlugin;

/** {@link IParser} {@link VariablePlugin} **/
public class ParserPlugin extends VariablePlugin<IParser<?>> {

	/** Constructor filling all default value parsers **/
	public ParserPlugin() {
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
		// A second IntParser whose key is overridden to integer, so the same int parsing is also
		// registered under that name.
		add(new IntParser() {
			@Override
			public String key() {
				return "integer";
			}
		});
		add(new StringParser());
		add(new ShortParser());
		add(new BooleanParser());
		add(new DoubleVectorParser());
		add(new FloatVectorParser());
		add(new IntegerVectorParser());
		add(new ObjectVectorParser());
		add(new IntVectorParser());
		add(new LegacyIntegerVectorParser());
		add(new BooleanVectorParser());
		add(new LongVectorParser());
		add(new StringVectorParser());
	}

	/** Old parser that parses integer vectors into primitive int arrays **/
	public static class LegacyIntegerVectorParser extends AVectorParser<int[]> {

		public LegacyIntegerVectorParser() {
			super("integer", VARIABLE_LENGTH, IParser.getVectorDefaultDelimiter());
		}

		@Override
		protected void fillVector(int[] vector, int vectorIndex, CharSequence sequence) {
			// Parses the whole sequence as a base-10 int without making a substring; malformed
			// text throws NumberFormatException without being wrapped.
			final int value = Integer.parseInt(sequence, 0, sequence.length(), 10);
			vector[vectorIndex] = value;
		}

		@Override
		protected int[] newVector(int vectorSize) {
			return new int[vectorSize];
		}
	}

}
