package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IDimensionInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.tech.core.internal.util.ToStringBuilder;

import java.util.Properties;

import lombok.EqualsAndHashCode;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * Concrete implementation of IHierarchyInfo
 *
 */
@EqualsAndHashCode
public class HierarchyInfo implements IHierarchyInfo {

	private static final long serialVersionUID = 51100L;

	/** Name of the hierarchy */
	protected final String name;

	/** Properties of the hierarchy */
	protected final Properties properties;

	/** Ordinal of the hierarchy */
	protected final int ordinal;

	/** See {@link IHierarchyInfo#isVisible()}. */
	protected final boolean visible;

	/** See {@link IHierarchyInfo#getFolder()}. */
	protected final String folder;

	/** See {@link IHierarchyInfo#isVirtual()}. */
	protected final boolean virtual;

	/** Info of the dimension to which this hierarchy belongs */
	protected IDimensionInfo dimensionInfo;

	/**
	 * Constructor
	 *
	 * @param name Name of the hierarchy
	 * @param properties Properties of the hierarchy
	 * @param ordinal Ordinal of the hierarchy
	 * @param folder See {@link IHierarchyInfo#getFolder()}
	 * @param visible See {@link IHierarchyInfo#isVisible()}
	 * @param virtual See {@link IHierarchyInfo#isVirtual()}
	 * @param dimensionInfo Info of the dimension to which this hierarchy belongs
	 */
	public HierarchyInfo(final String name,
			final Properties properties,
			final int ordinal,
			final String folder,
			final boolean visible,
			final boolean virtual,
			final IDimensionInfo dimensionInfo) {
		// Null and empty names are rejected here, so builders that never set a name fail at
		// build().
		if(null == name) {
			throw new IllegalArgumentException("The name of a hierarchy cannot be null");
		}
		if(name.isEmpty()) {
			throw new IllegalArgumentException("The name of a hierarchy cannot be empty");
		}
		this.name = name;
		this.folder = folder;
		this.properties = properties;
		this.ordinal = ordinal;
		this.visible = visible;
		this.virtual = virtual;
		this.dimensionInfo = dimensionInfo;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public Properties getProperties() {
		return this.properties;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public boolean isVirtual() {
		return this.virtual;
	}

	@Override
	public HierarchyIdentifier getIdentifier() {
		// A new identifier is built on each call; it throws if dimensionInfo is still unset.
		return new HierarchyIdentifier(this.getDimensionInfo().getName(), this.getName());
	}

	@Override
	public int getOrdinal() {
		return this.ordinal;
	}

	@Override
	public String getFolder() {
		return this.folder;
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return this.dimensionInfo;
	}

	/**
	 * Dimension info can be set after construction. It takes part in equals and hashCode, so
	 * changing it while the object is held in a hash set or as a map key breaks lookups.
	 */
	public void setDimensionInfo(final IDimensionInfo dimensionInfo) {
		this.dimensionInfo = dimensionInfo;
	}

	@Override
	public String toString() {
		// Fails with a NullPointerException while dimensionInfo is null.
		return ToStringBuilder.describe(this)
				.append("id", HierarchyIdentifier.toDescription(this.dimensionInfo.getName(), this.name))
				.append("ordinal", this.ordinal)
				.toString();
	}

	/**
	 * Builds a new {@link HierarchyInfoBuilder} from an existing {@link IHierarchyInfo}.
	 *
	 * @param info the hierarchy info to copy the attribute from
	 * @return a builder
	 */
	public static HierarchyInfoBuilder from(final IHierarchyInfo info) {
		// Copies references from the source info, so the properties object is shared with it, not
		// cloned.
		return HierarchyInfo.builder(info.getName(), info.getOrdinal(), info.getDimensionInfo())
				.properties(info.getProperties())
				.visible(info.isVisible())
				.folder(info.getFolder())
				.virtual(info.isVirtual());
	}

	public static HierarchyInfoBuilder builder(final String name, final int ordinal, final IDimensionInfo info){
		return HierarchyInfo.builder(name, ordinal)
				.dimensionInfo(info);
	}

	/**
	 * Builder pattern: allows the chaining of {@link HierarchyInfo} constructor arguments.
	 */
	@Setter
	@Accessors(fluent = true, chain = true)
	public static class HierarchyInfoBuilder{

		private String name;

		private Properties properties;

		/**
		 * -1 marks an ordinal that was never set; build() does not reject it.
		 */
		private int ordinal = -1;

		private String folder;

		/**
		 * Hierarchies built without an explicit choice are visible and not virtual by default.
		 */
		private boolean visible = true;

		private boolean virtual = false;

		private IDimensionInfo dimensionInfo;

		/**
		 * Package-private so that outside code obtains builders only through the static builder()
		 * factories.
		 */
		HierarchyInfoBuilder() {}

		public HierarchyInfo build() {
			return new HierarchyInfo(this.name, this.properties, this.ordinal, this.folder, this.visible,
					this.virtual, this.dimensionInfo);
		}

		@Override
		public String toString() {
			return "HierarchyInfo.HierarchyInfoBuilder(name=" + this.name + ", properties=" + this.properties
					+ ", ordinal=" + this.ordinal + ", folder=" + this.folder + ", visible=" + this.visible
					+ ", virtual=" + this.virtual + ", dimensionInfo=" + this.dimensionInfo + ")";
		}
	}

	public static HierarchyInfoBuilder builder(
			final String name, final int ordinal){
		return new HierarchyInfoBuilder()
				.name(name)
				.ordinal(ordinal);
	}
}
