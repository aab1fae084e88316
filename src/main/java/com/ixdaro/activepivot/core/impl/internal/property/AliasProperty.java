package com.ixdaro.activepivot.core.impl.internal.property;

import com.ixdaro.activepivot.core.impl.api.property.ADatabaseVersionAwareProperty;
import com.ixdaro.activepivot.core.intf.internal.property.IDataNodeOnlyProperty;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.tech.core.api.exceptions.SerializerException;
import com.ixdaro.tech.records.api.IRecordReader;
import com.ixdaro.tech.serialization.jackson.internal.JacksonSerializer;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * A property whose value is read from a field of another store, by a lookup on the key of that store.
 * <p>
 * The expression is a JSON object giving the store and the field, for example:
 * <pre>{@code
 * {"storeName":"TRANSACTION_STORE", "fieldName":"YEAR"}
 * }</pre>
 */
public class AliasProperty extends ADatabaseVersionAwareProperty implements IDataNodeOnlyProperty {

	private static final long serialVersionUID = 60010L;

	/** The alias properties unique key in the configuration. */
	public static final String PLUGIN_KEY = "ALIAS_PROPERTY";

	private final StoreField aliasField;

	/** The compiled query */
	private transient IPreparedGetByKeyQuery query = null;

	/** Always throws, as this property cannot be created without an expression */
	public AliasProperty(final String name) {
		// The super call must come first in Java, so the exception is thrown only after the base
		// is built.
		super(name, null);
		throw new IllegalStateException("Cannot be created without expression.");
	}

	/** Constructor reading the store field from the JSON expression */
	public AliasProperty(final String name, final String expression) {
		super(name, expression);
		try {
			// Missing JSON keys leave storeName or fieldName null; only a malformed expression is
			// reported here.
			final Config config = JacksonSerializer.deserialize(Config.class, expression);
			this.aliasField = new StoreField(config.storeName, config.fieldName);
		} catch (final SerializerException e) {
			throw new IllegalStateException("Cannot read store field from the expression: `" + expression + "`.", e);
		}
	}

	@Override
	public void init() {
		// Compiles the lookup once so every getValue reuses it; until init runs the query is null,
		// and after deserialization too, since the field is transient.
		this.query = this.version.getQueryManager().getByKeyQuery()
				.forTable(this.aliasField.getStore())
				.withFieldsWithoutAlias(FieldPath.of(this.aliasField.getName()))
				.compile();
	}

	@Override
	protected Object getValue(final Object target, final IDatabaseVersion database) {
		final IRecordReader results = database.getQueryRunner()
				.getByKeyQuery(this.query)
				.withKey(target)
				.run();
		// A missing key yields null rather than an error; the reader holds only the aliased field,
		// so index 0 is that field's value.
		return results == null ? null : results.read(0);
	}

	@Override
	public String getType() {
		return PLUGIN_KEY;
	}

	@Override
	public AliasProperty copy() {
		// Rebuilding from the expression re-parses the JSON and leaves the compiled query unset,
		// so the copy needs init before use.
		final AliasProperty keyJoinAliasProperty = new AliasProperty(this.name, this.expression);
		// A copy taken before the version is set stays without one, like the source.
		if (this.version != null) {
			keyJoinAliasProperty.setDatabaseVersion(this.version);
		}
		return keyJoinAliasProperty;
	}

	@Getter
	public static class Config {
		final String storeName;
		final String fieldName;

		@JsonCreator
		public Config(@JsonProperty("storeName") final String storeName, @JsonProperty("fieldName") final String fieldName) {
			this.storeName = storeName;
			this.fieldName = fieldName;
		}
	}
}
