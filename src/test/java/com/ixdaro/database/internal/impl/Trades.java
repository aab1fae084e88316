package com.ixdaro.database.internal.impl;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.internal.refresh.ChangeDescriptionInternal;
import com.ixdaro.database.internal.refresh.CsvDataSource;
import com.ixdaro.database.internal.refresh.TableUpdateDetailInternal;
import com.ixdaro.database.internal.schema.TableJoin;
import com.ixdaro.database.internal.schema.impl.DataTable;
import com.ixdaro.database.internal.schema.impl.DataTableField;
import com.ixdaro.database.internal.schema.impl.DatabaseSchema;
import com.ixdaro.database.internal.setting.CreationContext;
import com.ixdaro.tech.chunks.api.types.FieldType;
import com.ixdaro.tech.mvcc.api.security.impl.BranchPermissionsManager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;

/** The database of the shipped trades, created and loaded as the start does. */
final class Trades {

	/**
	 * TradeId is the key. The defaults, 0 and "N/A", are read where a row has no value.
	 */
	static final DataTable TRADES = new DataTable(
			"Trades",
			List.of("TradeId"),
			List.of(
					new DataTableField("TradeId", FieldType.ofInt(0)),
					new DataTableField("Desk", FieldType.ofString("N/A")),
					new DataTableField("Book", FieldType.ofString("N/A")),
					new DataTableField("Currency", FieldType.ofString("N/A")),
					new DataTableField("Quantity", FieldType.ofDouble(0)),
					new DataTableField("Price", FieldType.ofDouble(0))));

	/**
	 * Books is keyed by Book, the field the join "book" maps from Trades.
	 */
	static final DataTable BOOKS = new DataTable(
			"Books",
			List.of("Book"),
			List.of(new DataTableField("Book", FieldType.ofString("N/A")), new DataTableField("Region", FieldType.ofString("N/A"))));

	private Trades() {}

	/** @return a database of the trades, read from the given file */
	static IxdaRoDatabase database(final URL trades) {
		// Only Trades, with no join, so a path through "book" cannot be read here.
		return new IxdaRoDatabase(
				new DatabaseSchema(new DatabaseId("trades"), List.of(TRADES)),
				context(),
				new CsvDataSource(Map.of("Trades", trades)));
	}

	/** @return a database of the trades and of their books, joined by book */
	static IxdaRoDatabase databaseWithBooks() {
		// The join name "book" is the first element of paths such as FieldPath.of("book",
		// "Region"). OPTIONAL keeps a trade whose book has no row, and that trade reads the
		// defaults.
		final TableJoin join = new TableJoin(
				"book",
				"Trades",
				"Books",
				java.util.Set.of(new com.ixdaro.database.api.schema.ITableJoin.FieldMapping("Book", "Book")),
				com.ixdaro.database.api.schema.RelationshipOptionality.OPTIONAL);
		return new IxdaRoDatabase(
				new DatabaseSchema(new DatabaseId("tradesAndBooks"), List.of(TRADES, BOOKS), List.of(join)),
				context(),
				new CsvDataSource(Map.of("Trades", shipped(), "Books", Trades.class.getResource("/data/books.csv"))));
	}

	static CreationContext context() {
		// Branch permissions are unrestricted, so the tests can read and write the master branch.
		return CreationContext.builder().branchPermissionsManager(BranchPermissionsManager.withoutRestrictions()).build();
	}

	/** @return the trades shipped with the program */
	static URL shipped() {
		return Trades.class.getResource("/data/trades.csv");
	}

	/** @return a copy of the shipped trades, to be changed */
	static Path copyOfShipped() throws IOException {
		final Path file = Files.createTempFile("trades", ".csv");
		try (InputStream in = shipped().openStream()) {
			// createTempFile has already made an empty file, so without REPLACE_EXISTING the copy
			// would fail.
			Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
		}
		file.toFile().deleteOnExit();
		return file;
	}

	/** Pulls the content of tables into a new version of the database, as the start does. */
	static void pull(final IxdaRoDatabase database, final String... tables) {
		// All named tables go into a single new version. Each name must be a key of the data
		// source's map.
		database.getDataTransactionManager().pullNewVersion(new ChangeDescriptionInternal(
				java.util.Arrays.stream(tables).map(TableUpdateDetailInternal::new).toList()));
	}
}
