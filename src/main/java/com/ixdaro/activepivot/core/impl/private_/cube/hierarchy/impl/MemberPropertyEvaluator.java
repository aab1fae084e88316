/*
 * Readies and evaluates member properties: prepareProperty binds the held database version, when
 * one is set, to version-aware properties, and evaluate reads a property's value for a member's
 * discriminator.
 */
package com.ixdaro.activepivot.core.impl.private_.cube.hierarchy.impl;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.ILevelInfo;
import com.ixdaro.activepivot.core.intf.internal.cube.hierarchy.IMemberPropertyEvaluator;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.IDatabaseVersionAware;
import com.ixdaro.tech.core.api.property.IProperty;

import jakarta.annotation.Nullable;

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class MemberPropertyEvaluator implements IMemberPropertyEvaluator {

	@Nullable
	private final IDatabaseVersion databaseVersion;

	@Override
	public IProperty prepareProperty(final IProperty property) {
		IProperty result = property;
		if (databaseVersion != null && property instanceof IDatabaseVersionAware) {
			// The version is set on the object returned by copy(), not on the caller's property.
			result = property.copy();
			((IDatabaseVersionAware) result).setDatabaseVersion(databaseVersion);
		}
		// With a null version or a property that is not version-aware, the argument itself is
		// returned.
		return result;
	}

	@Override
	public Object evaluate(final ILevelInfo levelInfo,
							final Object discriminatorValue,
							final IProperty property) {
		// The level info is not used, so the value depends only on the discriminator and the
		// property.
		return property.getValue(discriminatorValue);
	}
}
