package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.impl.OlapElement;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.IHierarchyInfo;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;

import java.util.List;
import java.util.Properties;

/**
 * Basic measure in cube definition.
 */
public abstract class AMeasureMember extends OlapElement implements IMeasureMember {

	/** Serialization UID. */
	private static final long serialVersionUID = 60_000L;

	/** Measure folder */
	protected final String folder;

	/** Default formatter of the measure. */
	protected final String formatter;

	/** Measure group of the indexed measure. */
	protected final String measureGroup;

	/** The data type of the measure. */
	protected final int dataType;

	/** Is the measure visible in the UI? */
	protected final boolean visible;

	/**
	 * Reference to the level which describes this measure.
	 */
	protected ILevelInfo levelInfo;

	/**
	 * Keys of the continuous query handlers to use with this measure.
	 * Defined by {@link #getContinuousQueryHandlerKeys()}
	 */
	protected List < String > continuousQueryHandlerKeys;

	/**
	 * Constructor.
	 *
	 * @param name                        Measure name
	 * @param dataType                    Measure type
	 * @param folder                      Measure folder
	 * @param formatter                   Measure default formatter
	 * @param measureGroup                Name of the measure group
	 * @param visible                     Measure visibility
	 * @param continuousQueryHandlerKeys  The keys of the plugins to be used when parsing continuous queries
	 */
	protected AMeasureMember(
			final String name,
			final int dataType,
			final String folder,
			final String formatter,
			final String measureGroup,
			final boolean visible,
			final List<String> continuousQueryHandlerKeys) {
		super(name);
		// super(name) has already run with a null name, so this check only stops a null from
		// staying in the measure.
		if (null == name) {
			throw new IllegalArgumentException("The name of a measure cannot be null");
		}

		if(name.isEmpty()) {
			throw new IllegalArgumentException("The name of a measure cannot be empty");
		}

		// Rejects names like " sales" or "sales ", which would otherwise be different measures
		// from "sales" under equals and hashCode.
		if (!name.equals(name.trim()))
		{
			throw new IllegalArgumentException("The name of a measure cannot lead or trail a whitespace");
		}

		this.folder = folder;
		this.formatter = formatter;
		this.measureGroup = measureGroup;
		this.dataType = dataType;
		this.visible = visible;
		// The list is stored as given, so a caller that changes it later also changes the keys
		// this measure reports.
		this.continuousQueryHandlerKeys = continuousQueryHandlerKeys;
	}

	@Override
	public List<String> getContinuousQueryHandlerKeys() {
		return continuousQueryHandlerKeys;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		// Throws a NullPointerException until setLevelInfo has been called with a non-null level.
		return getLevelInfo().getHierarchyInfo();
	}

	@Override
	public void setLevelInfo(final ILevelInfo info) {
		this.levelInfo = info;
	}

	@Override
	public ILevelInfo getLevelInfo() {
		return this.levelInfo;
	}

	@Override
	public boolean isVisible() {
		return this.visible;
	}

	@Override
	public int getDataType() {
		return this.dataType;
	}

	@Override
	public String getFolder() {
		return this.folder;
	}

	@Override
	public String getDefaultFormatter() {
		return this.formatter;
	}

	@Override
	public String getGroup() {
		return this.measureGroup;
	}

	@Override
	public void setProperties(final Properties properties) {
		this.properties = properties;
	}

	@Override
	public final int hashCode() {
		// Only the name is hashed, which stays consistent with equals comparing only names.
		return name.hashCode();
	}

	@Override
	public final boolean equals(final Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison: two measures with the same name but different subclasses are not
		// equal.
		if (getClass() != obj.getClass())
			return false;
		final AMeasureMember other = (AMeasureMember) obj;
		return name.equals(other.name);
	}

	@Override
	public AMeasureMember clone() {
		try {
			// Shallow copy: the clone shares the level info, the properties and the handler key
			// list with this measure.
			return (AMeasureMember) super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
}
