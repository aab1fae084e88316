package com.ixdaro.activepivot.core.impl.internal.context.drillthrough.impl;

import com.ixdaro.activepivot.core.impl.api.query.drillthrough.ASimpleCalculatedDrillthroughColumn;
import com.ixdaro.tech.core.api.format.IFormatter;

import java.util.Properties;

/**
 * Drillthrough column mapper. Returns the value formatted by the formatter given in the properties.
 *
 */
public class CaptionDrillthroughColumn extends ASimpleCalculatedDrillthroughColumn {

    /** Serial version UID. */
    private static final long serialVersionUID = 5487043657123167793L;

    /** Name of the property "formatter". */
    public static final String FORMATTER = "formatter";

    /** Column type */
    public final static String TYPE = "CaptionDrillthroughColumn";

    /**
     * Formatter
     */
    protected final IFormatter formatter;

    /**
     * Builds a {@link ICalculatedDrillthroughColumn}.
     * <p>
     * The properties map must contain:
     * <ul>
     * <li>An entry whose key is {@link #FORMATTER} and value a {@link IFormatter} object
     */
    public CaptionDrillthroughColumn(String uid, String fields, Properties properties) {
        super(uid, fields, properties);
        // The cast fails fast with a ClassCastException if the property holds something other than
        // an IFormatter; a missing entry leaves the formatter null and only fails later, on the
        // first evaluate call.
        this.formatter = (IFormatter)properties.get(FORMATTER);
    }

    @Override
    protected Object evaluate(Object result) {
        // Every value, including null, is handed to the formatter, so the column's output depends
        // entirely on how that formatter treats it.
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
