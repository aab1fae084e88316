package com.ixdaro.tech.mvcc.internal.format;

import com.ixdaro.tech.core.internal.format.impl.APatternFormatter;
import com.ixdaro.tech.mvcc.api.IEpoch;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * Formatter for epochs.
 */
@EqualsAndHashCode(callSuper = true)
public class EpochFormatter extends APatternFormatter {
	/** UID */
	private static final long serialVersionUID =  610;

	/** Delegate formatter for base pattern */
	private final DateTimeFormatter dateTimeFormatter;

	public EpochFormatter(final Locale locale) {
		// The default pattern is year down to seconds, with no milliseconds, so two epochs in the
		// same second print the same date.
		this(locale, "yyyy/MM/dd HH:mm:ss");
	}

	public EpochFormatter(final Locale locale, final String pattern) {
		super(locale, pattern);
		// The zone is needed because an Instant has no calendar fields, and formatting one without
		// a zone throws. The zone is fixed here, so a subclass overriding getZoneId must not
		// depend on its own constructor having run.
		this.dateTimeFormatter = DateTimeFormatter.ofPattern(pattern, locale).withZone(getZoneId());
	}

	/**
	 * The system default zone is read each time this is called, but the formatter captures it only
	 * once, at construction.
	 */
	public ZoneId getZoneId() {
		return ZoneId.systemDefault();
	}
		
	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// ********** Public methods **********
	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<

	@Override
	public String format(Object object) {
		// A null value is formatted through formatNull rather than printed as the text "null".
		if(object == null){
			return formatNull();
		}else if(object instanceof IEpoch){
			return format((IEpoch)object);
		}
		// Anything that is not an epoch falls back to its toString.
		return String.valueOf(object);
	}

	// >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>
	// ********** Protected methods **********
	// <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<
	
	/**
	 * Improve #format to combine date and name.
	 * @param epoch 
	 *            epoch that needs to be formatted
	 * @return the string representation for the given epoch. The string representation is
	 *         composed as follow: dateTime - epochName. EpochName is only printed if it
	 *         is not null.
	 */
	protected String format(@NonNull final IEpoch epoch) {
		// The timestamp is read as milliseconds since the Unix epoch.
		final String formattedRepresentation = this.dateTimeFormatter.format(Instant.ofEpochMilli(epoch.getTimestamp()));
		final String name = epoch.getName();
		return name == null ? formattedRepresentation : formattedRepresentation + " - " + name;
	}

	@Override
	public String getType() {
		return "EPOCH";
	}

}
