package com.ixdaro.tech.core.api.property.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

import org.jspecify.annotations.Nullable;

/**
 * Bean properties implementation.<br>
 * This class is abstract to prevent undeclared subclasses.
 */
@EqualsAndHashCode(callSuper=true)
public abstract class BaseProperty extends AProperty {

    /** Serial version UID */
    private static final long serialVersionUID = 60200L;

    /** Base separator used to split complex expression to get chained properties */
    public static final String SEPARATOR =
        PropertyRegistry.getString(IxdaRoProperty.BASE_SEPARATOR_PROPERTY, "/");

    /** Matches any non-digit character, i.e. the expression is not a plain index */
    protected static final Pattern pattern = Pattern.compile(
        "\\D");

    /** Expression expected for last chained property */
    public static final String LAST = "last()";

    // ~ Instance fields
    // --------------------------------------------------------------------------------------------
    // ---------------------------------
    // property chain means a/b
    // children are a and b
    @EqualsAndHashCode.Exclude
    protected List<IProperty> propertyChain;

    // otherwise properties are one element only
    protected String getterName;
    protected String setterName;

    // in this case we're talking of indexed property
    protected int index = Integer.MIN_VALUE;

    // ~ Constructors
    // -----------------------------------------------------------------------------------------
    // ------------------------------
    protected BaseProperty() {
        // Do nothing.
    }

    protected BaseProperty(final String name) {
        // The name doubles as the expression, so "a/b" as a name is parsed as a chain.
        this(name, name);
    }

    protected BaseProperty(final String name, final String expression) {
        this(name, expression, null);
    }

    /**
     * Constructor.
     *
     * @param name property's name.
     * @param expression the expression to parse.
     * @param propertyChain sequence of subproperties.
     */
    protected BaseProperty(
        final String name,
        final String expression,
        @Nullable final List<IProperty> propertyChain) {
        // The expression must be set before parseExpression runs, because parsing reads
        // this.expression.
        super(name, expression);
        this.propertyChain = propertyChain;

        // Parsing runs in the constructor, so an overridden newProperty is called before the
        // subclass's own constructor body has run.
        parseExpression();
    }

    protected void parseExpression(){
        final String expression = this.expression;
        // SEPARATOR is used as a regular expression, so a configured separator that holds regex
        // metacharacters changes how the expression splits. An empty expression gives one empty
        // piece, not zero.
        final String[] accessibles = expression.split(SEPARATOR);
        switch (accessibles.length) {
            case 0:
                throw new IllegalArgumentException(
                    MessageUtil.formMessage("Illegal property expression: {0}.", expression));
            case 1:
                parseSingleProperty(accessibles[0]);
                break;
            default:
                // Any chain passed to the constructor is replaced here when the expression holds
                // more than one segment. For example "a/arr[0]/f" becomes [a, arr, 0, f].
                this.propertyChain = new ArrayList<>(accessibles.length);
                for (final String subExpression : accessibles) {
                    // Only the last bracket pair is read, so "x[1][2]" yields "x[1]" and "2".
                    final int i = subExpression.lastIndexOf('[');
                    final int j = subExpression.lastIndexOf(']');
                    if (i != -1 && j != -1) {
                        final String exp1 = subExpression.substring(0, i);
                        final String exp2 = subExpression.substring(i + 1, j);
                        this.propertyChain.add(newProperty(exp1));
                        this.propertyChain.add(newProperty(exp2));
                    } else {
                        this.propertyChain.add(newProperty(subExpression));
                    }
                }
        }
    }

    private void parseSingleProperty(final String property){
        // For a single segment the stored expression is trimmed to that segment.
        this.expression = property;
        // A plain number or "last()" becomes an index. Anything else is treated as a bean name or
        // as an indexed name like "arr[3]".
        if (pattern.matcher(property).find() && !LAST.equals(property)) {
            final int i = property.lastIndexOf('[');
            final int j = property.lastIndexOf(']');
            if (i != -1 && j != -1) {
                final String exp1 = property.substring(0, i);
                final String exp2 = property.substring(i + 1, j);
                this.propertyChain = new ArrayList<>(2);
                this.propertyChain.add(newProperty(exp1));
                this.propertyChain.add(newProperty(exp2));
            } else {
                // Fast capitalization, no need for regex pattern stuff.
                this.getterName = property.substring(0, 1).toUpperCase() + property.substring(1);
                this.setterName = "set" + getterName;
                this.getterName = "get" + getterName;
            }
        } else {
            if (LAST.equals(property)) {
                // MAX_VALUE marks "last element", and MIN_VALUE marks "not indexed", so neither
                // can be used as a real index.
                this.index = Integer.MAX_VALUE;
            } else {
                try {
                    // The regex already rejects non-digits, so this fails only when the digits
                    // overflow an int.
                    this.index = Integer.parseInt(property);
                } catch (final Exception exception) {
                    throw new IxdaRoRuntimeException(exception,"Cannot parse integer expression: {0}.",property);
                }
            }
        }
    }

    protected abstract IProperty newProperty(String name);

    /**
     * Look for the setter method in this property's targetted class.
     *
     * @param cls class with which this property is used.
     * @return this property's target setter methods in the provided class if any, null otherwise.
     */
    protected @Nullable Method setterMethod(final Class cls) {
        // Only public methods are searched, and the first one with a matching name wins, whatever
        // its parameters are.
        final Method[] methods = cls.getMethods();
        for (final Method m : methods) {
            if (m.getName().equals(setterName)) {
                return m;
            }
        }
        return null;
    }

    // ~ Methods
    // -------------------------------------------------------------------------------------------
    // ----------------------------

    /**
     * Returns an <b>ummodifiable</b> list containing successive properties needed to access the
     * final property.
     *
     * <p>For example:
     *
     * <ul>
     *   <li>"product/productSub/productSubSub" will return the unmodifiable list [product,
     *       productSub, productSubSub]
     *   <li>"0" will return the unmodifiable list [this property]
     *   <li>"anyProperty" will return the unmodfiable list [this property]
     *   <li>"classWithArray/arrayField[0]/field" will return the unmodifiable list [classWithArray,
     *       arrayField, 0, field]
     * </ul>
     *
     * Note: For an indexed property, the returned list will contain an intermediate property
     * holding the index and representing the index inside the whole chain, which otherwise should
     * normally returns only the subexpression. E.g.: the call above for
     * "classWithArray/arrayField[0]/field" will return the list [classWithArray, arrayField, 0,
     * field] although "classWithArray/arrayField/field" seems expected.
     *
     * @return an unmodifiable list containing successive properties needed to access the final
     *     property or a list containing only this property if the property is not chained.
     */
    @Override
    public List<IProperty> getPropertyChain() {
        // An unchained property reports itself as a one-element chain.
        return this.propertyChain != null
            ? Collections.unmodifiableList(this.propertyChain)
            : Collections.<IProperty>singletonList(this);
    }
}
