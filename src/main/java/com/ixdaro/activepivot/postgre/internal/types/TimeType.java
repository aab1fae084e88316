/*
 * Maps time without zone, oid 1083, to LocalTime values that Calcite sees as TIME. Text uses the
 * ISO local time form, and binary uses an 8-byte microsecond count.
 */
package com.ixdaro.activepivot.postgre.internal.types;

import com.ixdaro.activepivot.postgre.internal.FormatCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;

import org.apache.calcite.sql.type.SqlTypeName;

public final class TimeType extends APgDataType {

	public static final TimeType INSTANCE = new TimeType();

	/// Private fields ///

	/**
	 * Identifier of the data type.
	 */
	private static final int OID = 1083;

	/**
	 * Name of the type.
	 */
	private static final String NAME = "time";

	/// Constructors ///

	private TimeType() {
		super(
				OID,
				NAME,
				(short) 8,
				PgTypeCategoryCode.DATE_TIME,
				standardCalciteType(SqlTypeName.TIME));
	}

	/// Overridden methods ///

	@Override
	public byte[] serialize(final Object value, final FormatCode formatCode) {
		// Casting before the switch means a value that is not a LocalTime throws
		// ClassCastException whatever the format.
		final LocalTime localTime = (LocalTime) value;
		return switch (formatCode) {
			case TEXT -> DateTimeFormatter
					.ISO_LOCAL_TIME
					.format(localTime)
					.getBytes(StandardCharsets.UTF_8);
			case BINARY -> {
				// Encoded as microseconds since midnight
				yield ByteBuffer
						.allocate(8)
						.putLong(Duration.ofNanos(localTime.toNanoOfDay()).dividedBy(MICROSECOND))
						.array();
			}
		};
	}

	@Override
	public Object deserialize(final byte[] value, final FormatCode formatCode) {
		return switch (formatCode) {
			// ISO_LOCAL_TIME parsing treats seconds and the fraction as optional, so both 01:00
			// and 01:00:00.5 are accepted.
			case TEXT -> LocalTime.parse(
					new String(value, StandardCharsets.UTF_8),
					DateTimeFormatter.ISO_LOCAL_TIME);
			// Example: 3600000000 micros become 3600000000000 nanos, which ofNanoOfDay turns into
			// 01:00; a negative count or a count of a full day or more throws DateTimeException.
			case BINARY -> LocalTime.ofNanoOfDay(Duration
					.of(ByteBuffer.wrap(value).getLong(), ChronoUnit.MICROS)
					.toNanos());
		};
	}
}
