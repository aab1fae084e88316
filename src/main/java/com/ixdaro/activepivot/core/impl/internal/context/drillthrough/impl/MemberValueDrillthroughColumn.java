/*
 * Drillthrough calculated column that returns each incoming value exactly as received, null
 * included, and reports its TYPE string; whether computation errors are suppressed is decided by
 * the inherited helper applied to this column.
 */
package com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl;

import com.ixdaro.activepivot.core.impl.api.query.drillthrough.ASimpleCalculatedDrillthroughColumn;

import java.util.Properties;

/**
 * Drillthrough column mapper. Returns the value unchanged.
 *
 */
public class MemberValueDrillthroughColumn extends ASimpleCalculatedDrillthroughColumn {

    /** Serial version UID. */
    private static final long serialVersionUID = 5419405115472175410L;

    /** Column type */
    public final static String TYPE = "MemberValueDrillthroughColumn";

    /**
     * Builds a {@link ICalculatedDrillthroughColumn}.
     */
    public MemberValueDrillthroughColumn(String uid, String fields, Properties properties) {
        // The properties are only forwarded to the superclass; this class reads nothing from them.
        super(uid, fields, properties);
    }

    @Override
    protected Object evaluate(Object result) {
        return result;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    protected boolean suppressErrorOnComputation() {
        return deduceSupressErrorOnComputationFromAvailableColumns(this);
    }
}
