/*
 * Serializable function mapping a database version to an iterator of values, plus the int type of
 * those values.
 */
package com.ixdaro.activepivot.core.intf.internal.copper;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.tech.core.api.function.SerializableFunction;

import java.util.Iterator;

public interface ITypedValuesSupplier
        extends SerializableFunction<IDatabaseVersion, Iterator<Object>> {
  int getOutputType();
}
