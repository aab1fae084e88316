package com.ixdaro.activepivot.core.intf.private_.formula;

import com.ixdaro.activepivot.core.intf.api.contextvalues.IContextValue;
import com.ixdaro.activepivot.core.intf.api.location.ILocation;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IAdvancedAggregatesRetriever;
import com.ixdaro.activepivot.core.intf.api.postprocessing.IPrefetcher;
import com.ixdaro.tech.core.api.exceptions.IxdaRoException;

import java.util.List;
import java.util.Set;

/**
 * An evaluation function.
 *
 */
public interface IFormula {
	/**
	 * Separator used in name of formulas associated with query-time registered calculations to show
	 * the formula's members. Escape in regex if needed to split using this character sequence.
	 */
	String MEMBERS_SEPARATOR = ",";

	/**
	 * Returns the list of the {@link IPrefetcher prefetchers} needed for the evaluation of this
	 * formula.
	 *
	 * @return the list of prefetchers
	 */
	List<IPrefetcher<?>> getPrefetchers();

	/**
	 * Returns the list of underlying names of measures used by this formula.
	 *
	 * @return the list of underlying names of measures
	 */
	Set<String> getUnderlyingMeasures();

	/**
	 * Returns the list of {@link IContextValue context values} used by this formula.
	 *
	 * @return the list of context dependencies
	 */
	Set<Class<? extends IContextValue>> getContextDependencies();

	/**
	 * Evaluates the formula on a specified leaf location of the cube.
	 *
	 * @param location Location used for the formula evaluation.
	 * @param retriever Retriever to use to get values.
	 * @throws IxdaRoException if an exception occurred during the evaluation
	 */
	void evaluate(ILocation location, IAdvancedAggregatesRetriever retriever) throws IxdaRoException;

	/**
	 * Retrieves info about the formula to print it in a meaningful manner, in the form of formula
	 * name followed by the names of its members.
	 *
	 * @return a list of the formula name followed by the names of its members
	 */
	List<Object> getMembers();
}
