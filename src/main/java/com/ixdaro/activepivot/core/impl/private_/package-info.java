/**
 * Marks the whole package as internal API, deprecated and slated for removal.
 */
@Deprecated(since = "6.1.0", forRemoval = true)
@InternalApi(since = "6.1.0")
package com.ixdaro.activepivot.core.impl.private_;

import com.ixdaro.tech.core.api.annotations.InternalApi;
