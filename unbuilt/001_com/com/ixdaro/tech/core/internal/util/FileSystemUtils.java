package com.ixdaro.tech.core.internal.util;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.logging.common.internal.LoggerSwitcher;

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
import java.util.List;
import java.util.Objects;
import java.util.Scanner;

import lombok.NonNull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Provides utilities around the file system. */
public final class FileSystemUtils {

  /** Logger */
  private static final Logger LOGGER = TechLoggerConstants.UTILITIES_LOGGER;

  /** Legacy logger, used alongside {@link #LOGGER}. */
  private static final Logger OLD_LOGGER = LoggerFactory.getLogger(FileSystemUtils.class);

  private FileSystemUtils() {}

  /**
   * Checks if a resource (file or directory) denoted by the given path exists.
   * <p>
   * The path in string form is interpreted as a path of the filesystem.
   *
   * @param resourcePath
   *     The path of the resource to check existence
   * @return <code>true</code> iff the resource exists
   */
  public static boolean exists(String resourcePath) {
    Path path = Paths.get(resourcePath);
    return Files.exists(path);
  }

  /**
   * Returns the last modification timestamp of a file.
   *
   * @param path
   *     Path of the file
   * @return The last modification timestamp
   * @throws IxdaRoRuntimeException
   *     Cannot access the file attributes
   */
  public static long getLastModifiedTime(Path path) {
    try {
      return Files.getLastModifiedTime(path).toMillis();
    } catch (final IOException e) {
      throw new IxdaRoRuntimeException("Cannot access attributes of '" + path + "'.", e);
    }
  }

  /**
   * Returns the last modification timestamp of a file in millis.
   *
   * @param file
   *     The file
   * @return the last modification timestamp in millis
   * @throws IxdaRoRuntimeException
   *     Cannot access the file attributes
   */
  public static long getLastModifiedTime(File file) {
    return getLastModifiedTime(file.toPath());
  }

  /**
   * Empties a directory of all its files and subdirectories.
   * <p>
   * Emptied directory is not deleted.
   *
   * @param directory
   *     Path to the directory to empty
   */
  public static void cleanDirectory(String directory) {
    cleanDirectory(new File(directory));
  }

  /**
   * Empties a File of all its files and subdirectories.
   * <p>
   * Emptied File is not deleted.
   *
   * @param directory
   *     File to the directory to empty
   */
  public static void cleanDirectory(File directory) {
    if (!directory.exists()) {
      throw new IxdaRoRuntimeException(directory + " does not exist.");
    }
    if (!directory.isDirectory()) {
      throw new IxdaRoRuntimeException(directory + " is not a directory.");
    }
    // listFiles returns null on an I/O error even after the checks above; requireNonNull turns
    // that into a NullPointerException.
    for (File f : Objects.requireNonNull(directory.listFiles())) {
      deleteRecursive(f);
    }
  }

  /**
   * Returns the list of files in the given folder.
   *
   * @param path Path of the folder
   * @return The list of files in the folder
   * @throws IxdaRoRuntimeException the path is not a directory or is not found
   */
  public static File[] listFiles(String path) {
    File f = new File(path);
    if (f.exists() && f.isDirectory()) {
      // listFiles can still return null here, for example on an I/O error.
      return f.listFiles();
    } else {
      throw new IxdaRoRuntimeException(path + " doesn't exist or is not a directory.");
    }
  }

  /**
   * Reads a file.
   * <p>
   * The path in string form is interpreted as a path of the file system or of the classpath,
   * the classpath path having a priority on the file system path.
   *
   * @param path Path of the file
   * @return Content of the file
   * @throws IOException if the file name is invalid or the file is not found
   */
  public static String readFile(String path) throws IOException {
    // The \A delimiter makes the whole stream one token. An empty file yields an empty string.
    try (final Scanner scanner = new Scanner(getResourceAsStream(path)).useDelimiter("\\A")) {
      return scanner.hasNext() ? scanner.next() : "";
    }
  }

  /**
   * Reads a file.
   * <p>
   * The path in string form is interpreted as a path of the file system or of the classpath,
   * the classpath path having a priority on the file system path.
   *
   * @param path Path of the file
   * @param charset Charset for the reading
   * @return Content of the file
   * @throws IOException if the file name is invalid or the file is not found
   */
  public static String readFile(String path, Charset charset) throws IOException {
    try (final Scanner scanner = new Scanner(getResourceAsStream(path), charset).useDelimiter("\\A")) {
      return scanner.hasNext() ? scanner.next() : "";
    }
  }

  /**
   * Returns the URL of a resource.
   * <p>
   * The path in string form is interpreted as a path of the file system or of the classpath,
   * the classpath path having a priority on the file system path.
   *
   * @param path Path of the file
   * @return The URL of the resource
   */
  public static URL getResourceUrl(String path) throws MalformedURLException {
    URL url = safeGetResourceUrl(path);
    // The classpath is checked first; the file-system URL is built even if no file exists at that
    // path.
    return (url != null) ? url : Paths.get(path).toUri().toURL();
  }

  /**
   * Returns the path of a resource.
   * <p>
   * The path in string form is interpreted as a path of the file system or of the classpath,
   * the classpath path having a priority on the file system path.
   *
   * @param path Path of the file
   * @return The path of the resource
   */
  public static Path getResourcePath(String path) {
    URL url = safeGetResourceUrl(path);
    if (url != null) {
      try {
        // A jar URI needs its zip file system; it is opened here if needed and left open.
        return toPath(url.toURI());
      } catch (URISyntaxException ex) {
        throw new IxdaRoRuntimeException(ex);
      }
    } else {
      return Paths.get(path);
    }
  }

  /**
   * Returns an input stream for reading the specified resource
   * <p>
   * The path in string form is interpreted as a path of the file system or of the classpath,
   * the classpath path having a priority on the file system path.
   *
   * @param path Path of the file
   * @return An input stream for reading the resource
   * @throws IOException if the resource cannot be found on the classpath or the file system
   */
  public static InputStream getResourceAsStream(String path) throws IOException {
    // Any exception from the class loader is logged at trace and swallowed, so the lookup falls
    // back to the file system.
    var cl = Thread.currentThread().getContextClassLoader();
    InputStream is = null;
    try {
      is = cl.getResourceAsStream(path);
    } catch (final Exception e) {
      LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
          .atTrace()
          .setCause(e)
          .log(() -> "Suppressed an exception because resource '" + path + "' was not found in the classpath.");
    }
    // If the path is missing from both places, openStream throws IOException.
    return (is != null) ? is : Paths.get(path).toUri().toURL().openStream();
  }

  /**
   * Returns an input stream for reading the specified resource
   * <p>
   * The path is interpreted as a path of the file system or of the classpath,
   * the classpath path having a priority on the file system path.
   *
   * @param path Path of the file
   * @return An input stream for reading the resource
   * @throws IOException if the resource cannot be found on the classpath or the file system
   */
  public static InputStream getResourceAsStream(Path path) throws IOException {
    // A path inside a jar has its leading slash removed, because class-loader resource names are
    // not absolute.
    return getResourceAsStream(cleansePath(path));
  }

  /**
   * Checks whether a resource exists.
   * <p>
   * The path in string form is interpreted as a path of the filesystem
   * or as a path searched in the classpath.
   *
   * @param path
   *     The path of the resource to check existence
   * @return <code>true</code> iff the resource exists
   */
  public static boolean hasResource(String path) {
    URL url = safeGetResourceUrl(path);
    return (url != null) || Paths.get(path).toFile().exists();
  }

  /**
   * Tries to get the URL of a resource or returns <code>null</code> if the resource is not found.
   *
   * @param path Path of the resource
   * @return the URL of the resource
   */
  private static URL safeGetResourceUrl(String path) {
    var cl = Thread.currentThread().getContextClassLoader();
    URL url = null;
    try {
      url = cl.getResource(path);
    } catch (final Exception e) {
      LoggerSwitcher.select(LOGGER, List.of(OLD_LOGGER))
          .atTrace()
          .setCause(e)
          .log(() -> "Suppressed an exception because resource '" + path + "' was not found in the classpath.");
    }
    return url;
  }

  /**
   * Creates a file with the provided content.
   *
   * @param path Path of the file
   * @param content Content of the file
   * @throws IOException if the content cannot be written
   */
  public static void writeFile(String path, String content) throws IOException {
    // PrintWriter uses the default charset and truncates an existing file. Write errors are only
    // flagged internally, so checkError is used to report them.
    try (PrintWriter out = new PrintWriter(path)) {
      out.print(content);
      out.flush();
      if (out.checkError()) {
        throw new IOException("Cannot write the content of '" + path + "'.");
      }
    }
  }

  /**
   * Gets or creates a directory at the path built with the provided path parts and returns it.
   * 
   * @param first First part of the path
   * @param more Other parts of the path
   * @return A directory located under the path described by the path parts
   * @throws IllegalArgumentException Provided path already exists and is not a directory
   */
  public static Path getOrCreateDirectory(String first, String... more) throws IllegalArgumentException {
    Path path = Paths.get(first, more);
    // createDirectory does not create missing parents; a missing parent makes it throw, which is
    // wrapped here.
    if (!Files.exists(path)) {
      try {
        Files.createDirectory(path);
      } catch (final IOException e) {
        throw new IxdaRoRuntimeException("Cannot create directory '" + path + ".", e);
      }
    }
    // This also catches an existing regular file at the path.
    if (!Files.isDirectory(path)) {
      throw new IllegalArgumentException(path + " must be a directory.");
    }
    return path;
  }

  /**
   * Gets or creates a file under the provided parent directory path and returns it.
   * 
   * @param parentDirectory The parent directory
   * @param fileName Name of the file
   * @return A file located under the path described by the parent directory and the file name
   */
  public static Path getOrCreateFile(String parentDirectory, String fileName) {
    Path file = Paths.get(parentDirectory, fileName);
    return getOrCreateFile(file);
  }

  /**
   * Gets or creates a file and returns it.
   * 
   * @param pathToFile The path to the file
   * @return A file located at provided path
   */
  public static Path getOrCreateFile(Path pathToFile) {
    try {
      // There is a race between this check and createFile: another creator in between makes
      // createFile throw FileAlreadyExistsException, which is wrapped.
      if (!Files.exists(pathToFile)) {
        Files.createFile(pathToFile);
      }
      return pathToFile;
    } catch (final IOException e) {
      throw new IxdaRoRuntimeException("Unable to create file '" + pathToFile + "'.", e);
    }
  }

  /**
   * Returns the path of the specified directory.
   *
   * @param path Path of the directory
   * @return The path to the directory
   */
  public static Path getDirectory(String path) {
    Path directory = Paths.get(path);
    if (!Files.isDirectory(directory)) {
      URL url = safeGetResourceUrl(directory.toString());
      if (url != null) {
        // A jar URI needs its file system; it is opened here if needed and left open.
        directory = toPath(URI.create(url.toExternalForm()));
      }

      if (url == null || !Files.isDirectory(directory)) {
        throw new IllegalArgumentException("'" + path + "' could not be resolved to a directory.");
      }
    }
    return directory;
  }

  /**
   * Converts a URI to a path, opening the file system of a jar URI when it is not open yet.
   *
   * @param uri URI to convert
   * @return The path denoted by the URI
   */
  private static Path toPath(URI uri) {
    try {
      return Paths.get(uri);
    } catch (final FileSystemNotFoundException e) {
      try {
        FileSystems.newFileSystem(uri, Collections.emptyMap());
      } catch (final FileSystemAlreadyExistsException ignored) {
        // Opened in the meantime; it is used below.
      } catch (final IOException ex) {
        throw new IxdaRoRuntimeException("Cannot open the file system of '" + uri + "'.", ex);
      }
      return Paths.get(uri);
    }
  }

  /**
   * Deletes recursively the specified directory and its content.
   *
   * @param directory Path of the directory to delete
   */
  public static void deleteDirectory(String directory) {
    Path folder = Paths.get(directory);
    deleteDirectory(folder);
  }

  /**
   * Deletes recursively the specified directory and its content.
   *
   * @param directory Path of the directory to delete
   */
  public static void deleteDirectory(Path directory) {
    deleteRecursive(directory.toFile());
  }

  /**
   * Deletes a file or a directory and its content.
   *
   * @param file File to delete
   */
  public static void deleteRecursive(File file) {
    if (file.isDirectory()) {
      try {
        // Files are deleted on visit and directories in postVisitDirectory, so each directory is
        // empty before it is deleted. The root directory is deleted as well.
        Files.walkFileTree(file.toPath(), new SimpleFileVisitor<Path>() {
          @Override
          public @NonNull FileVisitResult visitFile(@NonNull Path file, @NonNull BasicFileAttributes attrs)
              throws IOException {
            Files.delete(file);
            return FileVisitResult.CONTINUE;
          }

          @Override
          public @NonNull FileVisitResult postVisitDirectory(@NonNull Path dir, IOException exc)
              throws IOException {
            if (exc == null) {
              try {
                Files.delete(dir);
              } catch (final IOException e) {
                e.printStackTrace();
                throw e;
              }
              return FileVisitResult.CONTINUE;
            } else {
              exc.printStackTrace();
              throw exc;
            }
          }
        });
      } catch (final IOException e) {
        throw new IxdaRoRuntimeException("Error while deleting directory '" + file + "'.", e);
      }
    } else {
      try {
        Files.delete(file.toPath());
      } catch (final IOException e) {
        throw new IxdaRoRuntimeException("Unable to delete file '" + file + "'.", e);
      }
    }
  }

  /**
   * Walks recursively through a file ressource and returns results using the given visitor.
   * 
   * @param dirUri
   *     The URI of the directory whose descendants will be walked and visited. The scheme of
   *     the URI determines the type of resource that is walked: either a jar or a file.
   * @param visitor
   *     The FileVisitor notified for each visited file or directory
   * @throws IllegalArgumentException
   *     If the URI scheme is not known
   */
  public static void walkFileTree(final URI dirUri, final FileVisitor<Path> visitor) {
    final String scheme = dirUri.getScheme();
    if (scheme.equals("jar")) {
      final String resourceAbsolutePath = dirUri.toString();
      // This takes the part after "!/" in a jar URI as the path inside the jar.
      final String resourceRelativePath = StringUtil.getSubstringFromPattern(
          resourceAbsolutePath, "!\\/(.*)"
      );
      if (resourceRelativePath == null || resourceRelativePath.isEmpty()) {
        throw new IxdaRoRuntimeException(
            "Cannot find the relative path of the resource in the jar '" + resourceAbsolutePath + "'."
        );
      }
      // A file system opened here is closed after the walk; one already open elsewhere is reused
      // in the catch below and left open.
      try (final FileSystem fs = FileSystems.newFileSystem(dirUri, Collections.emptyMap())) {
        Files.walkFileTree(fs.getPath(resourceRelativePath.replace("!", "")), visitor);
      } catch (final FileSystemAlreadyExistsException e) {
        // The FileSystem to the jar already exists, so it is reused and left open.
        final FileSystem fs = FileSystems.getFileSystem(dirUri);
        try {
          Files.walkFileTree(fs.getPath(resourceRelativePath.replace("!", "")), visitor);
        } catch (final IOException e1) {
          throw new IxdaRoRuntimeException("Error while reading the resource at '" + dirUri + "'.", e1);
        }
      } catch (final IOException e) {
        throw new IxdaRoRuntimeException("Error while reading the resource at '" + dirUri + "'.", e);
      }
    } else if (scheme.equals("file")) {
      try {
        Files.walkFileTree(Paths.get(dirUri), visitor);
      } catch (final IOException e) {
        throw new IxdaRoRuntimeException("Error while reading the resource at '" + dirUri + "'.", e);
      }
    } else {
      throw new IllegalArgumentException("Unexpected URI scheme '" + scheme + "'.");
    }
  }

  /**
   * Removes the leading slash when the provided path is inside a jar.
   * 
   * @param path Path to cleanse
   * @return The cleansed path
   */
  public static String cleansePath(final Path path) {
    String p = path.toString();
    // Only jar paths are stripped. An empty jar path would make charAt throw.
    if (path.toUri().getScheme().equals("jar") && p.charAt(0) == '/') {
      p = p.substring(1);
    }
    return p;
  }
  
}
