package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystemNotFoundException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.FileVisitor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collections;
import java.util.Objects;
import java.util.Scanner;
import java.util.logging.Logger;

import lombok.NonNull;

/** An utility class that provides several methods to read/search on the local file-system. */
public final class FileSystemUtils {

	/** Technical logger. */
	private static final Logger LOGGER = TechLoggerConstants.UTILITIES_LOGGER;

	/** Class logger, used alongside {@link #LOGGER} through {@link LoggerSwitcher}. */
	private static final Logger OLD_LOGGER = Logger.getLogger(FileSystemUtils.class.getName());

	private FileSystemUtils() {}

	/**
	 * Checks that a file specified as a path exists.
	 *
	 * @param resourcePath Path to test
	 * @return {@code true} if resource exists, {@code false} otherwise
	 */
	public static boolean exists(final String resourcePath) {
		// Paths.get throws InvalidPathException for a malformed string, rather than returning
		// false.
		final Path path = Paths.get(resourcePath);
		return Files.exists(path);
	}

	/**
	 * Returns the last modification time, in milliseconds, of a file.
	 *
	 * @param path Path to read
	 * @return The last modification time, in milliseconds
	 */
	public static long getLastModifiedTime(final Path path) {
		try {
			return Files.getLastModifiedTime(path).toMillis();
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException("Cannot access attributes of '" + path + "'.", e);
		}
	}

	/**
	 * Returns the last modification time, in milliseconds, of a file.
	 *
	 * @param file File to read
	 * @return The last modification time, in milliseconds
	 */
	public static long getLastModifiedTime(final File file) {
		return getLastModifiedTime(file.toPath());
	}

	/**
	 * Deletes the content of a local folder (but does not delete the folder itself).
	 *
	 * @param directory the path to the folder to be cleaned
	 */
	public static void cleanDirectory(String directory) {
		cleanDirectory(new File(directory));
	}

	/**
	 * Deletes the content of a local folder (but does not delete the folder itself).
	 *
	 * @param directory the folder to be cleaned
	 */
	public static void cleanDirectory(final File directory) {
		if (!directory.exists()) {
			throw new IxdaRoRuntimeException(directory + " does not exist.");
		}
		if (!directory.isDirectory()) {
			throw new IxdaRoRuntimeException(directory + " is not a directory.");
		}
		// listFiles returns null on an I/O error, which becomes a NullPointerException here. Files
		// are deleted one by one, so a failure leaves the folder partly cleaned.
		for (final File f : Objects.requireNonNull(directory.listFiles())) {
			deleteRecursive(f);
		}
	}

	/**
	 * Lists the files present in a local folder.
	 *
	 * @param path the path of the folder to read from
	 */
	public static File[] listFiles(String path) {
		File f = new File(path);
		if (f.exists() && f.isDirectory()) {
			// May return null if listing fails, even after the existence checks.
			return f.listFiles();
		}
		throw new IxdaRoRuntimeException(path + " doesn't exist or is not a directory.");
	}

	/**
	 * Reads the content in the file whose path is given as parameter. The content is assumed to be in
	 * the default encoding of the platform.
	 *
	 * @param path The path to the file to read
	 * @return The content of the file
	 */
	public static String readFile(final String path) throws IOException {
		// The \A delimiter matches only the start of input, so a single next() returns the whole
		// stream. An empty resource yields an empty string.
		try (final Scanner scanner = new Scanner(getResourceAsStream(path)).useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	/**
	 * Reads the content in the file whose path is given as parameter and which is encoded in the given
	 * encoding.
	 *
	 * @param path The path to the file to read
	 * @param charset The character set to use to decode the stream
	 * @return The content of the file
	 */
	public static String readFile(final String path, final Charset charset) throws IOException {
		try (final Scanner scanner = new Scanner(getResourceAsStream(path), charset).useDelimiter("\\A")) {
			return scanner.hasNext() ? scanner.next() : "";
		}
	}

	/**
	 * Returns the URL of a resource if it can be found in the classpath, or if the given input is a
	 * local path for a file system.
	 *
	 * @param path Relative path to seek
	 * @return URL of the resource
	 * @throws MalformedURLException If the path cannot be converted to a URL
	 */
	public static URL getResourceUrl(final String path) throws MalformedURLException {
		final URL url = safeGetResourceUrl(path);
		// The classpath takes priority; the file system path is only a fallback when no resource
		// is found.
		return url != null ? url : Paths.get(path).toUri().toURL();
	}

	/**
	 * Returns the path of a resource, whether it is located on the traditional file system or within
	 * the classpath.
	 *
	 * @param path Relative path to seek
	 * @return Path of the resource
	 */
	public static Path getResourcePath(final String path) {
		final URL url = safeGetResourceUrl(path);
		if (url != null) {
			try {
				// Paths.get on a URI inside a jar needs that jar's file system to be open, so it
				// is opened when missing.
				return toPath(url.toURI());
			} catch (final URISyntaxException ex) {
				throw new IxdaRoRuntimeException(ex);
			}
		}
		return Paths.get(path);
	}

	/**
	 * Returns an {@link InputStream} on the resource given in argument.
	 *
	 * @param path Classpath or file system path to the resource
	 * @return The input stream. Perhaps, it would be best to wrap it into a {@link
	 *     BufferedInputStream}
	 * @throws IOException If the resource cannot be found
	 */
	public static InputStream getResourceAsStream(final String path) throws IOException {
		// The context class loader is used so that resources visible to the calling thread are
		// found.
		final ClassLoader cl = Thread.currentThread().getContextClassLoader();

		// Inputstream may be null when exceptions are thrown
		InputStream is = null;
		try {
			is = cl.getResourceAsStream(path);
		} catch (Exception e) {
			LoggerSwitcher.finest(
					OLD_LOGGER,
					LOGGER,
					() ->
					"Suppressed an exception because resource '"
									+ path
									+ "' was not found in the classpath.",
					e);
		}
		// If the path is not in the classpath, opening it as a file URL throws IOException when
		// the file is missing.
		return is != null ? is : Paths.get(path).toUri().toURL().openStream();
	}

	/**
	 * Returns an {@link InputStream} on the resource given in argument.
	 *
	 * @param path Classpath or file system path to the resource
	 * @return The input stream. Perhaps, it would be best to wrap it into a {@link
	 *     BufferedInputStream}
	 * @throws IOException If the resource cannot be found
	 */
	public static InputStream getResourceAsStream(final Path path) throws IOException {
		// A leading slash on jar paths is removed, since class loader resource names are relative.
		return getResourceAsStream(cleansePath(path));
	}

	/**
	 * Returns true when a resource exists whether it is located on the traditional file system or
	 * within the classpath
	 *
	 * @param path Relative path to seek
	 * @return true if the resource is found
	 */
	public static boolean hasResource(final String path) {
		final URL url = safeGetResourceUrl(path);
		// The classpath is checked first, then the file system.
		return url != null || Paths.get(path).toFile().exists();
	}

	private static URL safeGetResourceUrl(final String path) {
		final ClassLoader cl = Thread.currentThread().getContextClassLoader();

		// URL may be null when exceptions are thrown
		URL url = null;
		try {
			url = cl.getResource(path);
		} catch (Exception e) {
			LoggerSwitcher.finest(
					OLD_LOGGER,
					LOGGER,
					() ->
					"Suppressed an exception because resource '"
									+ path
									+ "' was not found in the classpath.",
					e);
		}
		return url;
	}

	private static Path toPath(final URI uri) {
		try {
			return Paths.get(uri);
		} catch (final FileSystemNotFoundException e) {
			try {
				FileSystems.newFileSystem(uri, Collections.emptyMap());
			} catch (final FileSystemAlreadyExistsException ex) {
				// Opened meanwhile by another caller; it is reused below.
			} catch (final IOException ex) {
				throw new IxdaRoRuntimeException(ex);
			}
			return Paths.get(uri);
		}
	}

	/**
	 * Writes the content of a String in the file whose path is given.
	 *
	 * @param path The path to the file to write in.
	 * @param content The content to write in the file.
	 * @throws FileNotFoundException If the file given by the path is not found.
	 */
	public static void writeFile(final String path, final String content) throws IOException {
		// PrintWriter(String) uses the platform default charset and truncates any existing file.
		try (final PrintWriter out = new PrintWriter(path)) {
			out.print(content);
			out.flush();
			if (out.checkError()) {
				throw new IOException("Cannot write the content of '" + path + "'.");
			}
		}
	}

	/**
	 * Access the directory pointed by the provided path and create it if the path leads to an
	 * inexistent folder.
	 *
	 * @param first First element of the path, must be non-empty
	 * @param more The other elements of the path
	 * @return The path provided
	 * @throws IllegalArgumentException If the resulting path is not a directory
	 */
	public static Path getOrCreateDirectory(String first, final String... more)
			throws IllegalArgumentException {
		final Path path = Paths.get(first, more);
		if (!Files.exists(path)) {
			try {
				// createDirectory makes only the last element; a missing parent makes it fail with
				// an IOException.
				Files.createDirectory(path);
			} catch (final IOException e) {
				throw new IxdaRoRuntimeException(
						"Cannot create directory '" + path + ".", e);
			}
		}
		// Covers an existing path that is a regular file.
		if (!Files.isDirectory(path)) {
			throw new IllegalArgumentException(path + " must be a directory.");
		}
		return path;
	}

	/**
	 * Access the file pointed by the concatenated path and create it if its path leads to an
	 * inexistent file.
	 *
	 * @param parentDirectory The parent directory containing the file
	 * @param fileName The name of the file to create
	 * @return The file pointed by the concatenated paths after having being created if needed
	 */
	public static Path getOrCreateFile(final String parentDirectory, final String fileName) {
		final Path file = Paths.get(parentDirectory, fileName);
		return getOrCreateFile(file);
	}

	/**
	 * Access the file pointed by the given path and create it if its path leads to an
	 * inexistent file.
	 *
	 * @param pathToFile The path leading to the file desired
	 * @return The file pointed by the path after having being created if needed
	 */
	public static Path getOrCreateFile(final Path pathToFile) {
		try {
			// Checking then creating is not atomic; if another process creates the file in
			// between, createFile throws FileAlreadyExistsException, which is wrapped.
			if (!Files.exists(pathToFile)) {
				Files.createFile(pathToFile);
			}
			return pathToFile;
		} catch (final IOException e) {
			throw new IxdaRoRuntimeException("Unable to create file '" + pathToFile + "'.", e);
		}
	}

	/**
	 * Returns the path of a directory. No matter where it is located in the file system or in the case
	 * of a resource within the classpath.
	 *
	 * @param path Relative path to seek
	 * @return Path of the directory
	 * @throws IllegalArgumentException if the path cannot be resolved to a directory
	 */
	public static Path getDirectory(final String path) {
		Path directory = Paths.get(path);
		if (!Files.isDirectory(directory)) {
			final URL url = safeGetResourceUrl(directory.toString());
			if (url != null) {
				// Goes through toExternalForm; a URL with a jar scheme needs its file system
				// open, so it is opened when missing.
				directory = toPath(URI.create(url.toExternalForm()));
			}
			if (url == null || !Files.isDirectory(directory)) {
				throw new IllegalArgumentException("'" + path + "' could not be resolved to a directory.");
			}
		}
		return directory;
	}

	/**
	 * Deletes a directory and all content.
	 *
	 * @param directory - directory relative path.
	 */
	public static void deleteDirectory(String directory) {
		Path folder = Paths.get(directory);
		deleteDirectory(folder);
	}

	/**
	 * Deletes a directory and all content.
	 *
	 * @param directory - directory relative path.
	 */
	public static void deleteDirectory(Path directory) {
		deleteRecursive(directory.toFile());
	}

	/**
	 * Deletes a file, or a directory together with all its content.
	 *
	 * @param f the file or directory to delete
	 */
	public static void deleteRecursive(File f) {

		// walkFileTree does not follow symbolic links by default, so linked targets are not
		// deleted, only the links.
		if (f.isDirectory()) {
			try {
				Files.walkFileTree(
						f.toPath(),
						new SimpleFileVisitor<>() {
							@Override
							public @NonNull FileVisitResult visitFile(
									@NonNull final Path file, @NonNull final BasicFileAttributes attrs)
									throws IOException {
								Files.delete(file);
								return FileVisitResult.CONTINUE;
							}

							@Override
							public @NonNull FileVisitResult postVisitDirectory(
									@NonNull final Path dir, final IOException exc) throws IOException {
								// A directory is deleted only after its entries are gone, because
								// Files.delete fails on a non-empty directory.
								if (exc == null) {
									try {
										Files.delete(dir);
									} catch (IOException e) {
										e.printStackTrace();
										throw e;
									}
									return FileVisitResult.CONTINUE;
								}
								// directory iteration failed
								exc.printStackTrace();
								throw exc;
							}
						});
			} catch (final IOException e) {
				throw new IxdaRoRuntimeException("Error while deleting directory '" + f + "'.", e);
			}
		} else {
			try {
				Files.delete(f.toPath());
			} catch (final IOException e) {
				throw new IxdaRoRuntimeException("Unable to delete file '" + f + "'.", e);
			}
		}
	}

	/**
	 * Executes a visitor on a file tree based on a URI.
	 *
	 * @param dirUri the URI to the file tree to visit
	 * @param visitor the visitor to execute
	 */
	public static void walkFileTree(URI dirUri, final FileVisitor<Path> visitor) {
		final String scheme = dirUri.getScheme();
		// getScheme() returns null for a relative URI, which would throw NullPointerException
		// here.
		if (scheme.equals("jar")) {
			final String resourceAbsolutePath = dirUri.toString();
			final String resourceRelativePath =
					StringUtil.getSubstringFromPattern(resourceAbsolutePath, "!\\/(.*)");
			if (resourceRelativePath == null || resourceRelativePath.isEmpty()) {
				throw new IxdaRoRuntimeException(
						"Cannot find the relative path of the resource in the jar '"
								+ resourceAbsolutePath
								+ "'.");
			}

			// newFileSystem opens the jar and closes it after the walk; if another caller already
			// has it open, the catch below reuses that one without closing it.
			try (final FileSystem fs = FileSystems.newFileSystem(dirUri, Collections.emptyMap())) {
				// Any remaining "!" is removed from the relative path taken after the "!/"
				// separator.
				Files.walkFileTree(fs.getPath(resourceRelativePath.replace("!", "")), visitor);
			} catch (FileSystemAlreadyExistsException e) {
				// There is already a file system for this jar, we should reuse it.
				final FileSystem existingFileSystem = FileSystems.getFileSystem(dirUri);
				try {
					Files.walkFileTree(
							existingFileSystem.getPath(resourceRelativePath.replace("!", "")), visitor);
				} catch (IOException ex) {
					throw new IxdaRoRuntimeException(
							"Error while reading the resource at '" + dirUri + "'.",
							ex);
				}
			} catch (final IOException e) {
				throw new IxdaRoRuntimeException(
						"Error while reading the resource at '" + dirUri + "'.", e);
			}
		} else if (scheme.equals("file")) {
			try {
				Files.walkFileTree(Paths.get(dirUri), visitor);
			} catch (final IOException e) {
				throw new IxdaRoRuntimeException(
						"Error while reading the resource at '" + dirUri + "'.", e);
			}
		} else {
			throw new IllegalArgumentException("Unexpected URI scheme '" + scheme + "'.");
		}
	}

	/**
	 * This method cleans a path from absolute slashes prefixes of URI scheme 'jar'.
	 *
	 * @param path the path to cleanse
	 * @return the path without the '/' prefixes in the case of a 'jar' scheme
	 */
	public static String cleansePath(final Path path) {
		final String p = path.toString();
		final URI uri = path.toUri();
		// Assumes p is not empty: charAt(0) on an empty string throws.
		if (uri.getScheme().equals("jar") && p.charAt(0) == '/') {
			return p.substring(1);
		}
		return p;
	}
}
