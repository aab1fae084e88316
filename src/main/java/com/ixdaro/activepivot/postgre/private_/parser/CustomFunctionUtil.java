package com.ixdaro.activepivot.postgre.private_.parser;

import java.util.function.Function;

import lombok.AccessLevel;
import lombok.NoArgsConstructor;

import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.schema.FunctionParameter;

/** Helpers to describe the custom functions of the PostgreSQL engine. */
@NoArgsConstructor(access = AccessLevel.PRIVATE)
class CustomFunctionUtil {

	/**
	 * Builds the description of one parameter of a custom function.
	 *
	 * @param ordinal the position of the parameter
	 * @param name the name of the parameter
	 * @param type builds the type of the parameter with the given type factory
	 * @param optional whether the parameter may be left out of a call
	 */
	static FunctionParameter buildFunctionParameter(
			int ordinal,
			String name,
			Function<RelDataTypeFactory, RelDataType> type,
			boolean optional) {
		// The returned parameter only captures the four arguments and holds no built type of its
		// own.
		return new FunctionParameter() {
			@Override
			public int getOrdinal() {
				return ordinal;
			}

			@Override
			public String getName() {
				return name;
			}

			@Override
			public RelDataType getType(RelDataTypeFactory typeFactory) {
				// The type is built anew on every call with the factory passed in, so each caller
				// gets a type from its own factory.
				return type.apply(typeFactory);
			}

			@Override
			public boolean isOptional() {
				return optional;
			}
		};
	}
}
