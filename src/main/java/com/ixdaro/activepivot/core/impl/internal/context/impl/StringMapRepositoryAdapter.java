package com.ixdaro.activepivot.core.impl.internal.context.impl;

import com.ixdaro.activepivot.core.intf.internal.logging.MessagesCore;

import jakarta.annotation.Nullable;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Utility methods to manipulate properties stored as a string {@link Map map}, below an optional
 * root key.
 *
 */
public final class StringMapRepositoryAdapter implements Serializable {

	private static final long serialVersionUID = 2951545592830791321L;

	/** Class logger. */
	private static final Logger logger = MessagesCore.getLogger(StringMapRepositoryAdapter.class);

	/** Secondary separator of the list expanded in an array. */
	public static final String LIST_SEPARATOR = ",";

	/** Tree depth level separator in a path. Is also used as sub-cube property key separator. */
	public static final char SEPARATOR = '.';

	/** Tree depth level separator in a path. Is also used as sub-cube property key separator. */
	public static final String SEPARATOR_SPLIT = "\\" + SEPARATOR;

	/** Length of the separator. */
	public static final int SEPARATOR_LENGTH = String.valueOf(SEPARATOR).length();

	/** Root path where properties are located. */
	private final String root;

	/** Source properties repository. */
	private final Map<String, String> repository;

	/**
	 * Constructor.
	 *
	 * @param root Root path where properties are located.
	 * @param repository Source properties repository.
	 */
	public StringMapRepositoryAdapter(final String root, final Map<String, String> repository) {
		this.root = root;
		this.repository = repository;
	}

	/**
	 * Indicates if the repository holds properties for the current root.
	 *
	 * <p>Without a root key, this is the case as soon as the repository is not empty. With a root
	 * key, this is the case if at least one key of the repository is prefixed by the root key
	 * followed by the {@link #SEPARATOR separator}.
	 *
	 * @return <code>true</code> if properties are stored for the current root, <code>false</code>
	 *     otherwise.
	 */
	public boolean needToDecode() {
		// No root key: properties are stored at the root of the repository.
		if (root == null) {
			// Just to verify if the repository is empty.
			return !repository.isEmpty();
		} else {
			// Check for properties with the same root.
			for (final String k : repository.keySet()) {
				// The separator is part of the prefix so a root "ab" does not match "abc.x"; a key
				// equal to the root alone does not count.
				if (k.startsWith(root + SEPARATOR)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the given key path respects the expected key length.
	 *
	 * @return <code>true</code> if the given key path respects the expected key length.
	 */
	public static boolean isKeyPathValid(final String keyPath, final int expectedLength) {
		// String.split takes a regex, hence SEPARATOR_SPLIT; trailing empty levels are dropped, so
		// "a.b" and "a.b." both count 2. A value below 1 skips the split entirely, so keyPath is
		// not read.
		return expectedLength < 1 || keyPath.split(SEPARATOR_SPLIT).length == expectedLength;
	}

	/**
	 * Looks into the repository for keys with no prefix.
	 *
	 * <p>For root {@link Map maps}, the elements of the map are stored first as simple key-value
	 * pairs, with their key becoming the roots. This method allows to get to these root keys. For
	 * instance, if key-value pairs are stored as <code>
	 * a = 3
	 * a.b = 5
	 * a.c = 8
	 * d.1 = 2
	 * d.2 = 3
	 * </code>
	 *
	 * <p>Then, this method will return the set <code>[a, d]</code>.
	 *
	 * @param repository The repository to scan for root keys.
	 * @return The set of root keys among those in the repository.
	 */
	public static Set<String> getRoots(final Map<String, String> repository) {
		final Set<String> keys = new HashSet<>();
		for (final String key : repository.keySet()) {
			// Keys "a" and "a.b" both yield "a"; the set removes duplicates and keeps no order.
			final int si = key.indexOf(SEPARATOR);
			if (si == -1) {
				keys.add(key);
			} else {
				keys.add(key.substring(0, si));
			}
		}
		return keys;
	}

	/** Clear all properties stored with the current root key. */
	public void clear() {
		if (root == null) {
			repository.clear();
		} else {
			for (final Iterator<Map.Entry<String, String>> iterator = repository.entrySet().iterator();
					iterator.hasNext(); ) {
				final String s = iterator.next().getKey();
				// Removal goes through the iterator to avoid a ConcurrentModificationException;
				// the bare root key itself is kept.
				if (s.startsWith(root + SEPARATOR)) {
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Stores the given value in the repository to be serialized later and on which the path to
	 * retrieve it is given by the relative key and the current root key.
	 *
	 * <p>If the suffix does not respect the expected key length, a warning is logged and nothing is
	 * stored.
	 *
	 * @param suffix Path to add to the root key to store the value, without a dot at the beginning.
	 * @param value A string value for the element in the repository.
	 * @param expectedKeyLength The expected number of levels of the suffix, or a value lower than 1
	 *     to skip the verification.
	 */
	public void putInRepository(final String suffix, final String value, int expectedKeyLength) {
		if (!isKeyPathValid(suffix, expectedKeyLength)) {
			logger.log(
					Level.WARNING,
					"Incorrect suffix for storage in repository (suffix = " + suffix + ", key = " + root + " ).");
			return;
		}
		if (root != null) {
			// No leading separator is expected on suffix, or the stored key would hold two in a
			// row.
			repository.put(root + SEPARATOR + suffix, value);
		} else {
			// No root key: the suffix is used as is, without the SEPARATOR
			repository.put(suffix, value);
		}
	}

	/**
	 * Overload expecting a suffix made of a single level.
	 *
	 * @param suffix Path to add to the root key to store the value, without a dot at the beginning.
	 * @param value A string value for the element in the repository.
	 */
	public void putInRepository(final String suffix, String value) {
		// One level means the suffix must not contain a separator.
		putInRepository(suffix, value, 1);
	}

	/**
	 * Stores the given boolean in the repository to be serialized later and on which the path to
	 * retrieve it is given by the relative key and the current root key.
	 *
	 * @param suffix Path to and after the root key to store the value, without a dot at the
	 *     beginning.
	 * @param value A boolean to store.
	 */
	public void putInRepository(final String suffix, boolean value) {
		putInRepository(suffix, Boolean.toString(value));
	}

	/**
	 * Stores the given integer in the repository to be serialized later and on which the path to
	 * retrieve it is given by the relative key and the current root key.
	 *
	 * @param suffix Path to and after the root key to store the value, without a dot at the
	 *     beginning.
	 * @param value An integer to store.
	 */
	public void putInRepository(final String suffix, int value) {
		putInRepository(suffix, Integer.toString(value));
	}

	/**
	 * Stores the given long in the repository to be serialized later and on which the path to retrieve
	 * it is given by the relative key and the current root key.
	 *
	 * @param suffix Path to and after the root key to store the value, without a dot at the
	 *     beginning.
	 * @param value A long to store.
	 */
	public void putInRepository(final String suffix, long value) {
		putInRepository(suffix, Long.toString(value));
	}

	/**
	 * Stores the given map in the repository to be serialized later and on which the path to retrieve
	 * it is given by the relative key and the current root key.
	 *
	 * <p>Each entry of the map will be stored as a key-value pair where the map key is appended to the
	 * root path.
	 *
	 * @param suffix Path to and after the root key to store the map, without a dot at the beginning.
	 * @param value A map to store.
	 * @param <T> The generic type of the map.
	 */
	public <T> void putInRepository(String suffix, Map<String, T> value) {
		// Offset 0 disables the level check for every entry.
		putInRepository(suffix, value, 0);
	}

	/**
	 * Stores the given map in the repository to be serialized later and on which the path to retrieve
	 * it is given by the relative key and the current root key.
	 *
	 * <p>Each entry of the map will be stored as a key-value pair where the map key is appended to the
	 * root path.
	 *
	 * @param suffix Path to and after the root key to store the map, without a dot at the beginning.
	 * @param value A map to store.
	 * @param keyLengthOffset The offset to apply to check the length of the keys put in the
	 *     repository.
	 * @param <T> The generic type of the map.
	 */
	protected <T> void putInRepository(
			String suffix, Map<String, T> value, int keyLengthOffset) {
		for (final Map.Entry<String, T> entry : value.entrySet()) {
			// An offset of 0 or below passes through and skips the level check; a positive offset
			// expects 2 + offset levels, e.g. offset 1 expects "suffix.key.x" style keys of 3
			// levels.
			putInRepository(
					suffix + SEPARATOR + entry.getKey(),
					String.valueOf(entry.getValue()),
					keyLengthOffset > 0 ? 2 + keyLengthOffset : keyLengthOffset);
		}
	}

	/**
	 * Fetches the corresponding {@link String} value in the repository to the given suffix and the
	 * configured root key.
	 *
	 * @param suffix Path to add to the root key to get the value, without a dot at the beginning.
	 * @return The {@link String} value in the repository.
	 */
	public String getString(final String suffix) {
		if (root != null) {
			return repository.get(root + SEPARATOR + suffix);
		}
		return repository.get(suffix);
	}

	/**
	 * Fetches the corresponding {@link Boolean} value in the repository to the given suffix and the
	 * configured root key.
	 *
	 * @param suffix Path to add to the root key to get the value, without a dot at the beginning.
	 * @return The {@link Boolean} value in the repository.
	 */
	@Nullable
	public Boolean getBoolean(final String suffix) {
		final String s = getString(suffix);
		if (s == null) {
			return null;
		}
		// Any text other than "true" (ignoring case) yields false, not null; only a missing key
		// gives null.
		return Boolean.parseBoolean(s);
	}

	/**
	 * Fetches the corresponding {@link Integer} value in the repository to the given suffix and the
	 * configured root key.
	 *
	 * @param suffix Path to add to the root key to get the value, without a dot at the beginning.
	 * @return The {@link Integer} value in the repository.
	 */
	public Integer getInteger(final String suffix) {
		final String s = getString(suffix);
		if (s == null) {
			return null;
		}
		try {
			return Integer.valueOf(s);
		} catch (final NumberFormatException nfe) {
			// An unparsable value is reported the same way as a missing key.
			return null;
		}
	}

	/**
	 * Fetches the corresponding {@link Long} value in the repository to the given suffix and the
	 * configured root key.
	 *
	 * @param suffix Path to add to the root key to get the value, without a dot at the beginning.
	 * @return The {@link Long} value in the repository.
	 */
	public Long getLong(final String suffix) {
		final String s = getString(suffix);
		if (s == null) {
			return null;
		}
		try {
			return Long.valueOf(s);
		} catch (final NumberFormatException nfe) {
			// An unparsable value is reported the same way as a missing key.
			return null;
		}
	}

	/**
	 * Returns the sub-repository below the current root key.
	 *
	 * <p>If the current root key is <code>K</code>, then for all key {@code k} and corresponding
	 * value {@code v} in the source repository such that {@code K.k = v}, then the method returns
	 * {@code [k -> v]}. Without a root key, an unmodifiable view of the whole repository is returned.
	 *
	 * @return The sub-repository at the current root key.
	 */
	public Map<String, String> getAll() {
		if (root == null) {
			// This view is backed by the repository, so later changes show through; with a root, a
			// detached copy is returned instead.
			return Collections.unmodifiableMap(repository);
		}
		// Strips "root." from each key, e.g. root "ab" gives 3 and "ab.x.y" becomes "x.y".
		final int subLength = root.length() + SEPARATOR_LENGTH;
		final Map<String, String> result = new LinkedHashMap<>();
		for (final Map.Entry<String, String> e : repository.entrySet()) {
			if (e.getKey().startsWith(root + SEPARATOR)) {
				result.put(e.getKey().substring(subLength), e.getValue());
			}
		}
		return result;
	}

	/**
	 * Returns the keys and values of the source repository that are prefixed by <code>
	 * root.suffix.</code> as a Map. For example, if the current root is <code>"some"</code> and the
	 * stored keys are:
	 *
	 * <ul>
	 *   <li><code>"some.key"</code> with value "13"
	 *   <li><code>"some.suffix.some.key"</code> with value "key"
	 *   <li><code>"some.key.key"</code> with value "4"
	 * </ul>
	 *
	 * then calling this method with <code>suffix = "key"</code> returns the Map:
	 *
	 * <ul>
	 *   <li><code>"key"->"4"</code>
	 * </ul>
	 *
	 * Another example, without root key:
	 *
	 * <ul>
	 *   <li><code>"datacube.host" -> "localhost", "datacube.port" -> "1234", "datacube.limit" -> "4"
	 *       </code></li>
	 *   <li><code>"datacube.fetchStrategy.0" -> "10","datacube.fetchStrategy.1" -> "11"</code></li>
	 * </ul>
	 *
	 * The corresponding result returned the filtering <code>suffix-&gt;"datacube"</code>:
	 *
	 * <ul>
	 *   <li><code>"host" -> "localhost"</code></li>
	 *   <li><code>"port" -> "1234"</code></li>
	 *   <li><code>"limit" -> "4"</code></li>
	 *   <li><code>"fetchStrategy.0" -> "10"</code></li>
	 *   <li><code>"fetchStrategy.1" -> "11"</code></li>
	 * </ul>
	 *
	 * @param suffix Path to add to the root key to get the key-values, without a dot at the beginning.
	 * @return The {@link Map} of the keys matching <code>suffix</code> to their corresponding value.
	 */
	public Map<String, String> getMap(final String suffix) {
		// The trailing separator keeps "key" from matching "keyring.x", and excludes the key equal
		// to the prefix itself.
		final String prefix = root == null ? suffix + SEPARATOR : root + SEPARATOR + suffix + SEPARATOR;
		final int prefixLen = prefix.length();
		// Insertion order follows the repository's iteration order.
		final Map<String, String> r = new LinkedHashMap<>();
		for (final Map.Entry<String, String> entry : repository.entrySet()) {
			final String k = entry.getKey();
			if (k.startsWith(prefix)) {
				final String rest = k.substring(prefixLen);
				r.put(rest, entry.getValue());
			}
		}
		return r;
	}

	/**
	 * Removes all the keys and values of the source repository that are prefixed by <code>
	 * root.suffix</code> as a Map. See {@link #getMap(String)} for additional information.
	 *
	 * @param suffix Path to add to the root key to remove the key-values, without a dot at the
	 *     beginning.
	 * @return <code>True</code> if at least one {@link Map} value has been removed, <code>false
	 *     </code> otherwise.
	 */
	public boolean removeMap(final String suffix) {
		final String prefix = root == null ? suffix + SEPARATOR : root + SEPARATOR + suffix + SEPARATOR;
		final Iterator<String> it = repository.keySet().iterator();
		boolean modified = false;
		while (it.hasNext()) {
			final boolean startsWith = it.next().startsWith(prefix);
			if (startsWith) {
				// Removal through the iterator avoids a ConcurrentModificationException while
				// scanning.
				it.remove();
				modified = true;
			}
		}
		return modified;
	}

	/**
	 * Removes the given key from the repository.
	 *
	 * @param key The key of the element to remove (relative to the current root and without a dot at
	 *     the beginning).
	 * @return <code>True</code> if a value has been removed, <code>false</code> otherwise.
	 */
	public boolean remove(final String key) {
		final String fullKey = root == null ? key : root + SEPARATOR + key;
		// Returns false when the key is absent, and also when it was mapped to null.
		return repository.remove(fullKey) != null;
	}

	/**
	 * Updates the properties linked to the given map relatively to the root key of the current
	 * instance. Entries with a <code>null</code> value are removed.
	 *
	 * @param updateProperties The properties to update.
	 */
	public void update(final Map<String, String> updateProperties) {
		for (final Map.Entry<String, String> e : updateProperties.entrySet()) {
			if (e.getValue() == null) {
				remove(e.getKey());
			} else {
				// Goes through the single-level overload, so an update key containing a separator
				// is rejected with a warning rather than stored.
				putInRepository(e.getKey(), e.getValue());
			}
		}
	}

	/**
	 * Rebuilds a 2D map (Map<String,Map<String,String>>) stored by multiple key-value pairs in the
	 * repository under the given suffix.
	 *
	 * @param suffix Path to add to the root key to get the key-values, without a dot at the beginning.
	 * @return The rebuilt map based on multiple keys stored under <code>root.suffix</code>.
	 */
	public Map<String, Map<String, String>> getMapMap(final String suffix) {
		final Map<String, Map<String, String>> r = new LinkedHashMap<>();
		final Map<String, String> firstLevel = getMap(suffix);
		for (Map.Entry<String, String> entry : firstLevel.entrySet()) {
			final String fullKey = entry.getKey();
			// Splits on the first separator only, so "x.y.z" gives outer "x" and inner "y.z"; keys
			// with no separator are dropped.
			final int firstDotPos = fullKey.indexOf(SEPARATOR);
			if (firstDotPos != -1) {
				final String outerMapKey = fullKey.substring(0, firstDotPos);
				final String innerMapKey = fullKey.substring(firstDotPos + 1);
				final Map<String, String> innerMap =
						r.computeIfAbsent(outerMapKey, key -> new LinkedHashMap<>());
				innerMap.put(innerMapKey, entry.getValue());
			}
		}
		return r;
	}

	/**
	 * Flattens the given list into a single string. Each element of the list is separated by the
	 * {@link #LIST_SEPARATOR secondary separator}. On expansion, empty strings will be considered
	 * as empty elements of the list.
	 *
	 * @param l A list to flatten in a single string.
	 * @return The flattened list as a single String.
	 */
	public String flattenList(final List<String> l) {
		final StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (final String s : l) {
			// Separators go between elements only; an empty list gives "", and elements containing
			// LIST_SEPARATOR will be split apart by expandList.
			if (!first) {
				sb.append(LIST_SEPARATOR);
			}
			sb.append(s);
			first = false;
		}
		return sb.toString();
	}

	/**
	 * Expands as an array the list flatten in given string. Empty strings are considered as empty
	 * elements: <code>[,]</code> is expanded as a 2 length array <code>["", ""]</code>. See {@link
	 * #flattenList(List)} for the flattening policy.
	 *
	 * @param s An encoded array to expand in an array.
	 * @return The expanded array in the input string.
	 */
	public List<String> expandList(final String s) {
		// Limit -1 keeps trailing empty strings, so "," gives two elements and "" gives one; the
		// returned list is fixed-size.
		return Arrays.asList(s.split(LIST_SEPARATOR, -1));
	}
}
