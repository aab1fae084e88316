package com.ixdaro.activepivot.core.impl.api.description.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.DescriptionException;
import com.ixdaro.activepivot.core.intf.api.description.IDataClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IMessengerDefinition;
import com.ixdaro.tech.core.internal.util.PropertiesUtil;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

import lombok.AllArgsConstructor;
import lombok.Generated;
import lombok.NoArgsConstructor;
import lombok.With;

/**
 * Definition of a cluster that acts as a data provider.
 */
public final class DataClusterDefinition extends ClusterDefinition implements IDataClusterDefinition {

	private static final long serialVersionUID = 60100L;

	/** Default protocol to use to communicate with a datacluster. */
	public static final String DEFAULT_PROTOCOL = "http";

	/** Value to indicate that there is no port to access a datacluster. */
	public static final int NO_PORT = -1;

	/**
	 * Placeholder for the address at which a datacluster may be reached on the network.<br>
	 * This value is meant to be replaced once the address is resolved.
	 */
	public static final String DYNAMICALLY_RESOLVED_ADDRESS = "PLACEHOLDER__ADDRESS";

	/** Default end point information, used when the datacluster is not exposed. */
	public static final EndpointInformation NOT_EXPOSED_INFO = new EndpointInformation(
			false,
			null,
			null,
			null,
			null,
			NO_PORT);

	/** Id of the exposed application. */
	private String applicationId;

	/** Information about how to access the datacluster. */
	private EndpointInformation endpointInformation = NOT_EXPOSED_INFO;
	/** Identifiers of the hierarchies that are concealed in the data cluster. */
	private Collection<HierarchyIdentifier> concealedHierarchies;
	/** Names of the measures that are concealed in the data cluster. */
	private Collection<String> concealedMeasures;

	/**
	 * Flag to indicate if the branches of the owned cube should be concealed.
	 */
	private boolean concealBranches;

	/**
	 * Empty constructor.
	 */
	public DataClusterDefinition() {}

	/**
	 * Constructor.
	 *
	 * @param clusterId the {@link #getClusterId() cluster identifier}
	 * @param applicationId the {@link #getApplicationId() application identifier}
	 */
	public DataClusterDefinition(final String clusterId, final String applicationId) {
		this(
				DataClusterDefinition.NOT_EXPOSED_INFO,
				clusterId,
				applicationId,
				null);
	}

	/**
	 * Constructor.
	 *
	 * @param clusterId the {@link #getClusterId() cluster identifier}
	 * @param applicationId the {@link #getApplicationId() application identifier}
	 * @param properties the {@link #getProperties() properties}
	 */
	public DataClusterDefinition(
			final String clusterId,
			final String applicationId,
			final Properties properties) {
		this(
				DataClusterDefinition.NOT_EXPOSED_INFO,
				clusterId,
				applicationId,
				properties);
	}

	/**
	 * Constructor.
	 *
	 * @param endpointInformation the {@link #getEndpointInformation() endpoint information} of the
	 *            server, if relevant
	 * @param clusterId the {@link #getClusterId() cluster identifier}
	 * @param applicationId the {@link #getApplicationId() application identifier}
	 * @param properties the {@link #getProperties() properties}
	 */
	public DataClusterDefinition(
			final EndpointInformation endpointInformation,
			final String clusterId,
			final String applicationId,
			final Properties properties) {
		this.endpointInformation = endpointInformation;
		this.clusterId = clusterId;
		this.applicationId = applicationId;
		this.properties = properties;
	}

	/**
	 * Constructor.
	 *
	 * @param endpointInformation the {@link #getEndpointInformation() endpoint information} of the
	 *            server, if relevant
	 * @param clusterId the {@link #getClusterId() cluster identifier}
	 * @param applicationId the {@link #getApplicationId() application identifier}
	 * @param properties the {@link #getProperties() properties} of the cluster
	 */
	public DataClusterDefinition(
			final EndpointInformation endpointInformation,
			final String clusterId,
			final String applicationId,
			final Properties properties,
			final boolean concealBranches,
			final Collection<String> concealedMeasures,
			final Collection<HierarchyIdentifier> concealedHierarchies,
			final IMessengerDefinition messengerDefinition) {
		super(clusterId, properties, messengerDefinition);
		this.endpointInformation = endpointInformation;
		this.applicationId = applicationId;
		this.concealBranches = concealBranches;
		this.concealedMeasures = concealedMeasures;
		this.concealedHierarchies = concealedHierarchies;
	}

	@Override
	public String getApplicationId() {
		return this.applicationId;
	}

	@Override
	public void setApplicationId(final String applicationId) {
		this.applicationId = applicationId;
	}

	@Override
	public Collection<HierarchyIdentifier> getConcealedHierarchies() {
		return this.concealedHierarchies;
	}

	@Override
	public void setConcealedHierarchies(final Collection<HierarchyIdentifier> hierarchyNames) {
		this.concealedHierarchies = hierarchyNames;
	}

	@Override
	public Collection<String> getConcealedMeasures() {
		return this.concealedMeasures;
	}

	@Override
	public void setConcealedMeasures(final Collection<String> concealedMeasures) {
		this.concealedMeasures = concealedMeasures;
	}

	@Override
	public EndpointInformation getEndpointInformation() {
		return this.endpointInformation;
	}

	@Override
	public boolean getConcealBranches() {
		return this.concealBranches;
	}

	@Override
	public DataClusterDefinition clone() {
		final var clone = (DataClusterDefinition) super.clone();
		clone.properties = PropertiesUtil.clone(this.properties);
		clone.concealedHierarchies =
				this.concealedHierarchies != null ? new ArrayList<>(this.concealedHierarchies) : null;
		clone.concealedMeasures =
				this.concealedMeasures != null ? new ArrayList<>(this.concealedMeasures) : null;
		clone.concealBranches = this.concealBranches;
		return clone;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this)
				.append("clusterId", this.clusterId)
				.append("application", this.applicationId)
				.append("endpointInformation", this.endpointInformation)
				.toString();
	}

	/**
	 * Builder for {@link DataClusterDefinition}.
	 */
	@AllArgsConstructor
	@NoArgsConstructor
	@With
	public static final class DataClusterDefinitionBuilder {

		/** Id of the exposed application. */
		private String applicationId;

		/** Identifier of the cube in the cluster. */
		private String cubeIdentifierInCluster;

		/** The cluster identifier if any. */
		private String clusterId;

		/**
		 * The additional path of the endpoint, meaning what is after protocol://host:port/.
		 */
		private String endpointSuffix = "";

		/** The protocol, mainly "http" or "https". */
		private String protocol = DEFAULT_PROTOCOL;

		/**
		 * Address of the exposed service's provider.
		 * See {@link DataClusterDefinition#DYNAMICALLY_RESOLVED_ADDRESS}
		 */
		private String address = DYNAMICALLY_RESOLVED_ADDRESS;

		/**
		 * Port of the service.
		 */
		private int portNumber = DataClusterDefinition.NO_PORT;

		/** The hierarchies that should be concealed. */
		private Collection<HierarchyIdentifier> concealedHierarchies = new ArrayList<>();

		/** The measures that should be concealed. */
		private Collection<String> concealedMeasures = new ArrayList<>();

		/**
		 * Flag to indicate if the branches of the owned cube should be concealed.
		 */
		private boolean concealBranches;

		/** The properties of the cluster. */
		private Properties properties = new Properties();

		/**
		 * The messenger definition to define which messenger must be used.
		 *
		 * @see MessengerDefinition
		 */
		private IMessengerDefinition messengerDefinition = new MessengerDefinition();

		/**
		 * Adds a new concealed hierarchy to this definition.
		 *
		 * @param hierarchy the hierarchy to add
		 * @return a copy of this definition, with the hierarchy added
		 */
		public DataClusterDefinitionBuilder withConcealedHierarchy(
				final HierarchyIdentifier hierarchy) {
			final Collection<HierarchyIdentifier> newConcealedHierarchies =
					new ArrayList<HierarchyIdentifier>(this.concealedHierarchies);
			newConcealedHierarchies.add(hierarchy);
			return withConcealedHierarchies(newConcealedHierarchies);
		}

		/**
		 * Adds a new property to this definition.
		 *
		 * @param key the property key to add
		 * @param value the property value to add
		 * @return a copy of this definition, with the property added
		 */
		public DataClusterDefinitionBuilder withProperty(final Object key, final Object value) {
			final Properties newProperties = new Properties();
			newProperties.putAll(this.properties);
			newProperties.put(key, value);
			return withProperties(newProperties);
		}

		/**
		 * Creates the definition.
		 *
		 * @return the created definition
		 */
		public DataClusterDefinition build() {
			if (this.clusterId == null || this.clusterId.isEmpty()) {
				throw new DescriptionException("The clusterId cannot be null nor empty.");
			}
			if (this.applicationId == null || this.applicationId.isEmpty()) {
				throw new DescriptionException("The applicationId cannot be null nor empty.");
			}
			if (this.concealedHierarchies == null) {
				throw new DescriptionException("The list of concealed hierarchies cannot be null.");
			}
			if (this.concealedMeasures == null) {
				throw new DescriptionException("The list of concealed measures cannot be null.");
			}
			if (this.properties == null) {
				throw new DescriptionException("The cluster definition properties cannot be null.");
			}
			if (this.messengerDefinition == null) {
				throw new DescriptionException("The messenger definition cannot be null.");
			}
			final EndpointInformation endpointInformation = createEndPointInformation();
			return new DataClusterDefinition(
					endpointInformation,
					this.clusterId,
					this.applicationId,
					this.properties,
					this.concealBranches,
					this.concealedMeasures,
					this.concealedHierarchies,
					this.messengerDefinition);
		}

		private EndpointInformation createEndPointInformation() {
			if (this.cubeIdentifierInCluster == null || this.cubeIdentifierInCluster.isEmpty()) {
				return NOT_EXPOSED_INFO;
			}
			return new EndpointInformation(
					true,
					this.cubeIdentifierInCluster,
					this.endpointSuffix,
					this.protocol,
					this.address,
					this.portNumber);
		}
	}

	@Generated
	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof DataClusterDefinition)) {
			return false;
		}
		final DataClusterDefinition other = (DataClusterDefinition) o;
		if (!other.canEqual((Object) this)) {
			return false;
		}
		if (!super.equals(o)) {
			return false;
		}
		if (this.getConcealBranches() != other.getConcealBranches()) {
			return false;
		}
		final Object this$applicationId = this.getApplicationId();
		final Object other$applicationId = other.getApplicationId();
		if (this$applicationId == null
				? other$applicationId != null
				: !this$applicationId.equals(other$applicationId)) {
			return false;
		}
		final Object this$endpointInformation = this.getEndpointInformation();
		final Object other$endpointInformation = other.getEndpointInformation();
		if (this$endpointInformation == null
				? other$endpointInformation != null
				: !this$endpointInformation.equals(other$endpointInformation)) {
			return false;
		}
		final Object this$concealedHierarchies = this.getConcealedHierarchies();
		final Object other$concealedHierarchies = other.getConcealedHierarchies();
		if (this$concealedHierarchies == null
				? other$concealedHierarchies != null
				: !this$concealedHierarchies.equals(other$concealedHierarchies)) {
			return false;
		}
		final Object this$concealedMeasures = this.getConcealedMeasures();
		final Object other$concealedMeasures = other.getConcealedMeasures();
		if (this$concealedMeasures == null
				? other$concealedMeasures != null
				: !this$concealedMeasures.equals(other$concealedMeasures)) {
			return false;
		}
		return true;
	}

	@Generated
	protected boolean canEqual(final Object other) {
		return other instanceof DataClusterDefinition;
	}

	@Generated
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = super.hashCode();
		result = result * PRIME + (this.getConcealBranches() ? 79 : 97);
		final Object $applicationId = this.getApplicationId();
		result = result * PRIME + ($applicationId == null ? 43 : $applicationId.hashCode());
		final Object $endpointInformation = this.getEndpointInformation();
		result = result * PRIME + ($endpointInformation == null ? 43 : $endpointInformation.hashCode());
		final Object $concealedHierarchies = this.getConcealedHierarchies();
		result = result * PRIME + ($concealedHierarchies == null ? 43 : $concealedHierarchies.hashCode());
		final Object $concealedMeasures = this.getConcealedMeasures();
		result = result * PRIME + ($concealedMeasures == null ? 43 : $concealedMeasures.hashCode());
		return result;
	}
}
