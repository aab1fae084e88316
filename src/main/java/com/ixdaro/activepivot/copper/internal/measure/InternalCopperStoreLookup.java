package com.ixdaro.activepivot.copper.internal.measure;

import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperStoreLookup;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

/**
 * A {@link CopperStoreLookup} that is also an internal copper measure.
 * <p>
 * In particular, this interface allows adding a {@link CopperMeasure} as a helper measure of the lookup.
 */
public interface InternalCopperStoreLookup extends CopperStoreLookup, IInternalCopperMeasure {

    /**
     * Defines a helper measure for this lookup.
     *
     * @param measure
     *            the helper measure
     *
     * @return the lookup for which the helper measure is defined
     */
    CopperStoreLookup withHelperMeasure(CopperMeasure measure);

}
