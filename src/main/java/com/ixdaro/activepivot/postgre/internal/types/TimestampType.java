/*
 * Maps timestamp without zone, oid 1114, to LocalDateTime values that Calcite sees as TIMESTAMP.
 * Text is the ISO date, a space and the ISO time. Binary is an 8-byte signed microsecond count
 * from 2000-01-01T00:00, negative for earlier values.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.Month;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.format.ResolverStyle;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import org.apache.calcite.sql.type.SqlTypeName;

public final class TimestampType extends APgDataType {

	public static final TimestampType INSTANCE = new TimestampType();

	/// Private fields ///

	/**
	 * Identifier of the data type.
	 */
	private static final int OID = 1114;

	/**
	 * Name of the type.
	 */
	private static final String NAME = "timestamp";

	/**
	 * Formatter for postgre timestamps.
	 */
	static final DateTimeFormatter DATE_TIME_FORMATTER =
			new DateTimeFormatterBuilder()
					.parseCaseInsensitive()
					.append(DateTimeFormatter.ISO_LOCAL_DATE)
					.appendLiteral(' ')
					.append(DateTimeFormatter.ISO_LOCAL_TIME)
					.toFormatter(Locale.ENGLISH)
					.withResolverStyle(ResolverStyle.STRICT);

	/**
	 * Reference point, set to 2000-01-01T00:00:00.000.
	 */
	private static final LocalDateTime EPOCH = LocalDateTime.of(2000, Month.JANUARY, 1, 0, 0);

	/// Constructors ///

	private TimestampType() {
		super(
				OID,
				NAME,
				(short) 8,
				PgTypeCategoryCode.DATE_TIME,
				standardCalciteType(SqlTypeName.TIMESTAMP));
	}

	/// Overridden methods ///

	@Override
	public byte[] serialize(final Object value, final FormatCode formatCode) {
		final LocalDateTime localDateTime = (LocalDateTime) value;
		return switch (formatCode) {
			case TEXT -> DATE_TIME_FORMATTER
					.format(localDateTime)
					.getBytes(StandardCharsets.UTF_8);
			case BINARY -> {
				// EPOCH has no zone, so the duration is plain wall-clock distance; one day after
				// EPOCH gives a Duration of 86400 seconds.
				final Duration durationSinceY2K = Duration.between(EPOCH, localDateTime);
				// *truncates* to micros
				yield ByteBuffer
						.allocate(8)
						.putLong(durationSinceY2K.dividedBy(MICROSECOND))
						.array();
			}
		};
	}

	@Override
	public Object deserialize(final byte[] value, final FormatCode formatCode) {
		return switch (formatCode) {
			// The formatter is also the base of the timestamptz formatter, so changing it changes
			// both text forms. The STRICT resolver rejects February 30 instead of adjusting it,
			// and the space literal makes a T separator fail.
			case TEXT -> LocalDateTime.parse(
					new String(value, StandardCharsets.UTF_8),
					DATE_TIME_FORMATTER);
			// Example: 86400000000 micros added to EPOCH give 2000-01-02T00:00, and -1 gives one
			// microsecond before EPOCH.
			case BINARY -> EPOCH.plus(ByteBuffer.wrap(value).getLong(), ChronoUnit.MICROS);
		};
	}
}
