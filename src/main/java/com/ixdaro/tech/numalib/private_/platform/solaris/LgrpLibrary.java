package com.ixdaro.tech.numalib.private_.platform.solaris;

import com.sun.jna.Library;

/**
 * JNA binding of the Solaris locality group library ({@code liblgrp}); each method name must match
 * the exported function exactly. The enums are passed by their int value through the {@link
 * com.ixdaro.tech.numalib.private_.jna.impl.EnumTypeMapper}.
 */
public interface LgrpLibrary extends Library {

	/** The lgroup id standing for no lgroup. */
	int LGRP_NONE = -1;

	/** Checks the interface version; returns the given version when it is supported. */
	int lgrp_version(int version);

	/** Takes a snapshot of the lgroup hierarchy; returns its cookie, 0 on failure. */
	long lgrp_init(lgrp_view view);

	/** Gets the number of lgroups of the snapshot. */
	int lgrp_nlgrps(long cookie);

	/** Gets the root lgroup of the snapshot. */
	int lgrp_root(long cookie);

	/** Fills the children of an lgroup; returns their number, -1 on failure. */
	int lgrp_children(long cookie, int lgrp, int[] lgrps, int count);

	/** Fills the CPUs of an lgroup; returns their number, -1 on failure. */
	int lgrp_cpus(long cookie, int lgrp, int[] cpuids, int count, lgrp_content content);

	/** Gets the home lgroup of a process or thread, -1 on failure. */
	int lgrp_home(idtype_t idtype, int id);

	/** Sets the affinity of a process or thread for an lgroup; returns -1 on failure. */
	int lgrp_affinity_set(idtype_t idtype, int id, int lgrp, lgrp_affinity affinity);

	/** Gets the latency between two lgroups, -1 on failure. */
	int lgrp_latency(int from, int to);
}
