package com.ixdaro.activepivot.core.intf.api.copper;

import com.ixdaro.activepivot.core.intf.api.cube.metadata.LevelIdentifier;
import com.ixdaro.database.api.schema.FieldPath;

import java.io.Serializable;

import lombok.NonNull;
import lombok.Value;

/** A level of the cube whose members are the values of a field of a joined table. */
@Value
public class LevelToField implements Serializable {

	/**
	 * Kept fixed so serialized level-to-field pairs stay readable while the fields keep their
	 * names and types.
	 */
	private static final long serialVersionUID = 1L;

	/** The level. */
	@NonNull
	LevelIdentifier level;

	/** The field, from the joined table. */
	@NonNull
	FieldPath field;

}
