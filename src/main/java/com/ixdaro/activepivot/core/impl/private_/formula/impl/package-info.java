/**
 * Marks this formula operator package as deprecated and due for removal.
 */
@Deprecated(since = "6.0.9", forRemoval = true)
package com.ixdaro.activepivot.core.impl.private_.formula.impl;
