package com.ixdaro.lic.licensing.private_.impl;

import com.ixdaro.lic.licensing.api.LicenseRuntimeException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.StringJoiner;

/** Identity of the machine running the product, as compared with the restrictions of a license. */
public final class LicensingUtil {

	/** Value given for a MAC address that the machine does not expose. */
	public static final String UNKNOWN_MAC = "-";

	private LicensingUtil() {}

	/**
	 * @return the host name of the local machine
	 * @throws LicenseRuntimeException if the local host cannot be resolved
	 */
	public static String getHostname() {
		try {
			// Nothing is kept by this class, so each call asks the JDK for the local host again.
			return InetAddress.getLocalHost().getHostName();
		} catch (final UnknownHostException e) {
			throw new LicenseRuntimeException(MessagesLicensing.EXC_UNKNOWN_HOST, e);
		}
	}

	/**
	 * @return the IP address of the local machine
	 * @throws LicenseRuntimeException if the local host cannot be resolved
	 */
	public static String getIp() {
		// This is the address that the local host name resolves to. It is not taken from a chosen
		// network interface.
		return getLocalAddress().getHostAddress();
	}

	/**
	 * Returns the hardware address of the network interface that carries the local IP address, as
	 * upper-case hexadecimal bytes separated by dashes (e.g. {@code 00-1A-2B-3C-4D-5E}), or
	 * {@link #UNKNOWN_MAC} when that interface has none (loopback, virtual interface).
	 *
	 * @return the MAC address of the local machine
	 * @throws LicenseRuntimeException if the local host or its interface cannot be read
	 */
	public static String getMac() {
		final InetAddress address = getLocalAddress();
		final byte[] hardwareAddress;
		try {
			// getByInetAddress returns null when no interface carries the address. That case and
			// an interface without a hardware address both end as UNKNOWN_MAC.
			final NetworkInterface networkInterface = NetworkInterface.getByInetAddress(address);
			hardwareAddress = networkInterface == null ? null : networkInterface.getHardwareAddress();
		} catch (final SocketException e) {
			throw new LicenseRuntimeException("Unable to obtain the MAC address of " + address, e);
		}
		if (hardwareAddress == null || hardwareAddress.length == 0) {
			return UNKNOWN_MAC;
		}
		final StringJoiner mac = new StringJoiner("-");
		for (final byte b : hardwareAddress) {
			// %02X pads each byte to two upper-case digits. A negative byte is printed as
			// unsigned, so (byte) -1 gives FF.
			mac.add(String.format("%02X", b));
		}
		return mac.toString();
	}

	private static InetAddress getLocalAddress() {
		try {
			return InetAddress.getLocalHost();
		} catch (final UnknownHostException e) {
			// This uses the IP message key, while getHostname uses the host key for the same
			// failure, so the message tells which value was asked for.
			throw new LicenseRuntimeException(MessagesLicensing.EXC_UNKNOWN_IP, e);
		}
	}
}
