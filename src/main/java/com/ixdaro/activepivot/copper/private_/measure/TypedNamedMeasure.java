/*
 * Names a measure whose output type is the type given at construction instead of one computed from
 * anything else. Its description is a post-processor entry under a fixed placeholder plugin key
 * that carries that output type as a string and sets "disableInQueryCube" to "true".
 */
package com.ixdaro.activepivot.copper.private_.measure;

import com.ixdaro.activepivot.copper.private_.PropertiesCodec;
import com.ixdaro.activepivot.core.impl.api.description.impl.PostProcessorDescription;
import com.ixdaro.activepivot.core.intf.api.description.IMeasureMemberDescription;
import com.ixdaro.activepivot.core.intf.internal.copper.IInternalCopperContext;
import com.ixdaro.tech.chunks.api.types.Types;

/**
 * A named measure with an explicitly given type.
 *
 *
 */
public class TypedNamedMeasure extends NamedMeasure {
	
	private final int type;

	/**
	 * Constructor.
	 * @param measureName the name of the measure 
	 * @param type the type of the measure
	 */
	public TypedNamedMeasure(final String measureName, final int type) {
		super(measureName);

		this.type = type;
	}

	@Override
	public int computeType(final IInternalCopperContext context) {
		return this.type;
	}

	@Override
	public IMeasureMemberDescription toMeasureDescription(IInternalCopperContext context) {
		final PropertiesCodec codec = initializePropertiesCodec(context);

		// The output type is read from the context for this measure and written as its string
		// form.
		final String outputTypeString = Types.getTypeString(context.getMeasureType(this));
		codec.write("outputType", outputTypeString);
		codec.write("disableInQueryCube", "true");

		// Uses getName() directly rather than the context's name for this measure.
		return new PostProcessorDescription(getName(), "NOT_A_REAL_POST_PRO", codec.getTarget());
	}

}
