package com.ixdaro.activepivot.core.impl.private_.context.impl;

import com.ixdaro.activepivot.core.impl.api.contextvalues.AsOfEpoch;
import com.ixdaro.activepivot.core.impl.internal.context.impl.MultipleContextValueTranslator;
import com.ixdaro.activepivot.core.impl.internal.context.impl.StringMapRepositoryAdapter;
import com.ixdaro.activepivot.core.intf.api.contextvalues.ContextValueTranslationException;
import com.ixdaro.activepivot.core.intf.api.contextvalues.IAsOfEpoch;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link AContextValueTranslator} to handle the <i>asOf</i> context value, a.k.a. {@link AsOfEpoch}.
 * <ul>
 * <li>Type: <code>epoch.id</code></li>
 * <li>Type: <code>epoch.strict</code></li>
 * </ul>
 *
 */
public class AsOfEpochTranslator extends MultipleContextValueTranslator<IAsOfEpoch> {
	/**
	 * Key for the epoch properties.
	 */
	public static final String KEY = "epoch";

	/**
	 * The sub part from {@link #key} which stands for the epoch's ID. If missing,
	 * then no epoch should be selected.
	 */
	public static final String ID = "id";

	/**
	 * The sub part from {@link #key} which stands for the epoch's strictness.
	 */
	public static final String STRICT = "strict";

	/** The available properties of this translator */
	protected static final Map<String, String> availableProperties;

	static {
		// Keys are the prefix plus each sub-key, e.g. "epoch." + "id" gives "epoch.id"; values
		// name the expected type.
		final Map<String, String> map = new HashMap<>(2);
		final String prefix = KEY + '.';
		map.put(prefix + ID, "LONG");
		map.put(prefix + STRICT, "BOOL");
		// Read-only, so getAvailableProperties can return this shared map without a copy.
		availableProperties = Collections.unmodifiableMap(map);
	}

	/**
	 * Constructor.
	 */
	public AsOfEpochTranslator() {
		// The same key is the prefix of every name in availableProperties.
		super(KEY);
	}

	@Override
	public Class<IAsOfEpoch> getContextInterface() {
		return IAsOfEpoch.class;
	}

	@Override
	public void encode(final IAsOfEpoch epochObj, final Map<String, String> repository) {
		// A null epoch writes nothing at all, so strictness is not recorded either.
		if (epochObj.getEpoch() == null) {
			// no epoch value, no need to add anything to the repo.
			return;
		}
		StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(this.key, repository);
		codec.putInRepository(ID, epochObj.getEpoch().longValue());
		codec.putInRepository(STRICT, epochObj.isStrict());
	}

	@Override
	public IAsOfEpoch decode(final Map<String, String> repository)
			throws ContextValueTranslationException {
		StringMapRepositoryAdapter codec = new StringMapRepositoryAdapter(this.key, repository);

		// Null means this translator has nothing to contribute, not an error.
		if (!codec.needToDecode()) {
			// the key is not within the repository
			return null;
		}
		final Long epoch = codec.getLong(ID);
		// An entry without an id yields no value, even if a strictness flag is present.
		if (epoch == null) {
			return null;
		}
		final Boolean isStrict = codec.getBoolean(STRICT);
		// Without a strictness flag, AsOfEpoch's one-argument constructor picks the default.
		if (null == isStrict) {
			return new AsOfEpoch(epoch);
		} else {
			return new AsOfEpoch(epoch, isStrict.booleanValue());
		}
	}

	@Override
	public Map<String, String> getAvailableProperties() {
		return availableProperties;
	}
}
