package com.ixdaro.activepivot.mdx.intf.private_.definitions;

import com.ixdaro.activepivot.core.intf.api.description.IDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiExpression;

/**
 * Description of the start of a KPI.
 *
 */
public interface IKpiStartDescription extends IKpiExpression, IDescription {

}
