package com.ixdaro.activepivot.mdx.intf.private_.definitions;

import com.ixdaro.activepivot.core.intf.api.description.IDescription;
import com.ixdaro.activepivot.core.intf.api.description.IKpiExpression;

/**
 * Description of the expiry of a KPI.
 *
 */
public interface IKpiExpiryDescription extends IKpiExpression, IDescription {

}
