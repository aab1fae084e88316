package com.ixdaro.activepivot.sql.private_.calcite;

import com.ixdaro.activepivot.sql.internal.ErrorCode;
import com.ixdaro.activepivot.sql.internal.UnsupportedSqlPartException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.apache.calcite.sql.type.SqlTypeName;

/**
 * Utility class to format DATE, TIMESTAMP, TIMESTAMP_TZ, TIME literals into the expected format.
 */
public final class CalciteDateAndTimeFormatter {

	private CalciteDateAndTimeFormatter() {}

	/** The set of types that this class can format. Types outside this set will throw. */
	public static final Set<SqlTypeName> SUPPORTED_TYPES = Set.of(
			SqlTypeName.DATE,
			SqlTypeName.TIMESTAMP,
			SqlTypeName.TIMESTAMP_TZ,
			SqlTypeName.TIME);

	/**
	 * DateTimeFormatter for {@link LocalDate}, which is the format expected by Calcite for DATE
	 * literals.
	 */
	public static final DateTimeFormatter CALCITE_LOCAL_DATE_FORMATTER = DateTimeFormatter.ISO_LOCAL_DATE;

	/** All valid {@link DateTimeFormatter} which will be tried to be parsed as {@link LocalDate}. */
	public static final List<DateTimeFormatter> LOCAL_DATE_FORMATTERS =
			List.of(
					CALCITE_LOCAL_DATE_FORMATTER);

	/**
	 * The {@link DateTimeFormatter} for {@link LocalDateTime}, which is the format expected by
	 * Calcite for TIMESTAMP literals.
	 */
	public static final DateTimeFormatter CALCITE_LOCAL_DATE_TIME_FORMATTER =
			DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	/**
	 * All valid {@link DateTimeFormatter} which will be tried to be parsed as {@link LocalDateTime}.
	 * They should all represent a date and a time.
	 */
	public static final List<DateTimeFormatter> LOCAL_DATE_TIME_FORMATTERS =
			List.of(
					CALCITE_LOCAL_DATE_TIME_FORMATTER,
					DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm:ss"),
					DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm:ss"),
					DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss"),
					DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm:ss"),
					DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));

	/**
	 * The {@link DateTimeFormatter} for {@link ZonedDateTime}, which is the format expected by
	 * Calcite for TIMESTAMP_TZ literals.
	 */
	public static final DateTimeFormatter CALCITE_ZONED_DATE_TIME_FORMATTER =
			DateTimeFormatter.ISO_ZONED_DATE_TIME;

	/**
	 * Valid {@link DateTimeFormatter} which will be tried to be parsed as {@link ZonedDateTime}. They
	 * should all represent a date, a time and a zone/offset.
	 */
	public static final List<DateTimeFormatter> ZONED_DATE_TIME_FORMATTERS =
			List.of(
					CALCITE_ZONED_DATE_TIME_FORMATTER,
					DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss'Z' VV"));

	/** The {@link DateTimeFormatter} for {@link LocalTime}, which is expected for TIME literals. */
	public static final DateTimeFormatter CALCITE_LOCAL_TIME_FORMATTER = DateTimeFormatter.ISO_LOCAL_TIME;

	/** All valid {@link DateTimeFormatter} which will be tried to be parsed as {@link LocalTime}. */
	public static final List<DateTimeFormatter> LOCAL_TIME_FORMATTERS =
			List.of(
					CALCITE_LOCAL_TIME_FORMATTER,
					DateTimeFormatter.ofPattern("HH:mm:ss"),
					DateTimeFormatter.ofPattern("hh:mm a"),
					DateTimeFormatter.ofPattern("HH:mm"),
					DateTimeFormatter.ofPattern("hh:mm:ss a"));

	/**
	 * Map from a {@link SqlTypeName} to a function which returns the temporal entity formatted into
	 * {@link String} for that type.
	 */
	private static final Map<SqlTypeName, Function<String, String>> SQL_TYPE_TO_FORMATTER =
			Map.of(
					SqlTypeName.DATE, CalciteDateAndTimeFormatter::formatLocalDate,
					SqlTypeName.TIMESTAMP, CalciteDateAndTimeFormatter::formatLocalDateTime,
					SqlTypeName.TIMESTAMP_TZ, CalciteDateAndTimeFormatter::formatZonedDateTime,
					SqlTypeName.TIME, CalciteDateAndTimeFormatter::formatLocalTime);

	/** Builds the exception thrown when a value matches none of the known formats. */
	private static IllegalStateException formattingException(
			String outputFormatType, String badValue) {
		return new IllegalStateException(
				"Unable to parse the given "
						+ outputFormatType
						+ " "
						+ badValue
						+ " with any known format.");
	}

	/**
	 * Transform {@code toFormat} into the string formatted expected by calcite for the given {@code
	 * sqlType}. For example, calcite expects {@code TIMESTAMP} literals to be in the format
	 * "yyyy-MM-dd HH:mm:ss".
	 *
	 * @param toFormat The {@link String value} to be formatted
	 * @param sqlType The SQLType corresponding to {@code toFormat}. Must be one of {@link
	 *     #SUPPORTED_TYPES}
	 * @throws UnsupportedSqlPartException if the given SQLType is not one of {@link
	 *     #SUPPORTED_TYPES}, or if a DATE value is not in the expected format.
	 * @throws IllegalStateException when the string does not fit in any of the formatters of its
	 *     non-DATE type.
	 */
	public static String format(String toFormat, SqlTypeName sqlType)
			throws UnsupportedSqlPartException {
		// Only the four types registered in the formatter map are accepted; any other type,
		// including null, is rejected before the value is read.
		if (SQL_TYPE_TO_FORMATTER.containsKey(sqlType)) {
			try {
				// Single quotes are stripped anywhere in the string, so a quoted literal such as
				// '2024-01-31' is parsed as 2024-01-31 without its quotes.
				return SQL_TYPE_TO_FORMATTER.get(sqlType).apply(toFormat.replace("'", ""));
			} catch (IllegalStateException e) {
				// Only DATE failures become UnsupportedSqlPartException; the other types let the
				// IllegalStateException propagate unchanged.
				if (sqlType == SqlTypeName.DATE) {
					throw new UnsupportedSqlPartException(
							ErrorCode.INVALID_DATETIME_FORMAT,
							e.getMessage()
					);
				} else {
					throw e;
				}
			}
		} else {
			throw new UnsupportedSqlPartException(
					ErrorCode.INVALID_DATETIME_FORMAT, "The " + sqlType + " type is not supported.");
		}
	}

	/**
	 * Only ISO yyyy-MM-dd is accepted here, so a DATE in any other layout ends up in the exception
	 * branch of format.
	 */
	private static String formatLocalDate(String toFormat) {
		for (DateTimeFormatter formatter : LOCAL_DATE_FORMATTERS) {
			try {
				final LocalDate date = LocalDate.parse(toFormat, formatter);
				return date.format(CALCITE_LOCAL_DATE_FORMATTER);
			} catch (DateTimeParseException ignored) {
				// failure expected for most iterations
			}
		}
		// This message is reused as the UnsupportedSqlPartException message for DATE values.
		throw new IllegalStateException(
				"Date literal '" + toFormat + "' is not in format 'yyyy-MM-dd'.");
	}

	/**
	 * Formatters are tried in list order and the first successful parse wins, so an input matching
	 * several patterns uses the earliest one.
	 */
	private static String formatLocalDateTime(String toFormat) {
		for (DateTimeFormatter formatter : LOCAL_DATE_TIME_FORMATTERS) {
			try {
				final LocalDateTime dateTime = LocalDateTime.parse(toFormat, formatter);
				// The output always drops fractional seconds because the target pattern stops at
				// ss, so 2024-01-31T10:15:30.5 would fail to parse rather than be truncated.
				return dateTime.format(CALCITE_LOCAL_DATE_TIME_FORMATTER);
			} catch (DateTimeParseException ignored) {
				// failure expected for most iterations
			}
		}
		throw formattingException(LocalDateTime.class.getName(), toFormat);
	}

	/**
	 * A value with only an offset and no zone, or no zone at all, matches neither formatter and
	 * throws.
	 */
	private static String formatZonedDateTime(String toFormat) {
		for (DateTimeFormatter formatter : ZONED_DATE_TIME_FORMATTERS) {
			try {
				final ZonedDateTime zonedDateTime = ZonedDateTime.parse(toFormat, formatter);
				return zonedDateTime.format(CALCITE_ZONED_DATE_TIME_FORMATTER);
			} catch (DateTimeParseException ignored) {
				// failure expected for most iterations
			}
		}
		throw formattingException(ZonedDateTime.class.getName(), toFormat);
	}

	/**
	 * ISO_LOCAL_TIME comes first and already accepts HH:mm and HH:mm:ss, so the later 24-hour
	 * patterns only matter if it changes; "hh:mm a" parses 02:30 PM into 14:30.
	 */
	private static String formatLocalTime(String toFormat) {
		for (DateTimeFormatter formatter : LOCAL_TIME_FORMATTERS) {
			try {
				final LocalTime localTime = LocalTime.parse(toFormat, formatter);
				// Output keeps seconds only when they are non-zero, as ISO_LOCAL_TIME does: 14:30
				// stays 14:30, while 14:30:05 keeps its seconds.
				return localTime.format(CALCITE_LOCAL_TIME_FORMATTER);
			} catch (DateTimeParseException ignored) {
				// failure expected for most iterations
			}
		}
		throw formattingException(LocalTime.class.getName(), toFormat);
	}
}
