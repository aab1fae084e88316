package com.ixdaro.activepivot.core.intf.api.description;

/** Description of the trend of a KPI. */
public interface IKpiTrendDescription extends IKpiGraphicExpression, IDescription {

}
