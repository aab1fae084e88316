/*
 * Marker interface with no members; types only tag themselves by implementing it.
 */
package com.ixdaro.tech.core.internal.monitoring;

public interface ITraceableQuery {

}
