package com.ixdaro.tech.core.api.property.impl;

import com.ixdaro.tech.core.api.exceptions.IxdaRoRuntimeException;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.internal.log.MessageUtil;

import jakarta.annotation.Nullable;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import lombok.EqualsAndHashCode;

/**
 * A base property that can be accessed on a Bean, a map, a list or an array using expressions
 * made of sub-properties joined by {@link #SEPARATOR}.
 * 
 */
@EqualsAndHashCode(callSuper = true)
public abstract class BaseProperty
		extends AProperty {
	
	/**
	 * Generated unique id.
	 */
	private static final long serialVersionUID = 6790218789629L;
	
	/** The separator between each property. */
	public static final String SEPARATOR = PropertyRegistry.getString(IxdaRoProperty.BASE_SEPARATOR_PROPERTY, "/");
	
	// finds a non-digit character; an expression without any is an index
	protected static final Pattern pattern = Pattern.compile("\\D");
	/** The expression designating the last element of a list or an array. */
	public static final String LAST = "last()";
	/**
	 * Compounded list of simple properties, or {@code null} if the property is not a chain.
	 */
	@EqualsAndHashCode.Exclude
	protected List<IProperty> propertyChain;
	
	/** The getter name if the property is a Java Bean property. */
	protected String getterName;
	/** The setter name if the property is a Java Bean property. */
	protected String setterName;
	
	/**
	 * The index of the property if it is an array or a list, or {@code Integer.MIN_VALUE} if it is
	 * not an iterable property.
	 */
	protected int index = Integer.MIN_VALUE;
	
	/**
	 * The constructor.
	 */
	protected BaseProperty() {
	}
	
	/**
	 * The constructor.
	 * 
	 * @param name the name of the property
	 */
	protected BaseProperty(String name) {
		this(name, name);
	}
	
	/**
	 * The constructor.
	 * 
	 * @param name       the name of the property
	 * @param expression the unparsed string expression
	 */
	protected BaseProperty(String name, String expression) {
		this(name, expression, null);
	}
	
	/**
	 * The constructor.
	 * 
	 * @param name          the name of the property
	 * @param expression    the expression to parse for the property
	 * @param propertyChain the chain of sub-properties, or {@code null}
	 */
	protected BaseProperty(String name, String expression, @Nullable List<IProperty> propertyChain) {
		super(name, expression);
		this.propertyChain = propertyChain;
		parseExpression();
	}
	
	// Parse expression
	
	/**
	 * Parses the property expression, identifies the leaf property (if any), the getter name and
	 * the setter name (when the property is just a string).
	 */
	protected void parseExpression() {
		/*
		 * Splits the property expression into a chain of properties. For instance, property1/sub2Name/prop3Name is
		 * parsed as a property chain. In particular, each intermediate property in the chain can point to a list,
		 * an array or a map, with arguments provided in between the brackets.
		 * For instance property1/prop2[sub2Name]/last() is parsed as [property1,prop2,sub2Name,last()].
		 * Other cases are :
		 * - prop1[0] -> sub-chain [prop1,0];
		 * - prop1[0]/sub2 -> sub-chain [prop1,0,sub2];
		 * - prop1/prop2[0]/last() -> sub-chain[prop1,prop2,0,last()];
		 * - prop1/prop2[0]/prop3[sub3Name]/last() -> sub-chain[prop1,prop2,0,prop3,sub3Name,last()].
		 */
		final String expression = this.expression;
		// The separator comes from a registry property, and split treats it as a regular
		// expression, so separators with regex meaning change how expressions are cut.
		final String[] props = expression.split(SEPARATOR);
		switch (props.length) {
			case 0:
				// split returns an empty array only when the expression is made entirely of
				// separators, such as "/" alone.
				throw new IllegalArgumentException(MessageUtil.formMessage("Illegal property expression: {0}.", expression));
			// single property
			case 1:
				parseSingleProperty(props[0]);
				break;
			default:
				propertyChain = new ArrayList<>(props.length);
				for (final String prop : props) {
					// the first [ from the right in the property
					final int i = prop.lastIndexOf('[');
					// the last ] of the property
					final int j = prop.lastIndexOf(']');
					// if both the [ and the ] are not found, then this property is a basic property
					if ((i == -1) || (j == -1)) {
						// A chained element without brackets becomes its own Property, which is
						// parsed again as a single property.
						propertyChain.add(newProperty(prop));
					} else {
						// else this property is in fact a list property
						final String exp1 = prop.substring(0, i);
						// With "prop2[sub2Name]", i is 5 and j is 14, so exp1 is "prop2" and exp2
						// is "sub2Name"; only the last pair of brackets is split off.
						final String exp2 = prop.substring(i + 1, j);
						propertyChain.add(newProperty(exp1));
						propertyChain.add(newProperty(exp2));
					}
				}
				break;
				
		}
	}
	
	/**
	 * Parses a single property. It can be an index, {@link #LAST}, a Java Bean property or
	 * a property with an argument in between brackets.
	 * For instance property1[sub1Name] is parsed as the sub-chain [property1, sub1Name].
	 * 
	 * @param property the simple property based only on a String, a list, a map or
	 *                 an array
	 */
	private void parseSingleProperty(final String property) {
		// The expression is reset to the single segment, so it no longer keeps the original text.
		expression = property;
		final boolean match = pattern.matcher(property).find();
		// without any non-digit character, the property is an index
		if (!match || LAST.equals(property)) {
			if (LAST.equals(property)) {
				// MAX_VALUE marks the last element, while MIN_VALUE means "not an index", so the
				// two sentinels never clash with real positions.
				index = Integer.MAX_VALUE;
			} else {
				try {
					// A string like "99999999999" has only digits but overflows an int, which is
					// the case this catch reports.
					index = Integer.parseInt(property);
				} catch (final Exception e) {
					throw new IxdaRoRuntimeException(e, "Cannot parse integer expression: {0}.", property);
				}
			}
		} else {
			// The first [ from the right in the property
			final int i = property.lastIndexOf('[');
			// The last ] of the property
			final int j = property.lastIndexOf(']');
			// If both the [ and the ] are not found, then this property is a basic property
			if ((i == -1) || (j == -1)) {
				// A first letter "name" gives getter "getName" and setter "setName". An empty
				// string would fail here, but the pattern branch already excludes it.
				getterName = property.substring(0, 1).toUpperCase() + property.substring(1);
				setterName = "set" + getterName;
				getterName = "get" + getterName;
			} else {
				// Else this property is in fact a list property
				final String exp1 = property.substring(0, i);
				final String exp2 = property.substring(i + 1, j);
				// A bracketed single segment turns into a two-element chain, so the compiling code
				// treats it as a chain and not as a bean property.
				propertyChain = new ArrayList<>(2);
				propertyChain.add(newProperty(exp1));
				propertyChain.add(newProperty(exp2));
			}
		}
	}
	
	/**
	 * @param propertyExpression
	 *            a simple property expression
	 * @return new property
	 */
	protected abstract IProperty newProperty(String propertyExpression);
	
	/**
	 * Returns the setter method or null.
	 * 
	 * @param cls the class from which the setter must be searched
	 * @return the setter method
	 */
	@Nullable
	protected Method setterMethod(final Class cls) {
		final Method[] methods = cls.getMethods();
		for (final Method m : methods) {
			// The first public method with the matching name is returned, whatever its parameters;
			// overloaded setters are picked in reflection order.
			if (m.getName().equals(setterName)) {
				return m;
			}
		}
		return null;
	}
	
	/*
	 * GETTERS
	 */
	
	// IProperty
	
	@Override
	public List<IProperty> getPropertyChain() {
		// A property that is not a chain reports itself as a one-element chain, so callers can
		// always iterate.
		return propertyChain != null ? Collections.unmodifiableList(propertyChain) : Collections.singletonList(this);
	}
	
}
