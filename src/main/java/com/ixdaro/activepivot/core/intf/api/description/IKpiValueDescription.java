package com.ixdaro.activepivot.core.intf.api.description;

/** Description of the expression of a KPI. */
public interface IKpiValueDescription extends IKpiExpression, IDescription {

}
