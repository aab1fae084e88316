package com.ixdaro.activepivot.core.intf.api.description;

/** Description of the status of a KPI. */
public interface IKpiStatusDescription extends IKpiGraphicExpression, IDescription {

}
