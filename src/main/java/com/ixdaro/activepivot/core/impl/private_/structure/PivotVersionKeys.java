package com.ixdaro.activepivot.core.impl.private_.structure;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.ProviderCoordinate;
import com.ixdaro.tech.mvcc.internal.structure.IVersionTreeRewriting;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;
import lombok.ToString;

/**
 * Utility class to store different sub version key to rewrite a graph version.
 */
public class PivotVersionKeys {
	
	/**
	 * Only holds nested key types.
	 */
	private PivotVersionKeys() {
		// Prevent instantiation
	}
	
	/**
	 * {@link IVersionTreeRewriting.ISubVersionKey} associated to an {@link IHierarchyVersion}.
	 */
	public static record HierarchyVersionKey(HierarchyIdentifier hierarchyIdentifier)
			implements IVersionTreeRewriting.ISubVersionKey {
		
	}
	
	/**
	 * {@link IVersionTreeRewriting.ISubVersionKey} associated to an {@link IDimensionVersion}.
	 */
	public static record DimensionVersionKey(DimensionIdentifier dimensionIdentifier)
			implements IVersionTreeRewriting.ISubVersionKey {
		
	}
	
	/**
	 * {@link IVersionTreeRewriting.ISubVersionKey} associated to an {@link IGlobalAggregateProviderVersion}.
	 */
	@ToString
	@EqualsAndHashCode
	@RequiredArgsConstructor
	public static class ProviderKey implements IVersionTreeRewriting.ISubVersionKey {
		
		/**
		 * Equality and hash code come only from the coordinate, so two keys for the same provider
		 * match.
		 */
		private final ProviderCoordinate coordinate;
		
	}
	
	/**
	 * {@link IVersionTreeRewriting.ISubVersionKey} associated to an
	 * {@link ISquashableAggregateProviderHolderVersion}.
	 */
	@Data
	public static class ProviderHolderKey implements IVersionTreeRewriting.ISubVersionKey{
		
		/**
		 * A single shared key: each version tree has at most one provider holder sub version.
		 */
		public static final IVersionTreeRewriting.ISubVersionKey INSTANCE = new ProviderHolderKey();
		
		private ProviderHolderKey() {
			//Singleton
		}
	}
	
}
