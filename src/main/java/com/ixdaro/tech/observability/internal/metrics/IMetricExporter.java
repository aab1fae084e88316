/*
 * Marker interface declaring no methods, so implementing it adds no obligations.
 */
package com.ixdaro.tech.observability.internal.metrics;

public interface IMetricExporter {}
