/*
 * Builds calculated drillthrough column descriptions that each pick one element out of a vector,
 * one per index. The constructor reads the element count, the plugin key of the generated columns,
 * a name prefix and the underlying fields from the given properties. generate then emits one
 * description for each index from 0 to size - 1. Each description carries its own index under
 * VectorDrillthroughColumn.INDEX_KEY, which VectorDrillthroughColumn parses back to choose the
 * element it returns.
 */
package com.ixdaro.activepivot.core.ext.api.query.result.impl;

import com.ixdaro.activepivot.core.impl.api.description.impl.CalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.impl.api.query.drillthrough.ACalculatedDrillthroughColumnSet;
import com.ixdaro.activepivot.core.intf.api.contextvalues.drillthrough.ICalculatedDrillthroughColumnDescription;
import com.ixdaro.activepivot.core.intf.api.query.result.IDrillthroughQueryContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Properties;

/**
 * Generates one {@link VectorDrillthroughColumn} for each element in an {@link IVector vector}.
 */
public final class VectorDrillthroughColumnSet extends ACalculatedDrillthroughColumnSet {

	/** Plugin key of this drillthrough column set. */
	public static final String PLUGIN_KEY = "VectorDrillthroughColumnSet";

	public static final String SIZE_KEY = "size";
	public static final String UNDERLYING_PLUGIN_KEY = "underlyingPluginKey";

	public static final String PREFIX_KEY = "prefix";

	public static final String UNDERLYING_FIELDS_KEY = "underlyingFields";

	protected final int size;

	protected final String pluginKey;

	protected final String baseName;

	protected final String underlyingFields;

	/**
	 * Constructor.
	 *
	 * @param properties the parameters used to generate the drillthrough column set
	 */
	public VectorDrillthroughColumnSet(Properties properties) {
		super(properties);

		// A missing size key gives -1, which later makes generate return null; text that is not an
		// integer makes the constructor throw NumberFormatException.
		this.size = properties != null && properties.containsKey(SIZE_KEY)
				? Integer.valueOf((String) properties.get(SIZE_KEY))
				: -1;

		// This value and the two below stay null when their keys are absent, and are passed
		// unchanged into every generated description.
		this.pluginKey = properties != null && properties.containsKey(UNDERLYING_PLUGIN_KEY)
				? (String) properties.get(UNDERLYING_PLUGIN_KEY)
				: null;

		this.baseName = properties != null && properties.containsKey(PREFIX_KEY)
				? (String) properties.get(PREFIX_KEY)
				: null;

		this.underlyingFields = properties != null && properties.containsKey(UNDERLYING_FIELDS_KEY)
				? (String) properties.get(UNDERLYING_FIELDS_KEY)
				: null;
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	protected String createColumnName(String baseName, int index) {
		// For example, prefix "PnL" and index 2 give "PnL (index: 2)"; a null prefix gives "null
		// (index: 2)" through string concatenation.
		return baseName + " (index: " + index + ")";
	}

	@Override
	public Collection<ICalculatedDrillthroughColumnDescription> generate(IDrillthroughQueryContext drillthroughQueryContext) {
		// Size -1 returns null rather than an empty collection, while size 0 returns an empty
		// list.
		if (size >= 0) {
			final Collection<ICalculatedDrillthroughColumnDescription> columnDescriptions = new ArrayList<>();

			for (int i = 0; i < size; ++i) {
				// Each column gets a fresh Properties so that every description keeps its own
				// index.
				final Properties properties = new Properties();
				properties.setProperty(VectorDrillthroughColumn.INDEX_KEY, String.valueOf(i));

				columnDescriptions.add(new CalculatedDrillthroughColumnDescription(
						pluginKey,
						createColumnName(baseName, i),
						underlyingFields,
						properties));
			}

			return columnDescriptions;
		}

		return null;
	}
}
