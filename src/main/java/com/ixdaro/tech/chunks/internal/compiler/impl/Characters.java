/*
 * Shared string constants for building text: a line break, one two-space indentation unit and
 * parentheses and a comma; the private constructor blocks instantiation.
 */
package com.ixdaro.tech.chunks.internal.compiler.impl;

/**
 * Constants of characters.
 */
public class Characters {

    public static final String NEW_LINE = "\n";

    public static final String COMMA = ",";

    public static final String INDENTATION = "  ";

    public static final String LEFT_PARENTHESIS = "(";

    public static final String RIGHT_PARENTHESIS = ")";

    private Characters() {

    }
}
