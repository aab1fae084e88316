package com.ixdaro.activepivot.core.ext.api.query.result.impl;

import com.ixdaro.activepivot.core.impl.api.query.drillthrough.ASimpleCalculatedDrillthroughColumn;
import com.ixdaro.tech.chunks.api.vectors.IVector;

import java.util.Properties;

/**
 * Calculated drillthrough column isolating an element in an {@link IVector vector}.
 *
 * @see VectorDrillthroughColumnSet
 */
public final class VectorDrillthroughColumn extends ASimpleCalculatedDrillthroughColumn {

	private static final long serialVersionUID = 114308718308320733L;

	/** Plugin key of this drillthrough column. */
	public static final String PLUGIN_KEY = "VectorDrillthroughColumn";

	/**
	 * Property read by the constructor; VectorDrillthroughColumnSet writes it with the element
	 * position.
	 */
	public static final String INDEX_KEY = "index";

	/** Index of the vector element to read, or -1 when no index was given. */
	protected final int index;

	/**
	 * Constructor.
	 *
	 * @param name the name of the column
	 * @param fields the underlying fields of the column
	 * @param properties the properties of the column, holding the index of the element to read
	 */
	public VectorDrillthroughColumn(String name, String fields, Properties properties) {
		super(name, fields, properties);

		// A missing properties object or missing index leaves -1, which makes evaluate always
		// return null; a non-numeric index throws NumberFormatException here.
		this.index = properties != null && properties.containsKey(INDEX_KEY)
				? Integer.parseInt(properties.getProperty(INDEX_KEY))
				: -1;
	}

	@Override
	protected Object evaluate(Object value) {
		// Out-of-range indexes and non-vector values give null rather than an exception, so rows
		// with shorter vectors simply show an empty cell.
		if (value instanceof IVector vector && index >= 0 && index < vector.size()) {
			return vector.read(index);
		}
		else {
			return null;
		}
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}
}
