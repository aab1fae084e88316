package com.ixdaro.database.internal.query;

import com.ixdaro.tech.records.api.IRecordFormat;

/**
 * Defines the format of the coordinates of an aggregate query result.
 */
public interface ICoordinatesFormat extends IRecordFormat {

}
