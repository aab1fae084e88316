/*
 * Accumulates text in one StringBuilder while tracking an indentation level, and substitutes $key$
 * macros only when the final string is built. Each append method returns getThis(), the subclass
 * type given through the self-referencing type parameter, so calls chain without casts. New lines
 * write the line break first and then the indentation, so each line ends when the next one starts.
 */
package com.ixdaro.tech.chunks.internal.compiler.impl;

import java.util.Map;

public class StringBuilderWithIndentation<BuilderT extends StringBuilderWithIndentation<BuilderT>> {

    /** Object to write output. */
    private final StringBuilder builder = new StringBuilder();

    /** The level of indentation. */
    private int indentLevel = 0;

    /** The list of macros to write in the class. */
    private final Map<String, String> macros;

    protected StringBuilderWithIndentation(final Map<String, String> macros) {
        super();
        this.macros = macros;
    }

    protected int getIndentLevel() {
        return this.indentLevel;
    }

    /**
     * Throws NullPointerException if the constructor was given a null map, whereas replaceMacros
     * skips a null map.
     */
    protected String getMacro(final String macro) {
        return this.macros.get(macro);
    }

    protected String replaceMacros(final String output) {
        String outputWithMacros = output;

        if (null != this.macros) {
            // Replace every occurrence of $key$ by the macro's value
            for (final Map.Entry<String, String> entry : this.macros.entrySet()) {
                // For a macro Name mapped to Foo, "class $Name$ {" becomes "class Foo {";
                // replacements run in the map's iteration order.
                outputWithMacros = outputWithMacros.replace("$" + entry.getKey() + "$", entry.getValue());
            }
        }

        return outputWithMacros;
    }

    protected String buildString() {
        return this.replaceMacros(this.builder.toString());
    }

    protected BuilderT startNewLine() {
        return this.endLine().appendIndentation();
    }

    protected BuilderT emptyLine() {
        return this.endLine();
    }

    protected BuilderT endLine() {
        return this.append(Characters.NEW_LINE);
    }

    protected BuilderT appendIndentation() {
        // At level 2 this writes four spaces, two units of two spaces each.
        return this.append(Characters.INDENTATION.repeat(this.indentLevel));
    }

    protected BuilderT append(final Object obj) {
        this.builder.append(obj);
        return this.getThis();
    }

    /**
     * Each element goes through StringBuilder.append(Object), so a null element is written as the
     * text null.
     */
    protected BuilderT append(final Object... objs) {
        for (final Object obj : objs) {
            this.append(obj);
        }
        return this.getThis();
    }

    /**
     * The arguments are evaluated even when the condition is false; only the writing is skipped.
     */
    protected BuilderT appendIf(final boolean condition, final Object... objs) {
        return condition ? this.append(objs) : this.getThis();
    }

    protected BuilderT appendNewLine(final Object obj) {
        return this.startNewLine().append(obj);
    }

    protected BuilderT appendNewLine(final Object... objs) {
        // With no arguments this only ends the line and writes no indentation.
        if (objs.length == 0) {
            return this.emptyLine();
        }
        this.startNewLine();
        for (final Object obj : objs) {
            this.append(obj);
        }
        return this.getThis();
    }

    protected BuilderT appendNewLineIf(final boolean condition, final Object... objs) {
        return condition ? this.appendNewLine(objs) : this.getThis();
    }

    protected BuilderT appendNewLineWithAdditionalIndentation(final int additionalIndentation,
            final Object... objs) {
        if (objs.length == 0) {
            return this.emptyLine();
        }
        // The extra units are written as text after the normal indentation and leave indentLevel
        // unchanged: level 1 plus 2 gives six spaces.
        this.appendNewLine(Characters.INDENTATION.repeat(additionalIndentation));
        for (final Object obj : objs) {
            this.append(obj);
        }
        return this.getThis();
    }

    /**
     * @return this, cast to the builder type
     */
    @SuppressWarnings("unchecked")
    protected BuilderT getThis() {
        return (BuilderT) this;
    }

    /**
     * Increase the indentation of one level.
     */
    protected BuilderT indent() {
        this.indentLevel++;
        return this.getThis();
    }

    /**
     * Decrease the indentation of one level.
     */
    protected BuilderT outdent() {
        // An extra outdent at level zero is ignored rather than making the level negative.
        if (this.indentLevel > 0) {
            this.indentLevel--;
        }
        return this.getThis();
    }
}
