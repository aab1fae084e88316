package com.ixdaro.activepivot.core.intf.api.location;

/** An {@link IPointLocationReader} that never changes. */
public interface IPointLocation extends IPointLocationReader {

}
