package com.ixdaro.database.internal.impl;

import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransactionManager;
import com.ixdaro.lic.licensing.api.LicenseRuntimeException;
import com.ixdaro.lic.licensing.internal.Licensing;

import lombok.RequiredArgsConstructor;

/**
 * Starts the structural transactions of the database, which change its schema.
 */
@RequiredArgsConstructor
final class StructuralSchemaTransactionManager implements IStructuralSchemaTransactionManager<DatabaseSchemaUpdater> {

	/** The database. */
	private final IxdaRoDatabase database;

	@Override
	public IStructuralSchemaTransaction<DatabaseSchemaUpdater> startStructureUpdate(final boolean checkTimestampAndLicense) {
		// The license is checked only when asked. Every call starts a new, independent
		// transaction.
		if (checkTimestampAndLicense && !Licensing.checkLicense()) {
			throw new LicenseRuntimeException("Check that your license is correctly installed.");
		}
		return new StructuralSchemaTransaction(this.database);
	}
}
