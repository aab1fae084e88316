package com.ixdaro.database.internal;

/**
 * Interface for printing the content of a database.
 */
public interface IContentPrinter {

	/**
	 * Prints every table of the database with at most {@code maxRows} lines.
	 *
	 * @param maxRows The number of lines that will be printed at most by table.
	 */
	void printTables(int maxRows);

	/**
	 * Prints the content of a table of the database.
	 *
	 * @param tableName The name of the table to print
	 * @param maxRows The number of lines that will be printed at most.
	 */
	void printTable(String tableName, int maxRows);

	/**
	 * Prints the size of all tables.
	 */
	void printTableSizes();
}
