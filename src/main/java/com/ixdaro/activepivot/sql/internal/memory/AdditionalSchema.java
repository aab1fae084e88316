package com.ixdaro.activepivot.sql.internal.memory;

/** Schema with a data feeder. */
public record AdditionalSchema(InMemorySchemaDescription schemaDescription, DataFeeder dataFeeder) {}
