package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.copper.ICopperContext;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.DimensionIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IAnalysisAggregationProcedureDescription;
import com.ixdaro.activepivot.core.intf.api.description.IAxisDimensionDescription;
import com.ixdaro.activepivot.core.intf.api.description.IClusterDefinition;
import com.ixdaro.activepivot.core.intf.api.description.IHierarchyDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.description.IPartialProviderDefinition;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.core.api.exceptions.service.NotFoundException;

import java.util.List;
import java.util.function.Consumer;

/**
 * Interface that can be used to update the pivot structure fields. The fields update may not be persistent and should be persisted to the database leveraging
 * the {@link IActivePivotSchemaDescription}.
 *
 *
 */
public interface IWritablePivotStructure {

	/**
	 * Adds a new dimension description.
	 * @param dimensionDescription The new dimension description.
	 */
	void addDimension(IAxisDimensionDescription dimensionDescription);

	/**
	 * @param dimension A dimension.
	 * @return an updater for this dimension.
	 */
	IDimensionUpdater getDimensionUpdater(final DimensionIdentifier dimension);

	/**
	 * Adds a new hierarchy to the provided dimension.
	 * @param dimensionName The dimension name the new hierarchy belongs to.
	 * @param hierarchy     The new hierarchy description.
	 */
	void addHierarchy(final String dimensionName, final IHierarchyDescription hierarchy);

	/**
	 * @param hierarchy A hierarchy.
	 * @return an updater for this hierarchy.
	 * @throws NotFoundException If no hierarchy with such identifier exists.
	 */
	IHierarchyUpdater getHierarchyUpdater(HierarchyIdentifier hierarchy) throws NotFoundException;

	/**
	 * Adds a new measure description.
	 *
	 * @param measureDescription The new measure description.
	 */
	void addMeasure(IMeasureMemberDescription measureDescription);

	/**
	 * Adds new calculations description.
	 *
	 * @param calculationsContext The new calculations to add to the context.
	 */
	void addCalculations(final Consumer<ICopperContext> calculationsContext);

	/**
	 * Updates the measure metadata of the given measure.
	 *
	 * @param measureName    The name of the measure to update.
	 * @param measureUpdater A Consumer updating the measure metadata.
	 */
	void updateMeasureMetadata(final String measureName, final Consumer<IMeasureMemberDescription> measureUpdater);

	/**
	 * Adds a new analysis aggregation procedure.
	 *
	 * @param analysisAggregationProcedure The new analysis aggregation procedure.
	 */
	void addAnalysisAggregationProcedure(final IAnalysisAggregationProcedureDescription analysisAggregationProcedure);

	/**
	 * Replaces an element of measure procedure in an already existing measure.
	 *
	 * @param oldAnalysisAggregationProcedure The analysis aggregation procedure to replace.
	 * @param newAnalysisAggregationProcedure The new analysis aggregation procedure, replacing the old one.
	 *
	 */
	void replaceProcedure(
			final IAnalysisAggregationProcedureDescription oldAnalysisAggregationProcedure,
			final IAnalysisAggregationProcedureDescription newAnalysisAggregationProcedure
	);

	/**
	 * Merges the provided value with proper context value found in the pivot structure. If there is no matching context value, adds this one.
	 *
	 * @param cv value to merge.
	 */
	void mergeSharedContextValue(final IContextValue cv);

	/**
	 * Registers a new sameDictionary member description.
	 *
	 * @param member  member description.
	 * @param primary A field with the same name to use the same dictionary.
	 */
	void sameDictionary(final LevelIdentifier member, final ReachableField primary);

	/**
	 * Registers a new sameDictionary member description.
	 *
	 * @param member  member description.
	 * @param primary A field with the same name to use the same dictionary.
	 */
	void sameDictionary(final LevelIdentifier member, final StoreField primary);

	/**
	 * Updates the cluster definition.
	 *
	 * @param clusterDefinition The new cluster definition.
	 */
	void updateClusterDefinition(final IClusterDefinition clusterDefinition);

	/**
	 * @return the list of dimensions.
	 */
	List<DimensionIdentifier> getDimensions();

	/**
	 * @param dimension A dimension.
	 * @return the list of hierarchies of this dimension.
	 */
	List<HierarchyIdentifier> getHierarchies(final DimensionIdentifier dimension);

	/**
	 * @param hierarchy A hierarchy.
	 * @return the list of levels of this hierarchy.
	 */
	List<LevelIdentifier> getLevels(final HierarchyIdentifier hierarchy);

	/**
	 * @param hierarchy A hierarchy.
	 * @return {@code true} if the hierarchy is an all member hierarchy, {@code false} otherwise.
	 */
	boolean isAllMember(final HierarchyIdentifier hierarchy);

	/**
	 * Adds a new partial provider.
	 *
	 * @param partialProviderDescription the new partial provider.
	 */
	void addPartialProvider(final IPartialProviderDefinition partialProviderDescription);

	/**
	 * Removes a partial provider.
	 *
	 * @param partialProviderName the name of the partial provider to remove.
	 */
	void removePartialProvider(final String partialProviderName);
}
