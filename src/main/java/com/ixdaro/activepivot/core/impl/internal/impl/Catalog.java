package com.ixdaro.activepivot.core.impl.internal.impl;

import com.ixdaro.activepivot.core.intf.api.cube.ICatalog;
import com.ixdaro.activepivot.core.intf.api.cube.IMultiVersionActivePivot;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Basic implementation of {@link ICatalog}.
 */
public class Catalog implements ICatalog {

	/** The ID of the catalog */
	protected final String id;

	/** The {@link IMultiVersionActivePivot} inside this catalog. */
	protected final Map<String, IMultiVersionActivePivot> activePivots;

	/** The {@link IMultiVersionActivePivot} inside this catalog, with case insensitive ids. */
	protected final Map<String, IMultiVersionActivePivot> caseInsensitivePivots;

	/**
	 * Constructor.
	 *
	 * @param id          The ID of the catalog
	 * @param activePivot The {@link IMultiVersionActivePivot} that this catalog will manage
	 */
	public Catalog(final String id, final Map<String, IMultiVersionActivePivot> activePivot) {
		super();
		this.id = id;
		// The given map is kept as is, not copied, so later changes to it show through
		// getActivePivots while the case-insensitive copy stays as built.
		this.activePivots = activePivot;
		// Keys are upper-cased without a locale, so the default locale decides the case mapping.
		// If two ids differ only in case, the one iterated last wins this map.
		this.caseInsensitivePivots = new LinkedHashMap<>(activePivot.size());
		for (Map.Entry<String, IMultiVersionActivePivot> entry : activePivot.entrySet()) {
			this.caseInsensitivePivots.put(entry.getKey().toUpperCase(), entry.getValue());
		}
	}

	@Override
	public String getId() {
		return this.id;
	}

	@Override
	public Set<String> getActivePivots() {
		return this.activePivots.keySet();
	}

	@Override
	public IMultiVersionActivePivot getActivePivot(String id) {
    // An exact match is tried first, so ids that differ only in case still resolve to their own
    // pivot before the upper-cased fallback. A null id throws here or in toUpperCase.
    IMultiVersionActivePivot pivot = this.activePivots.get(id);
    if (pivot == null) {
      pivot = caseInsensitivePivots.get(id.toUpperCase());
    }
		return pivot;
	}

	@Override
	public String toString() {
		return "Catalog: " + this.id + "\n ActivePivots: " + getActivePivots();
	}

}
