package com.ixdaro.activepivot.core.impl.api.property;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.IDatabaseVersionAware;
import com.ixdaro.tech.core.api.property.IProperty;
import com.ixdaro.tech.core.api.property.impl.ACustomProperty;

import java.util.Collections;
import java.util.List;

/**
 * Base of the read-only properties whose value is read from a version of the database: a copy of
 * the property is given the version of the database of the query ({@link #setDatabaseVersion}),
 * which {@link #init() initializes} it.
 */
public abstract class ADatabaseVersionAwareProperty extends ACustomProperty implements IDatabaseVersionAware {

	private static final long serialVersionUID = 60010L;

	/** The version of the database the value is read from; set on the copy used by a query. */
	protected transient IDatabaseVersion version;

	/**
	 * @param name the name of the property
	 * @param expression the expression of the property
	 */
	protected ADatabaseVersionAwareProperty(final String name, final String expression) {
		super(name, expression);
	}

	/** Prepares the reads of the property on {@link #version}, once it is set. */
	public abstract void init();

	/**
	 * Reads the value of the property.
	 *
	 * @param target the target whose property is read
	 * @param database the version of the database the value is read from
	 * @return the value
	 */
	protected abstract Object getValue(Object target, IDatabaseVersion database);

	@Override
	public void setDatabaseVersion(final IDatabaseVersion databaseVersion) {
		this.version = databaseVersion;
		// init runs after the field is assigned, so it can read the new version; it runs on every
		// call, null included.
		init();
	}

	@Override
	public Object getValue(final Object target) {
		// The version is transient, so a deserialized property reads nothing until a version is
		// set again.
		if (this.version == null) {
			throw new IllegalStateException("The property " + this.name + " has no database version to read from.");
		}
		return getValue(target, this.version);
	}

	@Override
	public List<IProperty> getPropertyChain() {
		// The chain holds only this property.
		return Collections.singletonList(this);
	}
}
