package com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;

/**
 * Extension of {@link IMeasuresProvider} with methods to store measures.
 *
 * 
 */
public interface IWriteableMeasuresProvider extends IMeasuresProvider {

	/**
	 * Add one {@link IMeasureMember} to the provider.
	 *
	 * @param m
	 *            the measure to add.
	 */
	void addMeasure(IMeasureMember m);

	/**
	 * Add one {@link IPostProcessor} that computes underlying measure(s).
	 *
	 * @param m
	 *            one underlying measure.
	 * @param postProcessor
	 *            the {@link IPostProcessor} that computes one or several
	 *            underlying measures (never null)
	 */
	void addPostProcessor(IPostProcessedMeasure m, IPostProcessor postProcessor);
}
