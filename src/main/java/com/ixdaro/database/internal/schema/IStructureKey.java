package com.ixdaro.database.internal.schema;

/**
 * Uniquely identifies a schema structure between two releases.
 *
 * <p>The method {@link Object#toString()} must be overridden to return a deterministic string that
 * will be used during the schema comparison. It makes it possible to detect when something is
 * added/removed/updated which triggers a re-computation/validation of the underlying entity.
 */
public interface IStructureKey {

}
