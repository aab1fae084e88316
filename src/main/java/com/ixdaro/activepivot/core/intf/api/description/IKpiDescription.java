package com.ixdaro.activepivot.core.intf.api.description;

import com.ixdaro.tech.core.api.util.IClone;

import java.util.regex.Pattern;

/**
 * Decribes a KPI.
 *
 */
public interface IKpiDescription extends IDescription, IMdxElementDescription,
		IClone<IKpiDescription> {

	/** A pattern to recognize a <code>DURING</code> clause in a KPI. */
	Pattern DURING_PATTERN = Pattern.compile(" *(\\d+) ?(\\w+) *",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Returns the unique name of the KPI.
	 * 
	 * @return The unique name of the KPI.
	 */
	@Override
	String getUniqueName();

	/**
	 * Returns the name of the measure group that owns this KPI.
	 * 
	 * @return The name of the measure group that owns this KPI.
	 */
	String getMeasureGroup();

	/**
	 * Returns the name of the KPI parent, if it exists, <code>null</code>
	 * otherwise. A KPI without parent is linked to the "All Kpis" root.
	 * 
	 * @return The name of the KPI parent, if it exists, <code>null</code>
	 *         otherwise.
	 */
	String getParent();

	/**
	 * Returns the caption to use.
	 * 
	 * @return The caption to use.
	 */
	String getCaption();

	/**
	 * Returns the description. May be <code>null</code>.
	 * 
	 * @return The description. May be <code>null</code>.
	 */
	String getDescription();

	/**
	 * Returns the display folder of the KPI. May be <code>null</code>.
	 * 
	 * @return The display folder of the KPI. May be <code>null</code>.
	 */
	String getDisplayFolder();

	/**
	 * Returns the weight. May be <code>null</code>.
	 * 
	 * @return The weight. May be <code>null</code>.
	 */
	String getWeight();

	/**
	 * Returns the description of the KPI value. Must not be <code>null</code>.
	 * 
	 * @return The description of the KPI value. Must not be <code>null</code>.
	 */
	IKpiValueDescription getValue();

	/**
	 * Returns the description of the KPI goal. May be <code>null</code>.
	 * 
	 * @return The description of the KPI goal. May be <code>null</code> .
	 */
	IKpiGoalDescription getGoal();

	/**
	 * Returns the description of the KPI status. May be <code>null</code>.
	 * 
	 * @return The description of the KPI status. May be <code>null</code>.
	 */
	IKpiStatusDescription getStatus();

	/**
	 * Returns the description of the KPI trend. May be <code>null</code>.
	 * 
	 * @return The description of the KPI trend. May be <code>null</code>.
	 */
	IKpiTrendDescription getTrend();

	/**
	 * Returns the DURING clause. May be <code>null</code>.
	 * 
	 * @return <code>null</code> if absent.
	 */
	String getDuring();

}
