package com.ixdaro.database.internal.refresh;

import lombok.NonNull;
import lombok.Value;

/** The change of one table, part of a {@link ChangeDescriptionInternal}. */
@Value
public class TableUpdateDetailInternal {

	/** Name of the changed table. */
	@NonNull String tableName;
}
