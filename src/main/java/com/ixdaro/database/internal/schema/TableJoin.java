/*
 * Immutable description of a named join from a source table to a target table through a set of
 * field mappings, plus the optionality of the target side. Lombok's @Value makes every field part
 * of equality and hashing, but toString shows only the name.
 */
package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.RelationshipOptionality;

import java.util.Set;

import lombok.NonNull;
import lombok.ToString;
import lombok.Value;

@Value
@ToString(of = "name")
public class TableJoin implements ITableJoin {

    @NonNull
    String name;
    @NonNull
    String sourceTableName;
    @NonNull
    String targetTableName;
    @NonNull
    Set<FieldMapping> fieldMappings;
    @NonNull
    RelationshipOptionality targetOptionality;

    public TableJoin(@NonNull String name,
                     @NonNull String sourceTableName,
                     @NonNull String targetTableName,
                     @NonNull Set<FieldMapping> fieldMappings,
                     @NonNull RelationshipOptionality targetOptionality) {
        this.name = name;
        this.sourceTableName = sourceTableName;
        this.targetTableName = targetTableName;
        // Set.copyOf keeps later edits to the caller's set out of this join, makes the set
        // unmodifiable and rejects null mappings.
        this.fieldMappings = Set.copyOf(fieldMappings);
        this.targetOptionality = targetOptionality;
    }
}
