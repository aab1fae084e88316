/*
 * Restricts one hierarchy using a member path of a single level, which the constructor checks.
 * writeReplace stores the transient path as a Serializable array in a private Serializer.
 * readResolve calls the constructor again, so a deserialized object passes the same checks.
 * Because of the Include annotation, equals and hashCode still take the path into account.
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
 * {@link ICubeRestriction} on a cube hierarchy, built from the member of a single level given by {@code path}.
 *
 */
@Value
public class GreaterHierarchyRestriction implements ICubeRestriction {
	
	private static final long serialVersionUID = 60100L;
	
	HierarchyIdentifier hierarchy;
	@EqualsAndHashCode.Include
	transient Object[] path;

	@Deprecated(forRemoval = true, since = "6.1.0")
	@InternalApi(since = "6.1.0")
	GreaterHierarchyRestriction(@NonNull HierarchyIdentifier hierarchy, @NonNull Object[] path) {
		this.hierarchy = hierarchy;
		// Only one level is allowed, optionally preceded by the AllMember.
		switch (path.length) {
			case 0:
				throw new BadArgumentException("The path cannot be empty: " + hierarchy);
			case 1:
				break;
			case 2:
				if (!"AllMember".equals(path[0])) {
					throw new BadArgumentException(GreaterHierarchyRestriction.class.getSimpleName() + " cannot be created for more than one level.");
				}
				break;
			default:
				throw new BadArgumentException(GreaterHierarchyRestriction.class.getSimpleName() + " cannot be created for more than one level.");
		}
		// This check runs after the length check. So a two-element path whose first element is
		// null fails with the more-than-one-level message, not the range message.
		for (Object value : path) {
			if (value == null || value instanceof Collection) {
				throw new BadArgumentException(String.format("Levels cannot contain range values. %s %s", hierarchy, value));
			}
		}
		this.path = path;
	}

	// The path is transient: serialization goes through a serializable copy of it.
	private Object writeReplace() throws ObjectStreamException {
		// Every element must be Serializable, otherwise the array copy throws ArrayStoreException.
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
			return new GreaterHierarchyRestriction(hierarchy, path);
		}
	}

}
