package com.ixdaro.activepivot.core.impl.internal.query.aggregates.impl;

import com.ixdaro.activepivot.core.intf.internal.query.aggregates.IPrimitiveRetrievalExporter;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.SerializationUtil;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Exports primitive retrievals to files in a temporary directory, and imports them back.
 */
public final class PrimitiveRetrievalExporter implements IPrimitiveRetrievalExporter {

	/**
	 * Name prefix of the temporary directory storing the data used by the query optimizer (
	 * <i>AtotiQueryOptimizer</i>).
	 */
	public static final String QUERY_OPTIMIZER_DIRECTORY = "AtotiQueryOptimizer";
	private static final Logger LOGGER =
			Logger.getLogger(PrimitiveRetrievalExporter.class.getName());

	/**
	 * Only names ending in the rotation generation are imported, so the handler's ".lck" lock file
	 * and any other entries in the directory are skipped.
	 */
	private static final Pattern FILENAME_PATTERN = Pattern.compile("primitiveRetrievals_\\d+$");


	/**
	 * The same charset is used for writing and reading the files, so the Base64 lines round-trip
	 * unchanged.
	 */
	private static final Charset ENCODING = StandardCharsets.UTF_8;

	/**
	 * Path where temporary files will be stored. Set on construction.
	 */
	private final Path exchangeFile;
	/**
	 * Logger used to write {@link IPrimitiveRetrievalExporter.PrimitiveRetrieval} in the {@link #exchangeFile}
	 */
	private final Logger primitiveRetrievalLogger;
	/**
	 * FileHandler used by the {@link #primitiveRetrievalLogger}. Set up by {@link #setupFileHandler()}.
	 */
	private FileHandler fileHandler;
	/**
	 * The Pivot Id
	 */
	private final String pivotId;


	/**
	 * Constructor.
	 *
	 * @param pivotId the pivot id
	 */
	public PrimitiveRetrievalExporter(String pivotId) {
		this.pivotId = pivotId;
		this.exchangeFile = createExchangeFile(pivotId);

		// The pivot id is appended to the logger name so that each cube gets its own logger and
		// its own handlers.
		this.primitiveRetrievalLogger = Logger.getLogger(PrimitiveRetrievalExporter.class.getName() + pivotId);
		// Parent handlers are disabled so that exported records are written only to the exchange
		// files and never reach the console or the application logs.
		primitiveRetrievalLogger.setUseParentHandlers(false);

		// If this fails, only a warning is logged, and the exporter still works with no handler,
		// so exports are silently dropped.
		setupFileHandler();
	}

	private Path createExchangeFile(String pivotId) {
		Path root;
		try {
			root = Files.createTempDirectory(QUERY_OPTIMIZER_DIRECTORY + '-' + pivotId);
		} catch (IOException e) {
			throw new IxdaRoRuntimeException("Cannot create a temporary folder", e);
		}
		// deleteOnExit only removes the directory if it is empty at JVM exit, so close has to
		// clear the files first.
		root.toFile().deleteOnExit();
		return root;
	}

	/**
	 * Clear all files from the {@link #exchangeFile directory}
	 */
	private void clearFiles() {
		if (Files.exists(exchangeFile)) {
			try (DirectoryStream<Path> entries = Files.newDirectoryStream(exchangeFile);) {
				for (Path path : entries) {
					// This deletes only direct children; a subdirectory that is not empty makes
					// this throw.
					Files.deleteIfExists(path);
				}
			} catch (IOException exception) {
				throw new IxdaRoRuntimeException(exception);
			}
		}
	}

	/**
	 * Close and remove the {@link #fileHandler}
	 */
	private void closeFileHandler() {
		if (this.fileHandler != null) {
			this.fileHandler.close();
			this.primitiveRetrievalLogger.removeHandler(this.fileHandler);
		}
		// The field is reset even if it was already null, so calling this twice is harmless.
		this.fileHandler = null;
	}

	/**
	 * Setup the {@link #fileHandler} that will store {@link IPrimitiveRetrievalExporter.PrimitiveRetrieval} in a file
	 */
	void setupFileHandler() {
		try {
			// Use a specific file handler to limit the size of the exported files
			// Limit: at most 1e7 bytes per file, rotating over at most 100 files, in append mode
			final FileHandler handler = new FileHandler(
					this.exchangeFile.resolve("primitiveRetrievals_%g").toString(),
					(int) 1e7,
					100,
					true
				);
			handler.setLevel(Level.ALL);
			// Use a specific format to remove all unnecessary information
			handler.setFormatter(new ExporterFormatter());
			// This may only be called before the handler has written anything, which holds here
			// because the handler is new.
			handler.setEncoding(ENCODING.name());
			this.primitiveRetrievalLogger.addHandler(handler);
			this.fileHandler = handler;
		} catch (final IOException exception) {
			// This error should not cancel the user query, so we just log it.
			LOGGER.warning(
					() -> String.format(
							"Error while creating the file handler to log primitive retrievals."
									+ " Exception is swallowed to avoid cancelling the query."
									+ " Exception: %s",
							exception
						)
				);
		}
	}

	@Override
	public synchronized void exportAll(final List<PrimitiveRetrieval> primitiveRetrievals) {
		// Every retrieval is serialized before any line is logged, so a serialization failure
		// writes nothing from this batch.
		final List<String> stringifiedQueries = primitiveRetrievals.stream()
				.map(SerializationUtil::serializeObjectToBase64)
				.collect(Collectors.toList());
		for (final String query : stringifiedQueries) {
			this.primitiveRetrievalLogger.info(query);
		}
	}

	@Override
	public synchronized List<IPrimitiveRetrievalExporter.PrimitiveRetrieval> importAll() {
		// The directory is created in the constructor, so this only fails if the directory was
		// removed from outside the exporter.
		if (!Files.isDirectory(this.exchangeFile)) {
			throw new IxdaRoRuntimeException(
					"Cannot import primitive retrievals for the cube " +
					this.pivotId +
					" because there is no import file for this cube."
				);
		}
		try (final Stream<Path> entries = Files.list(this.exchangeFile);) {
			return entries
					.filter(path -> FILENAME_PATTERN.matcher(path.getFileName().toString()).matches())
					.flatMap(path -> {
						try {
							// Each line must hold exactly one Base64 record, which the formatter
							// guarantees by appending a single line separator per message.
							return Files.lines(path, ENCODING)
									.map(line -> (PrimitiveRetrieval) SerializationUtil.deserializeFromBase64(line));
						} catch (final IOException ioException) {
							throw new IxdaRoRuntimeException(ioException);
						}
					}).toList();
		} catch (final IOException exception) {
			throw new IxdaRoRuntimeException(exception);
		}
	}

	@Override
	public synchronized void clear() {
		// The handler is closed before the files are deleted, so its lock and open files do not
		// block the deletion. A new handler then starts a fresh generation 0.
		close();
		setupFileHandler();
	}

	/**
	 * Close all handlers and files.
	 */
	public synchronized void close() {
		closeFileHandler();
		clearFiles();
	}

	/**
	 * Special formatter that remove all unnecessary information like the time stamp, log level, ...
	 *
	 */
	private static class ExporterFormatter extends Formatter {

		@Override
		public String format(final LogRecord logRecord) {
			final StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(logRecord.getMessage());
			// One record per line, with no timestamp or level, so importAll can decode each line
			// directly.
			stringBuilder.append(System.lineSeparator());
			return stringBuilder.toString();
		}
	}
}
