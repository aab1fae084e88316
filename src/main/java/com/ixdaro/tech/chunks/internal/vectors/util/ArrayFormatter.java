package com.ixdaro.tech.chunks.internal.vectors.util;

import com.ixdaro.tech.chunks.api.vectors.IVector;
import com.ixdaro.tech.core.api.format.IFormatter;
import com.ixdaro.tech.core.internal.format.impl.APatternFormatter;
import com.ixdaro.tech.core.internal.format.impl.ToStringFormatter;
import com.ixdaro.tech.core.internal.util.FormatterUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Formatter for {@link IVector}.
 *
 */
public class ArrayFormatter extends APatternFormatter {

	private static final long serialVersionUID = 60100L;

	/**
	 * Pattern shape is 'sep';slice;elementFormatter, every part optional, so the empty pattern
	 * matches with all groups null. Group 2 is the quoted separator, group 3 the slice with its
	 * leading semicolon, group 4 the rest.
	 */
	private static final Pattern GLOBAL_PATTERN = Pattern.compile("^('([^']*+)')?(;[^;]*+)?(;.*+)?$");

	/**
	 * Slice forms: "n" for one element, "a:" from a to the end, ":b" for the first b, "a:b" for
	 * the range a to b, or empty for all elements. Digits only, so negative indexes never match.
	 */
	private static final Pattern SLICE_PATTERN = Pattern.compile("(\\d*)(:(\\d*))?");

	private static final String DEFAULT_SEPARATOR = ",";

	/**
	 * Materializes the whole vector as an array even when only a slice is shown.
	 */
	private static final ElementSelector ALL_ELEMENTS = vector -> Arrays.stream(vector.toArray());

	private static final ElementSelector DEFAULT_ELEMENT_SELECTOR = ALL_ELEMENTS;

	private static final IFormatter DEFAULT_ELEMENT_FORMATTER = new ToStringFormatter();

	/**
	 * The separator to use between vector items.
	 */
	private final String separator;

	/**
	 * The slice of the vector to display.
	 */
	private final ElementSelector elementSelector;

	/**
	 * The formatter to use for vector elements.
	 */
	private final IFormatter elementFormatter;

	/**
	 * Constructor.
	 *
	 * @param locale  locale to use when parsing numeric values
	 * @param pattern the pattern to use
	 */
	public ArrayFormatter(final Locale locale, final String pattern) {
		super(locale, pattern);
		final Matcher matcher = GLOBAL_PATTERN.matcher(pattern);
		if (matcher.matches()) {
			// An empty quoted separator such as '' falls back to a comma.
			this.separator = parseSeparator(matcher.group(2));
			final String elementSelectorPattern = matcher.group(3);
			final String elements;
			if (isNullOrEmpty(elementSelectorPattern)) {
				elements = "";
			} else {
				// Drops the leading semicolon captured by group 3.
				elements = elementSelectorPattern.substring(1);
			}
			this.elementSelector = parseElementSelector(elements);
			// Must run after the matcher matched, since it reads the end offset of group 3.
			this.elementFormatter = parseElementFormatter(matcher, pattern, locale);
		} else {
			throw new IllegalArgumentException(
					"The formatter pattern could not be matched to \"'sep';elementSlice;elementFormatter\" :"
							+ pattern);
		}
	}

	/**
	 * Constructor.
	 *
	 * @param locale locale to use when parsing numeric values
	 */
	public ArrayFormatter(final Locale locale) {
		this(locale, "");
	}

	@Override
	public String format(Object object) {
		if (object instanceof IVector) {
			final IVector vector = (IVector) object;
			// Elements are joined after slicing, so an out-of-range slice gives an empty string
			// rather than an error.
			return elementSelector.apply(vector)
					.map(elementFormatter::format)
					.collect(Collectors.joining(separator));
		}
		throw new IllegalArgumentException(
				"Cannot format " + object
				+ ". Expected vector type but received "
				+ (object != null ? object.getClass().getSimpleName() : "null")
		);
	}

	@Override
	public String getType() {
		return "ARRAY";
	}

	@Override
	public boolean equals(Object other) {
		return super.equals(other);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	/**
	 * Method resolving each element of the vector to display.
	 */
	private interface ElementSelector extends Function<IVector, Stream<Object>>, Serializable {
	}

	/**
	 * @param separator the separator to parse
	 *
	 * @return the separator to use
	 */
	private static String parseSeparator(final String separator) {
		return isNullOrEmpty(separator) ? DEFAULT_SEPARATOR : separator;
	}

	/**
	 * @param elementsSelector pattern describing the vector slice to display
	 * @return the function selecting the slice of the vector to display
	 */
	private static ElementSelector parseElementSelector(final String elementsSelector) {
		final Matcher matcher = SLICE_PATTERN.matcher(elementsSelector);
		if (matcher.matches()) {
			final String from = matcher.group(1);
			final String to = matcher.group(3);
			if (isNullOrEmpty(from) && isNullOrEmpty(to)) {
				return DEFAULT_ELEMENT_SELECTOR;
			} else if (isNullOrEmpty(from)) {
				return parseFirstElements(to);
			} else if (isNullOrEmpty(to)) {
				// Group 2 is the colon part: without it "n" selects one element, with it "n:"
				// selects a tail.
				if (isNullOrEmpty(matcher.group(2))) {
					return parseSingleElement(from);
				} else {
					return parseLastElements(from);
				}
			} else {
				return parseMiddleElements(from, to);
			}
		} else {
			throw new IllegalArgumentException(
					"The element slice pattern could not be matched to \"from:to\", \"from:\", \":to\" or \"elt\" :"
							+ elementsSelector);
		}
	}

	/**
	 * Method parsing the element formatter.
	 *
	 * @param matcher     the matcher that was used to determine the element selector
	 * @param pattern     the parsed pattern
	 * @param locale      the locale
	 * @return an {@link IFormatter} for vector elements
	 */
	private static IFormatter parseElementFormatter(final Matcher matcher, final String pattern, final Locale locale) {
		// end(3) is -1 when no slice part matched, making this 0 and the guard fail, so a
		// formatter part is only honoured after a slice part. For "'|';1:3;x" the formatter
		// pattern starts after the second semicolon.
		final int startElementFormatterPattern = matcher.end(3) + 1;
		// A trailing semicolon with nothing after it leaves the start equal to the length and
		// falls back to the default formatter.
		if (startElementFormatterPattern > 0 && startElementFormatterPattern < pattern.length()) {
			final String elementFormatterPattern = pattern.substring(startElementFormatterPattern);
			return isNullOrEmpty(elementFormatterPattern)
					? DEFAULT_ELEMENT_FORMATTER
					: FormatterUtil.createFormatter(elementFormatterPattern, locale);
		} else {
			return DEFAULT_ELEMENT_FORMATTER;
		}
	}

	private static boolean isNullOrEmpty(final String string) {
		return string == null || string.isEmpty();
	}

	/**
	 * @param to the limit index exclusive
	 * @return the {@link ElementSelector} selecting the first N element of the passed vector where N is the given {@code to}
	 */
	private static ElementSelector parseFirstElements(final String to) {
		// Parsing is deferred to each call; a number beyond long range fails only when formatting.
		return vector -> ALL_ELEMENTS.apply(vector).limit(Long.parseLong(to));
	}

	/**
	 * @param from the start of the slice of elements to display, inclusive
	 * @return the {@link ElementSelector} selecting the last elements passed to it, from element at index @from to the last.
	 */
	private static ElementSelector parseLastElements(final String from) {
		return vector -> ALL_ELEMENTS.apply(vector).skip(Long.parseLong(from));
	}

	/**
	 * @param fromStr the start of the slice of elements to display, inclusive
	 * @param toStr   the limit index exclusive
	 * @return the {@link ElementSelector} selecting the vector elements from elements at index @from up to index @to exclusive.
	 */
	private static ElementSelector parseMiddleElements(final String fromStr, final String toStr) {
		final long from = Long.parseLong(fromStr);
		final long to = Long.parseLong(toStr);
		// Equal bounds are allowed and select nothing; for example 2:5 skips 2 and keeps 3
		// elements.
		if (from > to) {
			throw new IllegalArgumentException(
					"The slice pattern had a higher from than to in pattern \"from:to\"; from = " + fromStr + " to = "
							+ toStr);
		}
		return vector -> ALL_ELEMENTS.apply(vector).skip(from).limit(to - from);
	}

	/**
	 * @param element the only element to display
	 * @return the {@link ElementSelector} selecting only the given {@code element} from the passed vector.
	 */
	private static ElementSelector parseSingleElement(final String element) {
		// Parsed eagerly, so an index above int range fails at construction.
		int desiredElement = Integer.parseInt(element);
		if (desiredElement < 0) {
			throw new IllegalArgumentException("Invalid element to display in the formatter " + desiredElement);
		}
		// An index past the end yields no element instead of throwing.
		return vector -> desiredElement < vector.size()
				? Stream.of(vector.toRandomAccessVector().read(desiredElement))
				: Stream.empty();
	}

}
