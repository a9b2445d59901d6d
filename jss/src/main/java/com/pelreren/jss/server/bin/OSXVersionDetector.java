/*
 * Derives a client's OS X version string from an HTTP User-Agent header. The UADetector parser is
 * tried first. Its version is used only when it classifies the OS as OS X with a known version;
 * otherwise the digits after "darwin" are matched and converted from a Darwin major version. An
 * empty string means no version could be found.
 */
package com.pelreren.jss.server.bin;

import com.pelreren.jss.utils.NumberUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.uadetector.OperatingSystem;
import net.sf.uadetector.OperatingSystemFamily;
import net.sf.uadetector.UserAgentStringParser;
import net.sf.uadetector.VersionNumber;
import net.sf.uadetector.service.UADetectorServiceFactory;

public class OSXVersionDetector {

    public String osxVersionFromUserAgentString(String userAgentString) {
		if (userAgentString == null) {
			return "";
		}

		String versionString = uaDetectorVersionString(userAgentString);
		boolean versionEmpty = versionString == null || versionString.trim().isEmpty();

		return versionEmpty ? osxVersionFromLegacyAgentString(userAgentString) : versionString;
    }
    
    String osxVersionFromLegacyAgentString(String userAgentString) {
		if (userAgentString == null) {
			return "";
		}
		
		// The first pattern needs digits right after darwin, as in darwin13. The second allows an
		// optional n followed by non-digits, as in Darwin/14.0.0. The leading .* is greedy, so the
		// last matching occurrence in the string supplies the number.
		Pattern curlPattern = Pattern.compile(".*darwin(\\d+).*", Pattern.CASE_INSENSITIVE);
		Pattern cfNetworkPattern = Pattern.compile(".*darwin?\\D+(\\d+).*", Pattern.CASE_INSENSITIVE);
		Matcher curlMatcher = curlPattern.matcher(userAgentString);
		Matcher cfMatcher = cfNetworkPattern.matcher(userAgentString);
		
		String darwinMajorVersion = "";
		if (curlMatcher.matches()) {
			darwinMajorVersion = curlMatcher.group(1);
		} else if (cfMatcher.matches()) {
			darwinMajorVersion = cfMatcher.group(1);
		}

		return convertDarwinVersionToBaseOSXVersion(darwinMajorVersion);
    }
    
    String convertDarwinVersionToBaseOSXVersion(String darwinMajorVersion) {
		if (darwinMajorVersion != null && NumberUtils.isInteger(darwinMajorVersion)) {
			int majorVersion = Integer.parseInt(darwinMajorVersion);
			// Darwin major minus 4 gives the OS X minor: 13 yields "10.9" and 14 yields "10.10".
			return "10." + (majorVersion - 4);
		}
		
		return "";
    }
    
    String uaDetectorVersionString(String userAgentString) {
    	if (userAgentString == null) {
    		return null;
    	}
    	
		UserAgentStringParser parser = UADetectorServiceFactory.getResourceModuleParser();
		OperatingSystem os = parser.parse(userAgentString).getOperatingSystem();
		
		boolean isOSX = os.getFamily().equals(OperatingSystemFamily.OS_X);
		boolean isVersionKnown = !os.getVersionNumber().equals(VersionNumber.UNKNOWN);
		
		if (isOSX && isVersionKnown) {
			return os.getVersionNumber().toVersionString();
		}

		return null;
    }
}
