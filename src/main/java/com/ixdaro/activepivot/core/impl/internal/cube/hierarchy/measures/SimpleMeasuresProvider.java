package com.ixdaro.activepivot.core.impl.internal.cube.hierarchy.measures;

import com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.measures.impl.RestrictedMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.cube.hierarchy.IMeasureMember;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IMeasuresProvider;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPostProcessor;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IPostProcessedMeasure;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.measures.IWriteableMeasuresProvider;
import com.ixdaro.activepivot.core.intf.internal.postprocessing.IInternalMeasuresProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Simple {@link IWriteableMeasuresProvider} implementation.<br>
 * Allows to add {@link IMeasureMember measures} and {@link IPostProcessor post-processors} to manage. Then, they can be
 * retrieved by name.
 *
 */
public class SimpleMeasuresProvider implements IWriteableMeasuresProvider, IInternalMeasuresProvider {
	// NOT A SERIALIZABLE CLASS !!!

	/** Map from measure names to underlying {@link IMeasureMember} objects */
	protected final Map<String, IMeasureMember> availableMeasures;

	/** Map from {@link IPostProcessedMeasure} objects to underlying {@link IPostProcessor} objects */
	protected final Map<IPostProcessedMeasure, IPostProcessor> postProcessors;

	/**
	 * Creates a new {@link SimpleMeasuresProvider} with no measure and no post-processor
	 */
	public SimpleMeasuresProvider() {
		// Both maps are HashMaps without synchronization, so concurrent additions need outside
		// coordination.
		this.availableMeasures = new HashMap<>();
		this.postProcessors = new HashMap<>();
	}

	/**
	 * Creates a new {@link SimpleMeasuresProvider} with given measures, and no post-processor
	 *
	 * @param availableMeasures
	 *            {@link IMeasureMember measures} managed by this
	 */
	public SimpleMeasuresProvider(Map<String, IMeasureMember> availableMeasures) {
		// The given map is used directly, not copied, so addMeasure() writes into the caller's map
		// and changes to it are visible here.
		this.availableMeasures = availableMeasures;
		this.postProcessors = new HashMap<>();
	}

	@Override
	public IMeasureMember getMeasure(String measureName) {
		return this.availableMeasures.get(measureName);
	}

	@Override
	public Collection<String> getAllMeasureNames() {
		// Returns the live key set; later additions show up in it, and removing from it removes
		// measures.
		return this.availableMeasures.keySet();
	}

	@Override
	public boolean containsMeasure(String measureName) {
		return this.availableMeasures.containsKey(measureName);
	}

	@Override
	public IPostProcessor getPostProcessor(IPostProcessedMeasure measure) {
		return this.postProcessors.get(measure);
	}

	@Override
	public Collection<IPostProcessedMeasure> getAllPostProcessorsMeasures() {
		// Lookup depends on the measure's equals and hashCode; an equal measure object finds the
		// same post-processor.
		return this.postProcessors.keySet();
	}

	@Override
	public Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions() {
		return Collections.emptyList();
	}

	@Override
	public boolean isAdditionalMeasure(final String measureName) {
		return false;
	}

	@Override
	public void addMeasure(IMeasureMember measure) {
		// A measure with an existing name replaces the previous one.
		this.availableMeasures.put(measure.getName(), measure);
	}

	@Override
	public void addPostProcessor(IPostProcessedMeasure ppMeasure, IPostProcessor postProcessor) {
		this.postProcessors.put(ppMeasure, postProcessor);
	}

	@Override
	public IInternalMeasuresProvider getUnderlying() {
		return this;
	}

	@Override
	public IMeasuresProvider restrict(final Collection<String> availableMeasures) {
		// The restricted view wraps this provider, so later additions here are visible through it.
		return new RestrictedMeasuresProvider(this, availableMeasures);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
}
