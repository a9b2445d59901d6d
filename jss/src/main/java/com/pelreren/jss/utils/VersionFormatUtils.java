package com.pelreren.jss.utils;

import org.apache.log4j.Logger;

/**
 * VersionFormatUtils: A set of functions to convert between a number and a string
 * version format while trying to preserve ordering in all conversions.
 * 
 * Numbers are generated with the following constraints:
 * - to be represented as a java primitive type long, so a total of 64 bits
 * - default in groups of 8 bits to allow for easy versioning (decimal 0 - 255)
 * - support for segments up to 8 segments, default is 4
 * Therefore it is expected that the defaults will be used and that's all that the
 * VersionConstants class has in it.
 */

public class VersionFormatUtils {
	private static Logger jamfLog = Logger.getLogger(VersionFormatUtils.class);
	protected static final int FIELD_SIZE = 64;
	protected static final int DEFAULT_BITS = 8;
	protected static final int DEFAULT_SEGMENTS = 4;

	/**
	 * Useful constants
	 */
	public static final class VersionConstants {
		public static final long OS_10_6 = 0xa06_0000L;
		public static final long OS_10_7 = 0xa07_0000L;
		public static final long OS_10_8 = 0xa08_0000L;
		public static final long OS_10_9 = 0xa09_0000L;
		public static final long OS_10_10 = 0xa0a_0000L;
	}

	/**
	 * Convert the specified string representation to the number representation using default bit configuration
	 * 
	 * @param version
	 *            the string to convert
	 * @return the number representation of the specified string
	 */
	public static long toNumber(String version) {
		return toNumber(version, DEFAULT_BITS, DEFAULT_SEGMENTS);
	}

	/**
	 * Convert the specified string representation to the number representation using specified bit configuration
	 * ! NOTE: THE 'VERSION' CAN BE ANYTHING, BUT THIS CAN CAUSE UNEXPECTED ORDERING !
	 * 
	 * @param version
	 *            the string to convert
	 * @param bits
	 *            the number of bits per segment
	 * @param segments
	 *            the number of segments
	 * @return the number representation of the specified string
	 */
	public static long toNumber(String version, int bits, int segments) {
		// A failed check is only logged; parsing still runs and may throw NumberFormatException.
		if (!isMacOSVersion(version)) {
			jamfLog.error("Version passed to VersionFormatUtils is not supported, NumberFormatException is expected!");
		}

		// Rejects layouts wider than a long, e.g. 16 bits * 5 segments = 80.
		if (bits * segments > FIELD_SIZE) {
			throw new IllegalArgumentException("The product of (bits * segments) cannot exceed " + FIELD_SIZE);
		}

		String[] parts = version.split("\\.");
		long[] values = new long[segments];

		// More parts than segments throws ArrayIndexOutOfBoundsException; fewer parts leave
		// trailing zero segments.
		for (int p = 0; p < parts.length; p++) {
			values[p] = Long.parseLong(parts[p]);
		}

		// Reverse
		long[] reverse = new long[values.length];
		// Reversing puts the first (most significant) part in the highest bits, which keeps
		// numeric order matching version order.
		for (int i = 0; i < values.length; i++) {
			reverse[i] = values[values.length - i - 1];
		}

		long value = 0x0000;
		for (int i = 0; i < segments; i++) {
			// Segment i of the reversed array is shifted by bits*i, so "10.9" with defaults
			// becomes 10<<24 | 9<<16 = 0xa090000.
			value += (reverse[i] << (bits * i));
		}

		return value;
	}

	/**
	 * Convert the specified number representation to the string representation using default bit configuration
	 * 
	 * @param version
	 *            the number to convert
	 * @return the string representation of the specified number
	 */
	public static String toString(long version) {
		return toString(version, DEFAULT_BITS, DEFAULT_SEGMENTS);
	}

	/**
	 * Convert the specified number representation to the string representation using the provided bit
	 * configuration
	 * 
	 * @param version
	 *            the number to convert
	 * @param bits
	 *            the number of bits per segment
	 * @param segments
	 *            the number of segments
	 * @return the string representation of the specified number
	 */
	public static String toString(long version, int bits, int segments) {
		// Only a positive remainder above bits*segments is rejected; negative inputs pass this
		// check.
		if (version >> (bits * segments) > 0) {
			throw new IllegalArgumentException("The provided value must be no larger than " + (bits * segments) + " bits");
		}

		StringBuilder result = new StringBuilder();

		for (int i = segments - 1; i >= 0; i--) {
			// Segments are read from the most significant down, each shifted by its own
			// bits*i offset.
			long segment = version >> (bits * i);
			// Every segment, including zero-valued ones, produces text.
			if (i < segments - 1) {
				result.append('.');
			}
			result.append(segment & ((int) Math.pow(2, bits) - 1));
		}
		return result.toString();
	}

	/**
	 * Ensure that provided version matches an expected OS version (eg. 10.9)
	 * 
	 * @param version
	 *            version string
	 * @return true if formatted like an OSX version
	 */
	public static boolean isMacOSVersion(String version) {
		// Accepts one to twenty groups of up to three digits, each with an optional trailing dot.
		return version.matches("^(\\d{1,3}\\.?){1,20}$");
	}

	/** 
	 * Intended to convert from one bit representation to another; not implemented.
	 * 
	 * @return always 0
	 */
	public static long convert(long version, int bits, int targetBits){
		return 0;
	}
	
	/**
	 * Intended to convert from one number/segment configuration to another; not implemented.
	 * 
	 * @return always 0
	 */
	public static long convert(long version, int bits, int segments, int targetBits, int targetSegments) throws NumberFormatException {
		
		return 0;
	}
}
