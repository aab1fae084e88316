package com.ixdaro.database.internal.refresh;

import java.util.List;

import lombok.Data;

/** Internal representation of {@link com.ixdaro.database.api.refresh.ChangeDescription}. */
@Data
public class ChangeDescriptionInternal {
  /** List containing the updates which must be applied on the database tables. */
  private final List<TableUpdateDetailInternal> updates;
}
