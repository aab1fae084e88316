package com.ixdaro.tech.numalib.internal.platform.share;

import com.ixdaro.tech.core.api.logger.TechLoggerConstants;
import com.ixdaro.tech.core.api.properties.IxdaRoProperty;
import com.ixdaro.tech.core.api.properties.PropertyRegistry;
import com.ixdaro.tech.numalib.internal.platform.IPlatform;
import com.ixdaro.tech.numalib.internal.platform.linux.LinuxPlatform;
import com.ixdaro.tech.numalib.private_.platform.solaris.SolarisPlatform;
import com.ixdaro.tech.numalib.private_.platform.win.WindowsPlatform;
import com.sun.jna.Platform;

import java.util.Arrays;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * Chooses the {@link IPlatform platform} of the running system: the Windows or Solaris platform on
 * these systems, the Linux platform on the others. When the allowed NUMA nodes ({@link
 * IxdaRoProperty#ALLOWED_NODES_PROPERTY}, separated by commas) or the allowed processor count
 * ({@link IxdaRoProperty#ALLOWED_PROCESSORS_PROPERTY}) are set, the platform is restricted to them
 * by a {@link VirtualPlatform}.
 */
public final class PlatformHelper {

	/**
	 * Declared before CURRENT_PLATFORM because static fields are initialized in text order, and
	 * createPlatform logs through this logger while CURRENT_PLATFORM is being set.
	 */
	private static final Logger LOGGER = TechLoggerConstants.NUMA_LOGGER;

	/** The platform of the running system. */
	public static final IPlatform CURRENT_PLATFORM = createPlatform();

	private PlatformHelper() {}

	/**
	 * Runs once, during class initialization. A malformed property, such as a node list with a
	 * non-number, throws here and fails the initialization of the class.
	 */
	private static IPlatform createPlatform() {
		final IPlatform system;
		if (Platform.isWindows()) {
			system = WindowsPlatform.getInstance();
		} else if (Platform.isSolaris()) {
			system = SolarisPlatform.getInstance();
		} else {
			system = new LinuxPlatform();
		}
		final IPlatform platform = restrict(
				system,
				PropertyRegistry.getString(IxdaRoProperty.ALLOWED_NODES_PROPERTY),
				PropertyRegistry.getString(IxdaRoProperty.ALLOWED_PROCESSORS_PROPERTY));
		LOGGER.config(() -> "Platform: " + platform);
		return platform;
	}

	/**
	 * Restricts a platform to the allowed nodes and processor count.
	 *
	 * @param platform the platform
	 * @param allowedNodes the allowed nodes separated by commas, {@code null} for all
	 * @param allowedProcessors the allowed number of processors, {@code null} for all
	 * @return the platform itself if nothing is restricted, else a {@link VirtualPlatform} over it
	 */
	static IPlatform restrict(final IPlatform platform, final String allowedNodes, final String allowedProcessors) {
		if (allowedNodes == null && allowedProcessors == null) {
			return platform;
		}
		// If only the processor count is set, every node stays allowed: with 4 nodes this gives
		// {0, 1, 2, 3}. A list such as " 1, 3" gives {1, 3}. An empty item, as in "1,,3", throws
		// NumberFormatException.
		final int[] nodes = allowedNodes == null
				? IntStream.range(0, platform.getNUMANodeCount()).toArray()
				: Arrays.stream(allowedNodes.split(",")).map(String::trim).mapToInt(Integer::parseInt).toArray();
		// If only the nodes are set, -1 is passed as the processor count.
		final int processors = allowedProcessors == null ? -1 : Integer.parseInt(allowedProcessors.trim());
		return new VirtualPlatform(platform, nodes, processors);
	}
}
