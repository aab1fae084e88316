/*
 * Holds the message templates of the mvcc module as string constants, split into exception texts
 * and error texts; each carries numbered placeholders such as {0} that the caller fills with an
 * epoch, a time, a name or a branch.
 */
package com.ixdaro.tech.mvcc.internal.logging;

/**
 * Messages used in the mvcc module.
 * 
 */
public final class MessagesMvcc {

	/**
	 * The private constructor keeps the class from being instantiated, since it only exposes
	 * constants.
	 */
	private MessagesMvcc() {
		// Do nothing
	}

	/* Exceptions */
	public static final String EXC_NO_VERSION_AT_EPOCH =
			"No version is available at epoch {0}.";
	public static final String EXC_NO_VERSION_AT_TIME =
			"No version is available at time {0}.";
	public static final String EXC_NO_EPOCH_WITH_NAME =
			"There is no known recorded version with name \"{0}\". The version may have been abandoned or never have existed.";
	public static final String EXC_NO_EPOCH_WITH_BRANCH =
			"There is no branch \"{0}\". Its versions may have been abandoned or never have existed.";
	/**
	 * Takes two arguments: the requested epoch and the epoch of the closest existing version.
	 */
	public static final String EXC_NO_VERSION_WITH_EXACT_EPOCH =
			"There is no version with exact epoch {0}. The epoch of the closest one is {1}.";
	public static final String EXC_CANNOT_DROP_MAIN =
			"Cannot drop the main branch: {0}.";

	/* Errors*/
	public static final String ERR_UNKNOWN_PARENT =
			"Cannot start \"{0}\" branch because its parent does not exist: \"{1}\".";
	public static final String ERR_EXISTING_BRANCH =
			"The \"{0}\" branch already exists.";

}
