/*
 * Restricts one hierarchy to the member at a given path, which the constructor checks. The path
 * array is transient, so Java serialization swaps the object for a private Serializer that holds a
 * Serializable copy. readResolve then rebuilds the object through the same constructor, so the
 * checks run again.
 */
package com.ixdaro.activepivot.core.intf.api.experimental.context.filter;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.tech.core.api.annotations.InternalApi;
import com.ixdaro.tech.core.api.exceptions.service.BadArgumentException;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.stream.Stream;

import lombok.EqualsAndHashCode;
import lombok.NonNull;
import lombok.RequiredArgsConstructor;
import lombok.Value;

/**
 * {@link ICubeRestriction} on a cube hierarchy equal to the member at the given {@code path}.
 *
 */
@Value
public class EqualHierarchyRestriction implements ICubeRestriction {
	
	private static final long serialVersionUID = 60100L;
	
	HierarchyIdentifier hierarchy;
	/**
	 * Include forces the transient path into equals and hashCode, and Lombok compares arrays
	 * element by element.
	 */
	@EqualsAndHashCode.Include
	transient Object[] path;

	@Deprecated(forRemoval = true, since = "6.1.0")
	@InternalApi(since = "6.1.0")
	EqualHierarchyRestriction(@NonNull HierarchyIdentifier hierarchy, @NonNull Object[] path) {
		this.hierarchy = hierarchy;
		// Lombok's @NonNull has already rejected null arguments. Here an empty path is refused,
		// and so is any element that is null or a Collection (a range of members).
		if (path.length == 0) {
			throw new BadArgumentException("The path cannot be empty: " + hierarchy);
		}
		for (Object value : path) {
			if (value == null || value instanceof Collection) {
				throw new BadArgumentException(String.format("Levels cannot contain range values. %s %s", hierarchy, value));
			}
		}
		this.path = path;
	}

	// The path is transient: serialization goes through a serializable copy of it.
	private Object writeReplace() throws ObjectStreamException {
		// Each path element must be Serializable, otherwise the array copy throws
		// ArrayStoreException.
		return new Serializer(hierarchy, Stream.of(path).toArray(Serializable[]::new));
	}

	@RequiredArgsConstructor
	private static final class Serializer implements Serializable {

		private static final long serialVersionUID = 60100L;

		@NonNull
		private HierarchyIdentifier hierarchy;
		@NonNull
		private Serializable[] path;

		private Object readResolve() throws ObjectStreamException {
			return new EqualHierarchyRestriction(hierarchy, path);
		}
	}

}
