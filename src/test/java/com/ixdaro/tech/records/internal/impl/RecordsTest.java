package com.ixdaro.tech.records.internal.impl;

import static org.assertj.core.api.Assertions.assertThat;

import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.records.api.IWritableRecord;
import com.ixdaro.tech.records.internal.IByteRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A record format reads and writes its fields, in records and in blocks of records. */
class RecordsTest {

	/**
	 * Only qty is nullable, so only field 3 may be written as null. Its default is null as well.
	 */
	private static final RecordFormat FORMAT = new RecordFormat(
			new String[] {"id", "price", "name", "qty"},
			new Object[] {0, 0d, "N/A", null},
			Types.TYPE_INT,
			Types.TYPE_DOUBLE,
			Types.TYPE_STRING,
			Types.TYPE_LONG_NULLABLE);

	@Test
	void recordReadsBackWhatWasWritten() {
		final IWritableRecord record = FORMAT.newRecord();
		record.writeInt(0, -7);
		record.writeDouble(1, 2.5);
		record.write(2, "apple");
		// 1L << 40 = 1099511627776, which is above the int range, so this checks that the long
		// field keeps its high bits.
		record.writeLong(3, 1L << 40);
		assertThat(record.readInt(0)).isEqualTo(-7);
		assertThat(record.readDouble(1)).isEqualTo(2.5);
		assertThat(record.read("name")).isEqualTo("apple");
		assertThat(record.readLong(3)).isEqualTo(1L << 40);
		record.write(3, null);
		assertThat(record.isNull(3)).isTrue();
		assertThat(record.toTuple()).containsExactly(-7, 2.5, "apple", null);
	}

	@Test
	void blockRowsAreRecordsEqualToTheRecordsWritten() {
		final WritableByteRecordBlock block = new WritableByteRecordBlock(3, FORMAT);
		final List<IRecordReader> written = new ArrayList<>();
		for (int row = 0; row < 3; row++) {
			// Row 1 leaves qty null. Price is row * 1.5, so row 2 reads 3.0 below.
			final Object[] values = {row, row * 1.5, "r" + row, row == 1 ? null : (long) row};
			written.add(FORMAT.newRecord(values));
			for (int c = 0; c < values.length; c++) {
				block.write(row, c, values[c]);
			}
		}
		assertThat(block.readDouble(2, 1)).isEqualTo(3.0);
		assertThat(block.isNull(1, 3)).isTrue();
		final List<IByteRecord> rows = new ArrayList<>();
		block.forEach(rows::add);
		assertThat(rows).hasSize(3);
		for (int row = 0; row < 3; row++) {
			// A block row must equal, and hash like, a standalone record with the same values.
			assertThat(rows.get(row)).isEqualTo(written.get(row));
			assertThat(rows.get(row).hashCode()).isEqualTo(written.get(row).hashCode());
		}

		final WritableByteRecordBlock copy = new WritableByteRecordBlock(3, FORMAT);
		for (int row = 0; row < 3; row++) {
			copy.writeRecord(row, rows.get(row));
		}
		assertThat(copy).isEqualTo(block);
		// Shrinking to 2 rows is the only change, so the size takes part in block equality.
		copy.setSize(2);
		assertThat(copy).isNotEqualTo(block);
	}

}
