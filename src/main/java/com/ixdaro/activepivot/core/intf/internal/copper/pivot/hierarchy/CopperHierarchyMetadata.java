package com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy;

import com.ixdaro.tech.core.api.util.IClone;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import lombok.Getter;

/**
 * A class containing metadata associated with a Copper hierarchy.
 *
 * <p>Metadata set through the relevant setters are recorded as user specified,
 * see {@link #isUserSpecified(UserSpecific)}.
 */
public class CopperHierarchyMetadata implements IClone<CopperHierarchyMetadata> {

	/**
	 * Each constant marks one setter that has been called, so defaults can be told apart from
	 * values the user chose, even when the value set equals the default.
	 */
	public static enum UserSpecific {
		HIERARCHY_NAME,
		DIMENSION_NAME,
		STORE_NAME,
		SLICING,
		FOLDER,
		MEASURE_GROUPS,
		VISIBLE,
		DESCRIPTION,
		INDEXED_BY_NAME
	}

	/**
	 * Held as an EnumSet so that clone can copy it with EnumSet.copyOf, which also works when the
	 * set is empty.
	 */
	@Getter
	protected Set<UserSpecific> userSpecifiedMetadata = EnumSet.noneOf(UserSpecific.class);

	/**
	 * Name of the hierarchy that this element represents.
	 */
	protected String hierarchyName;

	/**
	 * Name of the dimension to which the analysis hierarchy described by this
	 * element belongs.
	 */
	protected String dimensionName;

	/**
	 * Name of the store this hierarchy is based upon.
	 */
	protected String storeName;

	/**
	 * {@code true} if this hierarchy should be explicitly flagged as a slicing
	 * hierarchy, {@code false} otherwise.
	 */
	protected boolean slicing;

	/**
	 * Comma separated list of measure groups in which this analysis hierarchy is visible.
	 */
	protected String measureGroups;

	/**
	 * Name of the folder in which this hierarchy's fields must be arranged.
	 */
	protected String folder;

	/**
	 * {@code true} iff this analysis hierarchy should be visible,
	 * {@code false} otherwise.
	 */
	protected boolean visible = true;

	/**
	 * Description of this element.
	 */
	protected String description;

	/**
	 * Whether the hierarchy name is used as identifier for level member identification.
	 */
	@Getter
	protected boolean indexedByName = false;

	public String getHierarchyName() {
		return hierarchyName;
	}

	public void setHierarchyName(String hierarchyName) {
		this.hierarchyName = hierarchyName;
		setUserSpecifiedMetadata(UserSpecific.HIERARCHY_NAME);
	}

	public String getDimensionName() {
		return dimensionName;
	}

	public void setDimensionName(String dimensionName) {
		this.dimensionName = dimensionName;
		setUserSpecifiedMetadata(UserSpecific.DIMENSION_NAME);
	}

	public String getStoreName() {
		return storeName;
	}

	public void setStoreName(String storeName) {
		this.storeName = storeName;
		setUserSpecifiedMetadata(UserSpecific.STORE_NAME);
	}

	public boolean getSlicing() {
		return slicing;
	}

	/**
	 * Slicing can only be turned on; there is no way to clear the flag or the SLICING mark once
	 * set.
	 */
	public void setSlicing() {
		this.slicing = true;
		setUserSpecifiedMetadata(UserSpecific.SLICING);
	}

	public String getFolder() {
		return folder;
	}

	public void setFolder(String folder) {
		this.folder = folder;
		setUserSpecifiedMetadata(UserSpecific.FOLDER);
	}

	public boolean isVisible() {
		return visible;
	}

	/**
	 * The mark is recorded even when visible is set to its default true, so an explicit true still
	 * counts as user specified.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
		setUserSpecifiedMetadata(UserSpecific.VISIBLE);
	}

	public String getMeasureGroups() {
		return measureGroups;
	}

	/**
	 * Groups are stored joined by commas, so a comma inside a group name would split it into two
	 * groups when read back; that is why it is rejected. For example ("a", "b") is stored as
	 * "a,b". An empty call stores the empty string and still marks MEASURE_GROUPS.
	 */
	public void setMeasureGroups(final String... groups) {
		if (Arrays.stream(groups).anyMatch(g -> g.contains(","))) {
			throw new IllegalArgumentException("The measure groups cannot contain a comma");
		}
		measureGroups = String.join(",", groups);
		setUserSpecifiedMetadata(UserSpecific.MEASURE_GROUPS);
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
		setUserSpecifiedMetadata(UserSpecific.DESCRIPTION);
	}

	/**
	 * Like setSlicing, this only sets the flag to true and never clears it.
	 */
	public void indexByName() {
		this.indexedByName = true;
		setUserSpecifiedMetadata(UserSpecific.INDEXED_BY_NAME);
	}

	/**
	 * Every setter ends by calling this; adding a constant already present has no effect.
	 */
	protected void setUserSpecifiedMetadata(UserSpecific userSpecifiedMetadata) {
		this.userSpecifiedMetadata.add(userSpecifiedMetadata);
	}

	public boolean isUserSpecified(UserSpecific userSpecifiedMetadata) {
		return this.userSpecifiedMetadata.contains(userSpecifiedMetadata);
	}

	/**
	 * super.clone copies fields shallowly, so the set is copied again here to stop the clone and
	 * the original sharing one mutable set of marks.
	 */
	@Override
	public CopperHierarchyMetadata clone() {
		try {
			final CopperHierarchyMetadata clone = (CopperHierarchyMetadata) super.clone();
			clone.userSpecifiedMetadata = EnumSet.copyOf(this.userSpecifiedMetadata);
			return clone;
		} catch (CloneNotSupportedException e) {
			// Cannot happen while this class implements Cloneable through IClone; the checked
			// exception is wrapped only to satisfy the compiler.
			throw new RuntimeException(e);
		}
	}
}
