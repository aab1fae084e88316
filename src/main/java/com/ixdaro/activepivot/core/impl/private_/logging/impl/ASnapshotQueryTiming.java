package com.ixdaro.activepivot.core.impl.private_.logging.impl;

import com.ixdaro.activepivot.core.impl.internal.logging.impl.ATiming;

/**
 * Time tracking object for a Snapshot query.
 */
public abstract class ASnapshotQueryTiming extends ATiming {}
