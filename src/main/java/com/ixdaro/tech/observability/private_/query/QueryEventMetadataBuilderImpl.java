/*
 * Keeps per-thread string metadata that holds only for the duration of a call. Each
 * runWithMetadata overload writes attributes into the current thread's map, runs the caller's
 * code, then restores the previous values in a finally block, so nested calls unwind like a stack;
 * getMetadata returns an immutable snapshot of that map.
 */
package com.ixdaro.tech.observability.private_.query;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.observability.internal.query.QueryEventMetadataAttribute;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Query event metadata builder.
 */
public class QueryEventMetadataBuilderImpl {

	private final InheritableThreadLocal<Map<String, String>> metadata =
		new InheritableThreadLocal<>() {
			@Override
			protected Map<String, String> initialValue() {
				return new HashMap<>();
			}

			@Override
			protected Map<String, String> childValue(Map<String, String> parentValue) {
				// The child gets a copy taken when it is created, so later writes in either thread
				// never show in the other.
				return new HashMap<>(parentValue);
			}
		};

	public void runWithMetadata(QueryEventMetadataAttribute metadataAttribute, Runnable runnable) {
		runWithMetadata(
			metadataAttribute,
			() -> {
				runnable.run();
				return null;
			});
	}

	public <T> T runWithMetadata(
		QueryEventMetadataAttribute metadataAttribute, Supplier<T> supplier) {

		Map<String, String> attributes = metadata.get();
		String attributeName = metadataAttribute.name();

		// Replace the previous value and keep track of it
		String oldValue = attributes.put(attributeName, metadataAttribute.value());
		// Finally clause below will:
		// - set back the old value or
		// - remove the current value if there is no old value
		String removedValue;
		T supplierResult;
		try {
			supplierResult = supplier.get();
		} finally {
			if (oldValue != null) {
				removedValue = attributes.put(attributeName, oldValue);
			} else {
				removedValue = attributes.remove(attributeName);
			}
		}

		// Compares by reference the value found at restore time with the value put before the
		// call, so a nested write left unreverted triggers this; the check runs only when the
		// supplier returned normally.
		if (removedValue != metadataAttribute.value()) {
			throw new IxdaRoRuntimeException(
				"Expected metadataAttribute "
					+ "'"
					+ attributeName
					+ "'"
					+ " to have value "
					+ "'"
					+ metadataAttribute.value()
					+ "'"
					+ " but found "
					+ "'"
					+ removedValue
					+ "'");
		}
		return supplierResult;
	}

	public <T> T runWithMetadata(
		List<QueryEventMetadataAttribute> metadataAttributes, Supplier<T> supplier) {
		if (metadataAttributes.isEmpty()) {
			return supplier.get();
		}

		Map<String, String> attributes = metadata.get();
		Map<String, String> previousValues = HashMap.newHashMap(metadataAttributes.size());

		for (QueryEventMetadataAttribute attribute : metadataAttributes) {
			String name = attribute.name();
			// Only the first occurrence of a name records its prior value, so for [a=1, a=2] the
			// value 2 holds during the call and the value from before the call is restored.
			if (!previousValues.containsKey(name)) {
				previousValues.put(name, attributes.get(name));
			}
			attributes.put(name, attribute.value());
		}

		try {
			return supplier.get();
		} finally {
			previousValues.forEach(
				(name, previousValue) -> {
					if (previousValue == null) {
						attributes.remove(name);
					} else {
						attributes.put(name, previousValue);
					}
				});
		}
	}

	public Map<String, String> getMetadata() {
		return Map.copyOf(metadata.get());
	}
}
