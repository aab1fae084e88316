package com.ixdaro.database.internal.refresh;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.tech.chunks.api.types.IFieldType;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The source the data transactions of the in-memory database pull the content of its tables from:
 * one CSV file per table.
 *
 * <p>A file starts with a line naming the fields of its columns, then has one line per record, its
 * values separated by commas. A value is read as the type of its field; an empty value, or a field
 * with no column, gets the default value of the field. A table without file has no record.
 */
public class CsvDataSource {

	/** The separator of the values. */
	private static final String SEPARATOR = ",";

	/** The file of each table, by table name. */
	private final Map<String, URL> files;

	/**
	 * @param files the file of each table, by table name
	 */
	public CsvDataSource(final Map<String, URL> files) {
		// The map is copied, so later changes to the caller's map do not change which files are
		// read. Map.copyOf also rejects null keys and values.
		this.files = Map.copyOf(files);
	}

	/**
	 * Reads the records of a table from its file, as it is now.
	 *
	 * @param table the table
	 * @return the values of the fields of each record, in the order of the fields of the table
	 */
	public List<Object[]> fetch(final IDataTable table) {
		final URL file = this.files.get(table.getName());
		final List<Object[]> records = new ArrayList<>();
		if (file == null) {
			return records;
		}
		final List<? extends IDataTableField> fields = table.getFields();
		// The stream is opened anew on each call, so each fetch sees the current content. It is
		// closed even when a value fails to parse.
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(file.openStream(), StandardCharsets.UTF_8))) {
			final String header = reader.readLine();
			if (header == null) {
				return records;
			}
			// The limit -1 keeps trailing empty strings, so "a,b," gives three columns, not two.
			final String[] columns = header.split(SEPARATOR, -1);
			final int[] fieldOfColumn = new int[columns.length];
			for (int c = 0; c < columns.length; c++) {
				// A negative index marks a column with no field, and its cells are skipped below.
				fieldOfColumn[c] = table.getFieldIndex(columns[c].trim());
			}
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.isBlank()) {
					continue;
				}
				// Defaults are filled in first, so a field with no column or an empty cell keeps
				// its default value.
				final Object[] values = new Object[fields.size()];
				for (int f = 0; f < values.length; f++) {
					values[f] = fields.get(f).getType().getDefaultValue();
				}
				final String[] cells = line.split(SEPARATOR, -1);
				// Cells past the header's column count are ignored. A short line leaves its
				// missing fields at their defaults.
				for (int c = 0; c < cells.length && c < columns.length; c++) {
					final String cell = cells[c].trim();
					if (fieldOfColumn[c] >= 0 && !cell.isEmpty()) {
						// A malformed number throws from parse and is not caught here, so it ends
						// the whole fetch.
						values[fieldOfColumn[c]] = parse(cell, fields.get(fieldOfColumn[c]).getType());
					}
				}
				records.add(values);
			}
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException("Cannot read the file " + file + " of the table " + table.getName() + ".", e);
		}
		return records;
	}

	/**
	 * Reads a value as the given type.
	 *
	 * @param cell the text of the value
	 * @param type the type of the field
	 * @return the value
	 */
	static Object parse(final String cell, final IFieldType type) {
		return switch (type.getContentType()) {
			// Any text other than "true", in any case, gives false.
			case BOOLEAN -> Boolean.parseBoolean(cell);
			case INTEGER -> Integer.parseInt(cell);
			case LONG -> Long.parseLong(cell);
			case FLOAT -> Float.parseFloat(cell);
			case DOUBLE -> Double.parseDouble(cell);
			case STRING -> cell;
			// Only LocalDate is parsed, in ISO form such as 2020-01-31. Other object classes keep
			// the text.
			case OBJECT -> type.getDataClass() == LocalDate.class ? LocalDate.parse(cell) : cell;
			default -> throw new IllegalArgumentException(
					"A value of type " + type.getContentType() + " cannot be read from a CSV file: " + cell);
		};
	}
}
