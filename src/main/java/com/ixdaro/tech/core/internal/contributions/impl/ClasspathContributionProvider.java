package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.log.LoggerSwitcher;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Contribution provider scanning classes from specific paths and package, parsing annotations and interpreting the
 * annotations as registry contributions.
 *
 * <p>
 * The paths scanned by default are com/ixdaro, com/qfs and com/quartetfs
 * </p>
 *
 */
public class ClasspathContributionProvider extends AnnotationContributionProvider {

  /** List of packages to be scanned. */
  protected final String[] scannedPackages;

  /** Paths for which scanning must be prevented. */
  protected final List<PathMatcher> excludedPathMatchers = new ArrayList<>();

  /**
   * Constructor.
   * <p>
   * The paths scanned by default are com/ixdaro, com/qfs and com/quartetfs
   * </p>
   */
  public ClasspathContributionProvider() {
    // Order matters: scan() walks this array backwards, so the first package listed takes
    // precedence.
    this("com.ixdaro", "com.quartetfs", "com.qfs");
  }

  /**
   * Constructor.
   * <p>
   * The paths scanned are the specified paths
   * </p>
   *
   * @param paths The packages to be scanned as paths with "." separator (e.g. com.ixdaro).
   */
  public ClasspathContributionProvider(final String... paths) {
    this(paths, new String[]{});
  }

  /**
   * Constructor.
   *
   * <p>
   * The paths scanned are the specified paths
   * </p>
   *
   * <p>
   * The paths not scanned are {@code **\/target/{test-,}classes/excludedPath} and
   * {@code excludedPath/**}.
   * </p>
   *
   * @param paths The packages to be scanned as paths with "." separator (e.g. com.ixdaro).
   * @param excludedPaths The paths to prevent from being scanned as paths with "." separator (e.g. com.ixdaro.test) .
   */
  public ClasspathContributionProvider(final String[] paths, final String[] excludedPaths) {
    this.scannedPackages = paths;

    final FileSystem fs = FileSystems.getDefault();
    Arrays.stream(excludedPaths).forEach(excludedPath -> {

          final String path = excludedPath.replace('.', '/');
          excludedPathMatchers.add(fs.getPathMatcher("glob:**/target/{test-,}classes/" + path));
          excludedPathMatchers.add(fs.getPathMatcher("glob:" + path + "/**"));

        }
    );

    try {
      // Scanning runs in the constructor, so every failure surfaces as an
      // IxdaRoRuntimeException that names the scanned packages.
      scan();
    } catch (Exception e) {
      throw new IxdaRoRuntimeException(e,
          "The classpath annotation provider failed to initialize "
              + "scanning packages {0}", Arrays.asList(paths));
    }
  }

  /**
   * Scan registered packages and scan classes.
   */
  protected void scan() {
    // A null array skips scanning; it can only come from the varargs or array constructors.
    if (scannedPackages != null) {
      // iterating backward so that the contributions of the first packages take precedence
      for (int index = scannedPackages.length - 1; index >= 0; --index) {
        final String aPackage = scannedPackages[index];
        final List<Class<?>> classes = getClasses(aPackage);
        if (!classes.isEmpty()) {
          final Class<?>[] classArray = new Class[classes.size()];
          classes.toArray(classArray);
          final Set<Class<?>> handledClasses = new HashSet<>(classArray.length);
          for (final Class<?> impl : classArray) {
            // A later parse of the same interface replaces single-valued contributions. Value
            // contributions are added at the front of their lists, so packages scanned last, which
            // are the first listed, win.
            parseAnnotations(handledClasses, impl);
          }
        }
      }
    }
  }

  // CHECKSTYLE:OFF
  /**
   * Returns all classes found by recursively searching the package (in directories and
   * jars) with given {@code packageName}.
   *
   * @param packageName Package name to scan.
   * @return List of {@link Class} found.
   */
  public List<Class<?>> getClasses(final String packageName) {
    final List<Class<?>> classes = new ArrayList<>();

    // Resources are looked up with the context class loader, classes are loaded with the loader
    // of this class.
    final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    final ClassLoader currentClassLoader = ClasspathContributionProvider.class.getClassLoader();

    // getResources below fails with a NullPointerException if there is no context class loader.
    assert classLoader != null;
    final String path = packageName.replace('.', '/');
    try {
      // Several URLs can match one package path, such as a directory plus several jars, and each
      // one is scanned.
      final Enumeration<URL> resources =
          classLoader.getResources(path);
      while (resources.hasMoreElements()) {
        final URL resource = resources.nextElement();

        final URLConnection connection = resource.openConnection();
        if (connection instanceof JarURLConnection jarUrlConnection) {
          handleJarFile(jarUrlConnection, classes, currentClassLoader, path);
        } else {
          // handle the case the path is a filesystem path (this happen when running the
          // tests against the project target/classes folder)
          handleFileSystemDirectory(resource, classes, packageName);
        }
      }

    } catch (IOException e) {
      LoggerSwitcher.warning(
          OLD_LOGGER, LOGGER, () -> MessageUtil.formMessage("Error scanning classes in package: {0}", packageName), e);
    }
    return classes;
  }

  private void handleJarFile(
      JarURLConnection jarUrlConnection,
      List<Class<?>> classes,
      ClassLoader currentClassLoader,
      String path
  ) throws IOException {
    final JarFile jar = jarUrlConnection.getJarFile();
    // gives ALL entries in jar
    final Enumeration<JarEntry> entries = jar.entries();
    while (entries.hasMoreElements()) {
      final JarEntry entry = entries.nextElement();

      // Matching is a plain string prefix on the entry name, so a path "com/a" also matches
      // entries under "com/ab".
      if (entry.getName().startsWith(path)
          && entry.getName().endsWith(".class")
          && !isExcluded(Path.of(entry.getName()))) {
        final String className = entry.getName()
            .substring(0, entry.getName().length() - ".class".length())
            .replace("/", ".");
        try {
          // Passing false for initialize means static initializers do not run during scanning.
          final Class<?> clazz = Class.forName(className, false, currentClassLoader);
          addClass(classes, clazz);
        } catch (ClassNotFoundException
                 // - java.lang.NoClassDefFoundError
                 // - java.lang.ExceptionInInitializerError
                 | NoClassDefFoundError | ExceptionInInitializerError e) {
          // A class that fails to load is logged and skipped; the rest of the jar is still
          // scanned.
          LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () ->
              MessageUtil.formMessage("Could not introspect class {0} from {1}.", className,
                  jarUrlConnection.getURL().getPath()), e);
        }
      }
    }
  }

  private void handleFileSystemDirectory(URL resource, List<Class<?>> classes, String packageName) {
    try {
      final File file = new File(resource.toURI());
      if (file.isDirectory()) {
        addAllClasses(classes, findClasses(file, packageName));
      } else {
        // A resource URL that is neither a jar nor a directory is logged and ignored.
        LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () -> MessageUtil.formMessage("Error scanning file: {0}", file));
      }
    } catch (URISyntaxException e) {
      LoggerSwitcher.warning(
          OLD_LOGGER, LOGGER, () -> MessageUtil.formMessage("Error scanning file: {0}", resource.getPath()), e);
    }
  }

  private List<Class<?>> findClasses(final File directory, String packageName) {
    final List<Class<?>> classes = new ArrayList<>();
    if (!directory.exists() || isExcluded(Path.of(directory.toURI()))) {
      return classes;
    }
    // listFiles returns null on an I/O error; requireNonNull turns that into a
    // NullPointerException rather than silently skipping the directory.
    final File[] files = Objects.requireNonNull(directory.listFiles());
    final ClassLoader currentClassLoader = ClasspathContributionProvider.class.getClassLoader();
    for (final File file : files) {
      if (file.isDirectory()) {
        assert !file.getName().contains(".") : file.getAbsolutePath() + " is a directory and must not contain '.'";
        final List<Class<?>> classesToAdd = findClasses(file, packageName + "." + file.getName());
        addAllClasses(classes, classesToAdd);
      } else if (file.getName().endsWith(".class")) {
        // 6 is the length of ".class"; for example, "Foo.class" in package "a.b" gives "a.b.Foo".
        final String className = packageName + '.' + file.getName().substring(0, file.getName().length() - 6);
        try {
          final Class<?> clazz = Class.forName(className, false, currentClassLoader);
          addClass(classes, clazz);
        } catch (ClassNotFoundException
                 // - java.lang.NoClassDefFoundError
                 // - java.lang.ExceptionInInitializerError
                 | NoClassDefFoundError | ExceptionInInitializerError e) {
          LoggerSwitcher.warning(OLD_LOGGER, LOGGER, () ->
              MessageUtil.formMessage("Could not introspect classes from {0}", file), e);
        }
      }
    }

    return classes;
  }
  // CHECKSTYLE:ON

  // navigate over the annotated locations to check if it is an excluded location.
  private boolean isExcluded(Path path) {
    return excludedPathMatchers.stream().anyMatch(pathMatcher -> pathMatcher.matches(path));
  }

  /**
   * Add the given class to the list if it was not already present.
   *
   * @param list The list.
   * @param cls The class.
   */
  private static void addClass(List<Class<?>> list, Class<?> cls) {
    // The contains check is linear, so adding n classes costs O(n²); it keeps the list free of
    // duplicates while preserving order.
    if (!list.contains(cls)) {
      list.add(cls);
    }
  }


  /**
   * Add all the given classes to the list if there was not already present.
   *
   * @param list The list.
   * @param listToAdd The classes.
   */
  private static void addAllClasses(List<Class<?>> list, List<Class<?>> listToAdd) {
    for (Class<?> cls : listToAdd) {
      addClass(list, cls);
    }
  }

}
