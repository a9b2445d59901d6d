/*
 * Picks the version and checksum of a downloadable client artifact. It chooses a legacy build only
 * when the artifact type supports one, the requesting OS X version counts as legacy and the legacy
 * folder is present. Callers pass the OS version directly, or take it from a request's User-Agent
 * with getOSXVersionFromRequest. getArtifact then resolves the legacy flag and looks the pair up
 * in Versions.
 */
package com.pelreren.jss.server;

import com.pelreren.VersionUtils;
import com.pelreren.jss.server.bin.BinServlet;
import com.pelreren.jss.server.bin.OSXVersionDetector;
import com.pelreren.jss.utils.Tuple;

import javax.servlet.http.HttpServletRequest;

public class ArtifactVersionManager {

	/**
	 * Boundary handed to VersionUtils when deciding whether an OS version is legacy.
	 */
	private static final String OS_X_LEGACY_CUTOFF_VERSION = "10.8.9999";
	private static final OSXVersionDetector osxDetector = new OSXVersionDetector();

	public final static String LEGACY_DIR_NAME = "legacy";

	/**
	 * A null type yields an artifact with empty version and checksum and no legacy flag; a null OS
	 * version is replaced by an empty string before the legacy check.
	 */
	public static VersionedArtifact getArtifact(VersionedArtifactType artifactType, String operatingSystemVersion) {
		if (artifactType == null) return new VersionedArtifact("", "", false);
		if (operatingSystemVersion == null) operatingSystemVersion = "";
		boolean legacy = shouldServeLegacyArtifact(artifactType, operatingSystemVersion);
		return getArtifact(artifactType, legacy);
	}

	/**
	 * Only for types that are not legacy-enabled; a legacy-enabled type throws
	 * IllegalArgumentException, because without an OS version it cannot choose between the legacy
	 * and current build.
	 */
	public static VersionedArtifact getArtifact(VersionedArtifactType artifactType) {
		final String errorMessage = "Artifact type (" + artifactType + ") "
			+ "is legacy enabled and requires an OS X version parameter. \n"
			+ "This ensures the correct version is delivered to the right OS X clients.";
		if (artifactType.isLegacyEnabled()) {
			throw new IllegalArgumentException(errorMessage);
		}

		return getArtifact(artifactType, false);
	}

	private static VersionedArtifact getArtifact(VersionedArtifactType type, boolean isLegacy) {
		Tuple<String, String> versionAndChecksum = getVersionAndChecksumForType(type, isLegacy);

		return new VersionedArtifact(versionAndChecksum.x, versionAndChecksum.y, isLegacy);
	}

	/**
	 * All five conditions must hold; the null checks come first so isLegacyVersion never receives
	 * null, and the folder check runs only after the others pass.
	 */
	public static boolean shouldServeLegacyArtifact(VersionedArtifactType artifactType, String operatingSystemVersion) {
		return operatingSystemVersion != null
				&& artifactType != null
				&& artifactType.isLegacyEnabled()
				&& isLegacyVersion(operatingSystemVersion)
				&& BinServlet.isLegacyFolderPresent();
	}

	/**
	 * Trims surrounding whitespace, then has VersionUtils compare the version with the cutoff; a
	 * null argument would throw here, which is why callers check for null first.
	 */
	public static boolean isLegacyVersion(String operatingSystemVersion) {
		return VersionUtils.isVersionLessThan(OS_X_LEGACY_CUTOFF_VERSION, operatingSystemVersion.trim());
	}

	public static String getOSXVersionFromRequest(HttpServletRequest request) {
		// A missing User-Agent header passes null to the detector.
		return osxDetector.osxVersionFromUserAgentString(request.getHeader("User-Agent"));
	}

	/**
	 * Types without a branch here produce an empty version and checksum; the flag only switches
	 * between the legacy and current getters of the same artifact.
	 */
	private static Tuple<String, String> getVersionAndChecksumForType(VersionedArtifactType type, boolean isLegacy) {
		String version = "";
		String checksum = "";

		if (type.equals(VersionedArtifactType.JAMF_BINARY)) {
			version = isLegacy ? Versions.getLegacyJAMFBinaryVersion() : Versions.getJAMFBinaryVersion();
			checksum = isLegacy ? Versions.getLegacyJAMFBinaryChecksum() : Versions.getJAMFBinaryChecksum();
		} else if (type.equals(VersionedArtifactType.JAMF_AGENT)) {
			version = isLegacy ? Versions.getLegacyJAMFAgentVersion() : Versions.getJAMFAgentVersion();
			checksum = isLegacy ? Versions.getLegacyJAMFAgentChecksum() : Versions.getJAMFAgentChecksum();
		} else if (type.equals(VersionedArtifactType.JAMF_HELPER)) {
			version = isLegacy ? Versions.getLegacyJAMFHelperVersion() : Versions.getJAMFHelperVersion();
			checksum = isLegacy ? Versions.getLegacyJAMFHelperChecksum() : Versions.getJAMFHelperChecksum();
		} else if (type.equals(VersionedArtifactType.OSX_SELF_SERVICE)) {
			version = isLegacy ? Versions.getLegacySelfServiceVersion() : Versions.getSelfServiceVersion();
			checksum = isLegacy ? Versions.getLegacySelfServiceChecksum() : Versions.getSelfServiceChecksum();
		} else if (type.equals(VersionedArtifactType.JAMF_NOTIFICATION_SERVICE)) {
			version = isLegacy ? Versions.getLegacyJAMFNotificationServiceVersion() : Versions.getJAMFNotificationServiceVersion();
			checksum = isLegacy ? Versions.getLegacyJAMFNotificationServiceChecksum() : Versions.getJAMFNotificationServiceChecksum();
		}

		return new Tuple<String, String>(version, checksum);
	}
}
