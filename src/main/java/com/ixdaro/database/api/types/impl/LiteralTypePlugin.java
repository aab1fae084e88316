package com.ixdaro.database.api.types.impl;

import com.ixdaro.database.api.types.ILiteralType;
import com.ixdaro.tech.chunks.api.types.Types;
import com.ixdaro.tech.core.internal.registry.impl.Plugin;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.util.Date;

/**
 * Plugin holding the {@link LiteralType literal types} of the keys of {@link ILiteralType}, each
 * under its key.
 */
public class LiteralTypePlugin extends Plugin<ILiteralType> {

	/** Constructor. */
	public LiteralTypePlugin() {
		// All types are added here, so the plugin is complete once constructed.
		super();
		// In this five-argument form the third argument is true exactly for the array types, and
		// the last one is true only for boolean and the numeric scalars.
		add(new LiteralType(ILiteralType.OBJECT, Types.CONTENT_OBJECT, false, ILiteralType.OBJECT, false));
		add(new LiteralType(ILiteralType.STRING, Types.CONTENT_STRING, false, ILiteralType.STRING, false));
		add(new LiteralType(ILiteralType.BOOLEAN, Types.CONTENT_BOOLEAN, false, ILiteralType.BOOLEAN, true));
		add(new LiteralType(ILiteralType.INT, Types.CONTENT_INT, false, ILiteralType.INT, true));
		add(new LiteralType(ILiteralType.LONG, Types.CONTENT_LONG, false, ILiteralType.LONG, true));
		add(new LiteralType(ILiteralType.FLOAT, Types.CONTENT_FLOAT, false, ILiteralType.FLOAT, true));
		add(new LiteralType(ILiteralType.DOUBLE, Types.CONTENT_DOUBLE, false, ILiteralType.DOUBLE, true));
		// The date and time types use the two-argument form, taking the Java class and the key.
		add(new LiteralType(Date.class, ILiteralType.DATE));
		add(new LiteralType(LocalTime.class, ILiteralType.LOCAL_TIME));
		add(new LiteralType(LocalDate.class, ILiteralType.LOCAL_DATE));
		add(new LiteralType(LocalDateTime.class, ILiteralType.LOCAL_DATE_TIME));
		add(new LiteralType(ZonedDateTime.class, ILiteralType.ZONED_DATE_TIME));
		add(new LiteralType(Instant.class, ILiteralType.TIMESTAMP));
		add(new LiteralType(ILiteralType.OBJECT_ARRAY, Types.CONTENT_OBJECT, true, ILiteralType.OBJECT_ARRAY, false));
		add(new LiteralType(ILiteralType.STRING_ARRAY, Types.CONTENT_STRING, true, ILiteralType.STRING_ARRAY, false));
		add(new LiteralType(ILiteralType.BOOLEAN_ARRAY, Types.CONTENT_BOOLEAN, true, ILiteralType.BOOLEAN_ARRAY, false));
		add(new LiteralType(ILiteralType.INT_ARRAY, Types.CONTENT_INT, true, ILiteralType.INT_ARRAY, false));
		add(new LiteralType(ILiteralType.LONG_ARRAY, Types.CONTENT_LONG, true, ILiteralType.LONG_ARRAY, false));
		add(new LiteralType(ILiteralType.FLOAT_ARRAY, Types.CONTENT_FLOAT, true, ILiteralType.FLOAT_ARRAY, false));
		add(new LiteralType(ILiteralType.DOUBLE_ARRAY, Types.CONTENT_DOUBLE, true, ILiteralType.DOUBLE_ARRAY, false));
	}
}
