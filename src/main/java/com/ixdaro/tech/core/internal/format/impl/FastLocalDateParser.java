package com.ixdaro.tech.core.internal.format.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoParsingException;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.format.IVariableParser;
import com.ixdaro.tech.core.api.registry.IVariablePluginValue;
import com.ixdaro.tech.core.api.registry.impl.PluginValue;

import java.time.LocalDate;
import java.util.regex.Pattern;

import org.jspecify.annotations.Nullable;

/**
 * Parse {@link LocalDate} by using the dedicated java API
 * {@link LocalDate#of(int, int, int)}.
 * <p>
 * Note that this implementation is provided in order to enable a java native and straightforward way to parse to
 * {@link LocalDate} in a performance oriented way.
 * Indeed, the {@link LocalDate} is parsed without using {@link java.time.format.DateTimeFormatter} that may not be
 * as performant as the dedicated java API.
 * <p>
 * The following {@link LocalDate} will be return given a {@link FastLocalDateParser} instantiated with its default
 * constructor:
 * <ul>
 *     <li>The {@link CharSequence} {2023-02-06} will map to the {@link LocalDate} instantiated by calling
 *     {@code LocalDate.of(2023, 2, 6)}.</li>
 * </ul>
 * <p>
 * If a different {@link LocalDate} patter is required, a custom one can be provided through the patter constructor.
 * The following constraints applies to the pattern:
 * <ul>
 *     <li>It must only contains one of the following character ['y', 'M', 'd']. It can repeat (e.g. yyy for the year)</li>
 *     <li>It can only have one separator defined by the first non-letter character seen within this pattern.
 *     Given "yyyy-MM-dd", each pattern letter sequence will be split based on the "-" separator.
 *     Given "yyyy/MM/dd", each pattern letter sequence will be split based on the "/" separator.</li>
 * </ul>
 * <p>
 * {@link LocalDate} will be parsed according to the order defined into the pattern (i.e. left to right).
 * Hence, as an example, given a parser defined with the pattern "dd-MM-yyyy", the expected {@link CharSequence}
 * to parse is "06-02-2023". This will map into the following {@code LocalDate.of(2023, 2, 6)}.
 * <p>
 * Obviously, the given parser could not parse the "native" format "yyyy-MM-dd", because it could not handle the
 * separator change and the field order change.
 */
public class FastLocalDateParser extends PluginValue implements IVariableParser<LocalDate> {

    protected final String pattern;
    protected final String separator;
    protected final int[] chronoFieldIndexes;

    /**
     * Default constructor. The pattern "yyyy-MM-dd" is used.
     */
    public FastLocalDateParser() {
        // Default ISO-like order: "2023-02-06" maps to LocalDate.of(2023, 2, 6).
        this("yyyy-MM-dd");
    }

    /**
     * Constructor with custom pattern.
     * <p>
     * The pattern must be valid. See {@link FastLocalDateParser} class documentation.
     *
     * @param pattern the {@link LocalDate} pattern used to parse a send {@link LocalDate} {@link CharSequence}.
     */
    public FastLocalDateParser(final String pattern) {
        this.pattern = pattern;
        String separatorCandidate = null;
        // The first non-letter character becomes the separator; only that single character is used
        // for splitting.
        for (int i = 0; i < pattern.length(); i++) {
            final char cur = pattern.charAt(i);
            if (!Character.isLetter(cur)) {
                separatorCandidate = String.valueOf(cur);
                break;
            }
        }

        // A pattern made only of letters, such as "yyyyMMdd", is rejected because it cannot be
        // split.
        if (separatorCandidate == null) {
            throw new IxdaRoParsingException(
                "Unable to create a "
                    + FastLocalDateParser.class
                    + " with pattern "
                    + pattern
                    + ": "
                    + "no separator was found in the pattern.",
                IxdaRoParsingException.ParsingExceptionType.DATE_FORMAT,
                key());
        }
        this.separator = separatorCandidate;

        // We ensure that the pattern starts with a proper field.
        switch (pattern.charAt(0)) {
            // Only the first letter sets the field order: 'M' assumes month-day-year and 'd'
            // assumes day-month-year; letters after it are not checked.
            case 'y' -> chronoFieldIndexes = new int[] {0, 1, 2};
            // Array entries give, for year, month and day, which split part to read: {2, 0, 1}
            // reads year from part 2, month from part 0 and day from part 1.
            case 'M' -> chronoFieldIndexes = new int[] {2, 0, 1};
            case 'd' -> chronoFieldIndexes = new int[] {2, 1, 0};
            default -> throw new IxdaRoParsingException(
                "Unable to create a " + FastLocalDateParser.class + " with pattern " + pattern + ": invalid fields",
                IxdaRoParsingException.ParsingExceptionType.DATE_FORMAT,
                key());
        }
    }

    @Override
    public String description() {
        return "Performance oriented parser for " + LocalDate.class.getName();
    }

    @Override
    public String key() {
        return "fastLocalDate" + (pattern == null
                ? "[]"
                : ("[" + pattern + "]"));
    }

    @Override
    public LocalDate parse(final CharSequence sequence) {
        String asString;
        // Empty input or the literal "null" yields a null date rather than an error.
        if (sequence.isEmpty() || (asString = sequence.toString()).equals("null")) {
            return null;
        } else {
            // the separator is a literal character, not a regular expression
            final String[] splitSequence = asString.split(Pattern.quote(this.separator));
            // Requires exactly three parts; trailing empty parts are removed by split, so
            // "2023-02-" fails here.
            if (splitSequence.length != 3) {
                throw new IxdaRoParsingException(
                    "Unable to parse sequence "
                        + sequence
                        + " with parser "
                        + this
                        + ": The number of remaining fields after splitting must be 3"
                        + " (year, month and day).",
                    IxdaRoParsingException.ParsingExceptionType.DATE_FORMAT,
                    key());
            }
            // Non-numeric fields surface as NumberFormatException and out-of-range values as
            // DateTimeException, neither wrapped in a parsing exception.
            return LocalDate.of(
                parseField(splitSequence, 0),
                parseField(splitSequence, 1),
                parseField(splitSequence, 2));
        }
    }

    /**
     * Parse the int value within the given {@code splitSequence} field at the given {@code fieldIndex} index.
     * <p>
     * This method may be override in order to handle particular case for some field parsing such as trying to
     * parse an ordinal month.
     *
     * @param splitSequence     the char sequence field to parse.
     * @param selectedFieldType the index of the field to parse (0 for year, 1 for month, 2 for day).
     * @return the int value parsed from the given {@code splitSequence}.
     */
    protected int parseField(final String[] splitSequence, final int selectedFieldType) {
        return Integer.parseInt(splitSequence[chronoFieldIndexes[selectedFieldType]]);
    }

    @Override
    public @Nullable IVariablePluginValue parseKey(String key) {
        if (key == null) {
            return null;
        }

        final int firstLeftBracketIndex = key.indexOf('[');
        // A bracket at index 0 or no bracket at all means there is no name before the pattern.
        if (firstLeftBracketIndex < 1) {
            return null;
        }

        final int lastRightBracketIndex = key.lastIndexOf(']');
        if (lastRightBracketIndex < firstLeftBracketIndex + 1) {
            return null;
        }

        final String targetNameInKey = key.substring(0, firstLeftBracketIndex);
        // The pattern spans up to the last ']', so nested brackets stay in the pattern.
        final String patternInKey = key.substring(firstLeftBracketIndex + 1, lastRightBracketIndex);
        if ("fastLocalDate".equalsIgnoreCase(targetNameInKey)) {
            try {
                if (patternInKey.isEmpty()) {
                    return new FastLocalDateParser();
                } else {
                    return new FastLocalDateParser(patternInKey);
                }
            } catch (final Exception e) {
                // Invalid patterns are rethrown as a runtime error instead of returning null, so
                // callers can tell a bad pattern from a key meant for another parser.
                throw new IxdaRoRuntimeException(
                    "Failing to instantiate "
                        + getClass().getSimpleName()
                        + " from parser key "
                        + key,
                    e);
            }
        }
        return null;
    }

    @Override
    public boolean equals(final Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
