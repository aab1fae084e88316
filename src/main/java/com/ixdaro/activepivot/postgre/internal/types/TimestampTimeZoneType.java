/*
 * Maps timestamptz, oid 1184, to ZonedDateTime values that Calcite sees as TIMESTAMP_TZ. Text is
 * the timestamp text form followed by an offset, and binary is an 8-byte signed microsecond count
 * from 2000-01-01 UTC. The overloads that take a session zone decide the zone: text output is
 * shifted into it, and text input without an offset is placed in it. The two-argument deserialize
 * falls back to the system default zone.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.Locale;

import org.apache.calcite.sql.type.SqlTypeName;

public final class TimestampTimeZoneType extends APgDataType {

	public static final TimestampTimeZoneType INSTANCE = new TimestampTimeZoneType();

	/// Private fields ///

	/**
	 * Identifier of the data type.
	 */
	private static final int OID = 1184;

	/**
	 * Name of the type.
	 */
	private static final String NAME = "timestamptz";

	/**
	 * Formatter for postgre timestamps, with an optional offset.
	 */
	private static final DateTimeFormatter DATE_TIME_FORMATTER =
			new DateTimeFormatterBuilder().parseCaseInsensitive()
					.append(TimestampType.DATE_TIME_FORMATTER)
					.parseLenient()
					.optionalStart()
					.appendOffset("+HH:MM", "+00:00")
					.optionalEnd()
					.parseStrict()
					.toFormatter(Locale.ENGLISH)
					.withResolverStyle(ResolverStyle.STRICT);
	/**
	 * Reference point, set to 2000-01-01T00:00:00.000+00:00.
	 */
	private static final ZonedDateTime EPOCH = ZonedDateTime.of(LocalDateTime.of(2000, Month.JANUARY, 1, 0, 0), ZoneOffset.UTC);

	/// Constructors ///

	private TimestampTimeZoneType() {
		super(
				OID,
				NAME,
				(short) 8,
				PgTypeCategoryCode.DATE_TIME,
				standardCalciteType(SqlTypeName.TIMESTAMP_TZ));
	}

	/// Overridden methods ///

	@Override
	public byte[] serialize(final Object value, final FormatCode formatCode) {
		final ZonedDateTime zonedDateTime = (ZonedDateTime) value;
		return switch (formatCode) {
			case TEXT -> DATE_TIME_FORMATTER
					.format(zonedDateTime)
					.getBytes(StandardCharsets.UTF_8);
			case BINARY -> {
				// The duration is divided directly, so no intermediate nanosecond count is needed.
				final Duration durationSinceY2K = Duration.between(EPOCH, zonedDateTime);
				// *truncates* to micros
				yield ByteBuffer
						.allocate(8)
						.putLong(durationSinceY2K.dividedBy(MICROSECOND))
						.array();
			}
		};
	}

	@Override
	public byte[] serialize(
			final Object value,
			final FormatCode formatCode,
			final ZoneId sessionTimeZone) {
		// Only text depends on the session zone: the same instant is rewritten in that zone so the
		// printed offset is the session's, while binary is a zone-free count.
		if (formatCode == FormatCode.TEXT) {
			final ZonedDateTime zonedDateTime = (ZonedDateTime) value;
			return serialize(zonedDateTime.withZoneSameInstant(sessionTimeZone), formatCode);
		} else {
			return serialize(value, formatCode);
		}
	}

	@Override
	public Object deserialize(final byte[] value, final FormatCode formatCode) {
		// Without a session time zone, values without offset use the system default
		return deserialize(value, formatCode, ZoneId.systemDefault());
	}

	@Override
	public Object deserialize(
			final byte[] value,
			final FormatCode formatCode,
			final ZoneId sessionTimeZone) {
		return switch (formatCode) {
			case TEXT -> deserializeText(new String(value, StandardCharsets.UTF_8), sessionTimeZone);
			// Binary results always carry UTC because they are built from EPOCH; the session zone
			// is not applied here.
			case BINARY -> EPOCH.plus(ByteBuffer.wrap(value).getLong(), ChronoUnit.MICROS);
		};
	}

	private static ZonedDateTime deserializeText(
			final String text, final ZoneId sessionTimeZone) {
		// parseBest tries ZonedDateTime first, which needs an offset in the text; without an
		// offset it falls back to LocalDateTime, which is then placed in the session zone.
		final TemporalAccessor parsed =
				DATE_TIME_FORMATTER.parseBest(text, ZonedDateTime::from, LocalDateTime::from);

		return parsed instanceof ZonedDateTime
				? (ZonedDateTime) parsed
				: ((LocalDateTime) parsed).atZone(sessionTimeZone);
	}
}
