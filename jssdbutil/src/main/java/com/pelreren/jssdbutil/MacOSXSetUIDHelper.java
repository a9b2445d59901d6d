package com.pelreren.jssdbutil;

/**
 * JNI wrapper around seteuid(2), from the native helper library that MacOSXHandler unpacks
 * from the jar (resources/MacOS/setuidhelper.so) next to the jar before first use.
 * 
 * @see MacOSXHandler#changeUIDTo(int)
 */
public class MacOSXSetUIDHelper
{
	static {
		// The library is loaded by absolute path on first use of this class, so the file must
		// already be unpacked there. A missing or unloadable file makes that first use fail.
		System.load(MacOSXHandler.SETUID_HELPER_PATH);
	}

	/**
	 * Sets the effective user ID of this process.
	 * @param uid The user ID
	 * @return the result of seteuid(2): 0 on success, -1 on failure
	 */
	public static native int seteuid(int uid);
}
