package com.ixdaro.tech.core.internal.contributions.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;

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
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * {@link ContributionProvider} based on a scanned classpath looking for annotated implementations providing {@link AnnotationContributionProvider} support.
 */
public class ClasspathContributionProvider extends AnnotationContributionProvider {

	/**
	 * Key under which the caught exception is attached to warning log events.
	 */
	private static final String ERROR_KEY = "error";

	//-------------------------------------------------------------------------
	// VARIABLES
	//-------------------------------------------------------------------------

	/** The packages to scan */
	protected final String[] scannedPackages;

	/** The path matchers to exclude from scanning */
	protected final List<PathMatcher> excludedPathMatchers = new ArrayList<>();

	//-------------------------------------------------------------------------
	// CONSTRUCTORS
	//-------------------------------------------------------------------------

	/** Default Constructor. */
	public ClasspathContributionProvider() {
		// Order matters: scan walks packages backwards, so "com.ixdaro" is contributed last
		// and wins over "com.qfs" when both map the same interface.
		this("com.ixdaro", "com.quartetfs", "com.qfs");
	}

	/** Constructor.
	 * @param packages names of the packages to scan
	 */
	public ClasspathContributionProvider(final String... packages) {
		// No package is excluded by default.
		this(packages, new String[0]);
	}

	/** Constructor.
	 * @param packages names of the packages to scan
	 * @param excludedPackages names of the packages to exclude from scanning
	 */
	public ClasspathContributionProvider(final String[] packages, final String[] excludedPackages) {
		// The array is kept as given, not copied.
		this.scannedPackages = packages;

		final FileSystem fs = FileSystems.getDefault();
		// Converts packages names into path matchers
		Arrays.stream(excludedPackages)
		.forEach(excludedPackage -> {
			final String path = excludedPackage.replace('.', '/');
			// Paths of classes in build output folders
			excludedPathMatchers.add(fs.getPathMatcher("glob:**/target/{test-,}classes/" + path));
			// Paths of classes in jars
			excludedPathMatchers.add(fs.getPathMatcher("glob:" + path + "/**"));
		});

		// Scanning runs inside the constructor, so a subclass overriding scan or getClasses sees
		// its own fields not yet set.
		try {
			this.scan();
		} catch (final Exception e) {
			throw new IxdaRoRuntimeException(e, "The classpath annotation provider failed to initialize scanning packages {0}", Arrays.asList(scannedPackages));
		}

	}

	//-------------------------------------------------------------------------
	// SCANNING
	//-------------------------------------------------------------------------

	/**
	 * Scans the classpath looking for annotated classes (either directly in
	 * folders or jars) for each packages defined in {@link ClasspathContributionProvider#scannedPackages}.
	 */
	protected void scan() {
		// Packages are visited last to first, and singular contributions later replace earlier
		// ones, so the first package listed has the highest precedence.
		if (scannedPackages != null) {
			// Backward search to read contributions in the right order ("com.ixdaro" over "com.qfs" precedence for instance)
			for (int index = scannedPackages.length - 1; index >= 0; index--) {
				// An empty list, whether from no matching resource or an IOException, simply skips
				// the package.
				final List<Class<?>> classes = getClasses(scannedPackages[index]);

				if (!classes.isEmpty()) {
					final Class<?>[] classArray = new Class[classes.size()];
					classes.toArray(classArray);

					// And now, parse the annotations
					final Set<Class<?>> handledClasses = HashSet.newHashSet(classArray.length);
					for (final Class<?> impl : classArray) {
						parseAnnotations(handledClasses, impl);
					}
				}
			}
		}
	}

	/**
	 * Scan to find all classes matching the given package name.
	 * It looks for classes into the folders or jars of the class loader for the current thread.
	 *
	 * @param packageName package name to scan for classes
	 * @return the classes found for this package
	 */
	public List<Class<?>> getClasses(final String packageName) {

		// Use a LinkedHashSet to preserve package scanning order (folders vs jars)
		final Set<Class<?>> classes = new LinkedHashSet<>();

		// Resources are located through the thread context loader, but classes are loaded through
		// this class's own loader below.
		final ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
		final ClassLoader currentClassLoader = ClasspathContributionProvider.class.getClassLoader();

		assert classLoader != null;
		final String path = packageName.replace('.', '/');

		// Only IOException from listing or opening resources is caught; the package is then
		// skipped with a warning and whatever was collected is returned.
		try {
			// Scan all directories containing the package (useful if it lies in several jars)
			final Enumeration<URL> resources = classLoader.getResources(path);

			while (resources.hasMoreElements()) {
				final URL resource = resources.nextElement();
				final URLConnection connection = resource.openConnection();

				// Check if the contributions are in a jar
				if (connection instanceof final JarURLConnection jarUrlConnection) {
					// The jar is searched for every entry under the package path, including
					// sub-packages.
					handleJarFile(jarUrlConnection, classes, currentClassLoader, path);
				} else {
					// Otherwise, assume a folder
					handleFileSystemDirectory(resource, classes, packageName);
				}
			}
		} catch (final IOException e) {
			LOGGER.atWarn().addKeyValue(ERROR_KEY, e).log(() -> "Error scanning classes in package: " + packageName + ".");
		}
		// Return an ArrayList with the same elements and order as the set
		return new ArrayList<>(classes);
	}

	/**
	 * Extracts class files from a jar, adding them to the given set if not in the excluded paths <br>
	 * If a class fails to load, the error is logged and execution continues. <br>
	 * We prioritize classes which load into being contributed.
	 *
	 * @param jarUrlConnection the jar connection
	 * @param classes the set to classes if any to
	 * @param currentClassLoader the class loader
	 * @param path the path
	 * @throws IOException an error occurred reading the jar
	 */
	private void handleJarFile(final JarURLConnection jarUrlConnection, final Set<Class<?>> classes, final ClassLoader currentClassLoader,
			final String path) throws IOException {
		// The jar handle comes from the connection and is not closed here.
		final JarFile jar = jarUrlConnection.getJarFile();
		final Enumeration<JarEntry> entries = jar.entries();

		while (entries.hasMoreElements()) {
			final JarEntry entry = entries.nextElement();
			// Entries are matched by string prefix, so path "a/b" also matches entries under
			// "a/bc/".
			if (entry.getName().startsWith(path) && entry.getName().endsWith(".class") && !isExcluded(Path.of(entry.getName()))) {
				// Removes the 6-character ".class" suffix: "a/b/C.class" becomes "a.b.C"; inner
				// classes keep their "$" name.
				final String className = entry.getName().substring(0, entry.getName().length() - 6).replace("/", ".");
				try {
					// Classes are loaded without initialization, so static initializers do not run
					// during scanning.
					classes.add(Class.forName(className, false, currentClassLoader));
				} catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
					LOGGER.atWarn()
							.addKeyValue(ERROR_KEY, e)
							.log(() -> "Could not introspect class " + className + " from " + jarUrlConnection.getURL()
									.getPath() + ".");
				}
			}
		}
	}

	/**
	 * Extracts class files from a file system directory, adding them to the given set if not in the excluded paths
	 *
	 * If a class fails to load, the error is logged and execution continues.
	 *
	 * @param resource the directory url
	 * @param classes the set to classes if any to
	 * @param packageName the package
	 */
	private void handleFileSystemDirectory(final URL resource, final Set<Class<?>> classes, final String packageName) {
		try {
			// Folders scan
			final File file = new File(resource.toURI());
			// A URL that converts to an existing regular file, not a folder, is only logged.
			if (file.isDirectory()) {
				classes.addAll(findClasses(file, packageName));
			} else {
				LOGGER.atWarn().log(() -> "Error scanning file: " + file + ".");
			}
		} catch (final URISyntaxException e) {
			LOGGER.atWarn().addKeyValue(ERROR_KEY, e).log(() -> "Error scanning file: " + resource.getPath() + ".");
		}
	}

	/**
	 * Recursive method used to find classes in a folder.
	 *
	 * If a class fails to load, the error is logged and execution continues.
	 *
	 * @param directory The base directory
	 * @param packageName The package name for classes found inside the base directory
	 * @return The classes, or an empty set if none found
	 */
	private Set<Class<?>> findClasses(final File directory, final String packageName) {
		final Set<Class<?>> classes = new LinkedHashSet<>();

		// Early check to enter folder if not excluded.
		if (!directory.exists() || isExcluded(Path.of(directory.toURI()))) {
			return classes;
		}

		// Browse the folder
		final File[] files = Objects.requireNonNull(directory.listFiles());

		final ClassLoader currentClassLoader = ClasspathContributionProvider.class.getClassLoader();

		for (final File file : files) {
			// Subfolder scan
			if (file.isDirectory()) {
				// A dot in a folder name would produce a wrong class name when joined to the
				// package name.
				assert !file.getName().contains(".") : file.getAbsolutePath() + " is a directory and must not contain '.'"; // NOSONAR
				classes.addAll(findClasses(file, packageName + "." + file.getName()));
			} else if (file.getName().endsWith(".class")) { // Class file
				try {
					// Same 6-character suffix removal as for jars: "C.class" in package "a.b"
					// loads "a.b.C".
					classes.add(Class.forName(packageName + '.' + file.getName().substring(0, file.getName().length() - 6), false, currentClassLoader));
				} catch (ClassNotFoundException | NoClassDefFoundError | ExceptionInInitializerError e) {
					LOGGER.atWarn().addKeyValue(ERROR_KEY, e).log(() -> "Could not introspect classes from " + file + ".");
				}
			}
		}

		return classes;
	}

	/**
	 * A path is excluded if it matches any of the globs built in the constructor; with no
	 * exclusions nothing is excluded.
	 */
	private boolean isExcluded(final Path path) {
		return excludedPathMatchers.stream()
				.anyMatch(matcher -> matcher.matches(path));
	}

}
