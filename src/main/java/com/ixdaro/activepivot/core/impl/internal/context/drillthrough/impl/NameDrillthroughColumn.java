/*
 * Drillthrough calculated column that converts each incoming value with the default drillthrough
 * formatter, obtained once from DrillthroughExecutor when the column is built, and reports its
 * TYPE string.
 */
package com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl;

import com.ixdaro.activepivot.core.impl.api.query.drillthrough.ASimpleCalculatedDrillthroughColumn;
import com.ixdaro.activepivot.core.impl.api.query.drillthrough.DrillthroughExecutor;
import com.ixdaro.tech.core.api.format.IFormatter;

import java.util.Properties;

/**
 * Drillthrough column mapper. Returns the value formatted by the default drillthrough formatter.
 *
 */
public class NameDrillthroughColumn extends ASimpleCalculatedDrillthroughColumn {

    /** Serial version UID. */
    private static final long serialVersionUID = 51000;

    /** Column type */
    public final static String TYPE = "NameDrillthroughColumn";

    private final IFormatter formatter;

    /**
     * Builds a {@link ICalculatedDrillthroughColumn}.
     */
    public NameDrillthroughColumn(String uid, String fields, Properties props) {
        super(uid, fields, props);
        // The formatter is fixed at construction; props is only forwarded to the superclass, so no
        // formatter entry in it is read here.
        this.formatter = DrillthroughExecutor.getDefaultFormatter();
    }

    @Override
    public Object evaluate(Object result) {
        // Unlike the caption column's evaluate, this one is public.
        return this.formatter.format(result);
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
