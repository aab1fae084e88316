package com.ixdaro.activepivot.core.intf.api.description;

/** Description of the goal of a KPI. */
public interface IKpiGoalDescription extends IKpiExpression, IDescription {

}
