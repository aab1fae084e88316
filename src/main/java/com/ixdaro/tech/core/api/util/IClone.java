package com.ixdaro.tech.core.api.util;

/**
 * Cloning.
 * <p>
 * Java cloning can be troubling, with methods {@code clone()} throwing {@link CloneNotSupportedException}, being
 * protected ({@link Object#clone()}) and so on...
 * </p>
 * To avoid those drawbacks, this cloneable interface provides:
 *<ol>
 * <li>A more explicit contract for inheritance hierarchies in Java language</li>
 *<li>A stable and public {@code clone()} method</li>
 *</ol>
 */
public interface IClone<T> extends Cloneable {

	/**
	 * Cloning method.
	 *
	 * @return The clone of current instance.
	 */
	T clone();
}
