package com.ixdaro.database.api;

/**
 * Printer of the content of a database version. Its name is the name of the logger the content is
 * printed to (see {@link com.ixdaro.database.internal.IContentPrinter}).
 */
public final class DatabasePrinter {

	/**
	 * Never instantiated; only the class name is used, as the logger name.
	 */
	private DatabasePrinter() {}
}
