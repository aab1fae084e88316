package com.ixdaro.activepivot.core.intf.internal.copper.measure;

import com.ixdaro.activepivot.core.intf.api.copper.CopperElement;
import com.ixdaro.activepivot.core.intf.api.cube.metadata.HierarchyIdentifier;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.activepivot.core.intf.internal.copper.MeasureMetadata;
import com.ixdaro.activepivot.core.intf.internal.copper.pivot.hierarchy.ICopperAnalysisHierarchy;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Internal view of a Copper measure, exposing some methods in a non-API form.
 */
public interface IInternalCopperMeasure extends CopperElement {

	/**
	 * Gets the raw metadata associated with the measure.
	 *
	 * @return the metadata
	 */
	MeasureMetadata getMetadata();

	/**
	 * Returns an instance of {@link ContinuousQueryHandlerParameters} that configures the
	 * continuous query handling for this measure.
	 *
	 * @return a configuration for the continuous query handling of this measure
	 */
	ContinuousQueryHandlerParameters getContinuousQueryHandlerParameters();

	/**
	 * The name of this measure.
	 *
	 * @return the name
	 */
	String getName();


	/**
	 * Gets the computation type of this measure.
	 *
	 * @param context the current context
	 * @return the type
	 */
	int computeType(IInternalCopperContext context);


	/**
	 * Return all the other measures that this one depends on.
	 *
	 * @return all the other measures that this one depends on
	 */
	List<IInternalCopperMeasure> getDependencies();

	/**
	 * Return all the hierarchies that this measure depends on.
	 *
	 * @return the identifiers of the hierarchies this measure depends on
	 */
	Collection<HierarchyIdentifier> getHierarchyDependencies();

	/**
	 * Create the measure description corresponding to this measure.
	 *
	 * @param context the current context
	 * @return the measure description
	 */
	IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context);

	/**
	 * Retrieves the Copper hierarchies that must be exposed in the cube for this measure.
	 * Returns an empty collection by default.
	 *
	 * @param context the current context
	 * @return the collection of hierarchies to export
	 */
	default Collection<? extends ICopperAnalysisHierarchy> getHierarchiesToExport(IInternalCopperContext context) {
		// Implementations that expose no extra hierarchies need not override this; the empty list
		// returned here is immutable, so callers must not add to it.
		return Collections.emptyList();
	}

	/**
	 * Perform some validation checking on the measure.
	 *
	 * @param context the current context
	 */
	void validate(IInternalCopperContext context);

	/**
	 * Creates a new instance of the measure with new dependencies.
	 *
	 * @param newDependencies the new dependencies
	 * @return the new instance
	 */
	IInternalCopperMeasure createNewInstance(List<IInternalCopperMeasure> newDependencies);

	/**
	 * Returns whether this measure requires the data cube to compute.
	 *
	 * @return whether this measure requires the data cube to compute
	 */
	boolean needsDataCube();
}
