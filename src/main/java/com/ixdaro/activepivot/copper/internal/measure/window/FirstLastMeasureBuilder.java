package com.ixdaro.activepivot.copper.internal.measure.window;

import com.ixdaro.activepivot.copper.api.CopperAnalyticMeasure;
import com.ixdaro.activepivot.copper.api.CopperMeasure;
import com.ixdaro.activepivot.copper.api.CopperMeasureOver;
import com.ixdaro.activepivot.copper.api.NavigationMode;
import com.ixdaro.activepivot.copper.api.Window;
import com.ixdaro.activepivot.copper.private_.measure.window.FirstLastMeasure;
import com.ixdaro.activepivot.core.intf.internal.copper.ContinuousQueryHandlerParameters;
import com.ixdaro.activepivot.core.intf.internal.copper.measure.IInternalCopperMeasure;

/**
 * Builder able to build a {@link FirstLastMeasure}.
 */
public class FirstLastMeasureBuilder implements CopperMeasureOver {

	/**
	 * The first or last element position.
	 */
	public enum Position {
		FIRST,
		LAST;
	}

	/**
	 * The measure returned by the first/last operation.
	 */
	protected final CopperMeasure measure;

	/**
	 * The first or last element position starting from the current row.
	 */
	protected final Position position;

	/**
	 * The {@link NavigationMode navigation mode}.
	 */
	protected final NavigationMode mode;

	/**
	 * Constructor.
	 *
	 * @param measure  LHS
	 * @param position FIRST or LAST position
	 * @param mode     the navigation mode
	 */
	public FirstLastMeasureBuilder(CopperMeasure measure, Position position, NavigationMode mode) {
		this.measure = measure;
		this.position = position;
		this.mode = mode;
	}

	@Override
	public CopperAnalyticMeasure over(Window window) {
		// The two null arguments are passed unchanged to the factory. Default continuous-query
		// settings are used, and the window must be a WindowBuilder or the cast throws.
		return FirstLastMeasure.Factory.INSTANCE.create(
				(IInternalCopperMeasure) this.measure,
				null,
				ContinuousQueryHandlerParameters.defaultSettings(),
				(WindowBuilder) window,
				this.position,
				this.mode,
				null);
	}
}
