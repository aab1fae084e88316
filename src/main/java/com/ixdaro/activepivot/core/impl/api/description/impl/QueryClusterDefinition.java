/*
 * Defines a query cluster as the inherited cluster id and properties plus an ordered list of
 * application definitions. validate runs the inherited checks first and then requires at least one
 * application. It then validates each application in list order, stopping at the first failure.
 * clone rebuilds the list from cloned entries, so editing the copy leaves this definition alone.
 * Of the two nested application types, one holds field names and cannot report levels; the other
 * holds LevelIdentifier values and derives field names from them.
 */
package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IQueryClusterDefinition;
import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

/**
 * The definition is a list of applications. Each {@link DistributedApplicationDefinition} defines an
 * application and the distributing levels that should be broadcast to it.
 *
 */
public final class QueryClusterDefinition extends ClusterDefinition implements IQueryClusterDefinition {

	private static final long serialVersionUID = 1L;

	/**
	 * No constructor sets this, so it stays null until setApplications. The list is stored and
	 * returned as given, not copied.
	 */
	private List<IDistributedApplicationDefinition> applications;

	/**
	 * Constructor for serialization purpose.
	 */
	public QueryClusterDefinition() {
		// nothing
	}

	/**
	 * Constructor of the cluster definition
	 *
	 * @param clusterId
	 *            the cluster name
	 */
	public QueryClusterDefinition(final String clusterId) {
		this(clusterId, null);
	}

	/**
	 * Constructor of the cluster definition
	 *
	 * @param clusterId
	 *            the cluster name
	 * @param properties
	 *            the cluster properties.
	 */
	public QueryClusterDefinition(final String clusterId, final Properties properties) {
		super(clusterId, properties);
	}

	@Override
	public List<IDistributedApplicationDefinition> getApplications() {
		return this.applications;
	}

	@Override
	public void setApplications(final List<IDistributedApplicationDefinition> applications) {
		this.applications = applications;
	}

	@Override
	public void validate(final Object... parameters) throws DescriptionException {
		super.validate(parameters);
		// A null list and an empty list are rejected alike, with the cluster id in the message.
		if (this.applications == null || this.applications.isEmpty()) {
			throw new DescriptionException(
					"Invalid cluster definition with id " + this.clusterId + ": Please indicate at least one application.");
		}
		for (final IDistributedApplicationDefinition sc : this.applications) {
			sc.validate(parameters);
		}
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The list hash depends on element order, which matches the order-sensitive List.equals
		// used below.
		result = prime * result + ((this.applications == null) ? 0 : this.applications.hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!super.equals(obj)) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final QueryClusterDefinition other = (QueryClusterDefinition) obj;
		// Lists compare by element and position, so the same applications in a different order
		// make two definitions unequal.
		if (this.applications == null) {
			if (other.applications != null) {
				return false;
			}
		} else if (!this.applications.equals(other.applications)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return ToStringBuilder.describe(this).append("clusterId", this.clusterId)
				.append("applications", this.applications).toString();
	}

	@Override
	public QueryClusterDefinition clone() {
		QueryClusterDefinition clone;
		// Any throwable, including a checked one from super.clone, passes through rethrow and
		// leaves this method unwrapped.
		try {
			clone = (QueryClusterDefinition) super.clone();
			if (this.applications != null) {
				// The clone always gets a new mutable ArrayList, whatever list type this one
				// holds. A null list stays null.
				clone.applications = new ArrayList<>();
				for (final IDistributedApplicationDefinition sc : this.applications) {
					clone.applications.add(sc.clone());
				}
			}
		} catch (final Throwable t) {
			throw rethrow(t);
		}
		return clone;
	}

	/**
	 * Rethrows the given throwable as is, without wrapping it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The cast to T is unchecked and erased at run time, and at the call in clone T is
		// inferred as RuntimeException, so a checked exception escapes without a throws clause.
		// The RuntimeException return type is never produced; it only lets callers write throw
		// rethrow(t) so the compiler sees the path end.
		throw (T) thrown;
	}

	/**
	 * A definition of an application inside a cluster.
	 */
	@Deprecated(forRemoval = true, since = "6.1.3")
	@EqualsAndHashCode
	@ToString
	@AllArgsConstructor
	public static final class DistributedApplicationDefinition
			implements IDistributedApplicationDefinition {

		private static final long serialVersionUID = 1L;
		/**
		 * List of distributing fields
		 */
		@Getter
		private List<String> distributingFields;
        /**
         * The application id
         */
        @Getter
        private String applicationId;

		/**
		 * Constructor
		 *
		 * @param applicationId     the application id
		 * @param distributingFields the distributing fields identifiers
		 */
		public DistributedApplicationDefinition(final String applicationId, final List<String> distributingFields) {
			this.applicationId = applicationId;
			// A null field list becomes an empty list, so clone's List.copyOf never meets null
			// from this constructor. The Lombok all-args constructor takes distributingFields then
			// applicationId, in field order, and stores both as given without this default.
			this.distributingFields = Objects.requireNonNullElse(distributingFields, Collections.emptyList());
		}

		@Override
		public void validate(final Object... parameters) throws IxdaRoRuntimeException {
			if (this.applicationId == null) {
				throw new DescriptionException("The 'applicationId' is null");
			}
		}

		@Override
		public IDistributedApplicationDefinition clone() {
			try {
				final DistributedApplicationDefinition clone = (DistributedApplicationDefinition) super.clone();
				// List.copyOf gives the clone its own unmodifiable list and throws
				// NullPointerException if any element is null.
				clone.distributingFields = List.copyOf(this.distributingFields);
				return clone;
			} catch (final CloneNotSupportedException ex) {
				throw new IxdaRoRuntimeException(ex);
			}
		}

		@Override
		public List<LevelIdentifier> getDistributingLevels() {
			// Every call throws, so code that needs levels has to use
			// DistributedApplicationDefinitionV2.
			throw new IxdaRoRuntimeException("Do not use this implementation");
		}

	}

	/**
	 * A definition of an application inside a cluster that should behave the same as the previous Class.
	 */
	@EqualsAndHashCode
	@ToString
	public static final class DistributedApplicationDefinitionV2
			implements IDistributedApplicationDefinition {

		private static final long serialVersionUID = 60103L;
		/**
		 * List of distributing levels
		 */
		@Getter
		private List<LevelIdentifier> distributingLevels;
		/**
		 * The application id
		 */
		@Getter
		private String applicationId;

		/**
		 * Constructor
		 *
		 * @param applicationId      the application id
		 * @param distributingLevels the distributing levels identifiers
		 */
		public DistributedApplicationDefinitionV2(final String applicationId, final List<LevelIdentifier> distributingLevels) {
			this.applicationId = applicationId;
			// Same null-to-empty default as the older type, which clone relies on because
			// List.copyOf rejects a null list.
			this.distributingLevels = Objects.requireNonNullElse(distributingLevels, Collections.emptyList());
		}

		@Override
		public void validate(final Object... parameters) throws IxdaRoRuntimeException {
			if (this.applicationId == null) {
				throw new DescriptionException("The 'applicationId' is null");
			}
		}

		@Override
		public DistributedApplicationDefinitionV2 clone() {
			try {
				final DistributedApplicationDefinitionV2 clone = (DistributedApplicationDefinitionV2) super.clone();
				clone.distributingLevels = List.copyOf(this.distributingLevels);
				return clone;
			} catch (final CloneNotSupportedException ex) {
				throw new IxdaRoRuntimeException(ex);
			}
		}

		@Override
		public List<String> getDistributingFields() {
			// Maps each level to its level name in list order, so levels named "City" and "Desk"
			// give ["City", "Desk"]. Levels from different hierarchies that share a name appear
			// twice. The result of toList is unmodifiable.
			return this.distributingLevels.stream().map(LevelIdentifier::getLevelName).toList();
		}
	}
}
