package com.pelreren.jss.objects.clouddistributionpoint.rackspaceclient;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Constants of the cloud files service.
 */
public class FilesConstants
{
	public static final String DEFAULT_MIMETYPE = "application/octet-stream";

	/**
	 * Keys are lower-case extensions without the dot. getMimetype lowers its argument before the
	 * lookup, so a key added in upper case would never be found.
	 */
	private static final Map<String, String> MIMETYPES = new HashMap<String, String>();

	static
	{
		MIMETYPES.put("pkg", "application/octet-stream");
		MIMETYPES.put("mpkg", "application/octet-stream");
		MIMETYPES.put("dmg", "application/x-apple-diskimage");
		MIMETYPES.put("zip", "application/zip");
		MIMETYPES.put("ipa", "application/octet-stream");
		MIMETYPES.put("epub", "application/epub+zip");
		MIMETYPES.put("pdf", "application/pdf");
		MIMETYPES.put("ibooks", "application/x-ibooks+zip");
		MIMETYPES.put("sh", "application/x-sh");
		MIMETYPES.put("txt", "text/plain");
		MIMETYPES.put("xml", "application/xml");
		MIMETYPES.put("plist", "application/xml");
	}

	/**
	 * @param extension A file name extension without the dot, in any case.
	 * @return The content type to store a file of that extension under; DEFAULT_MIMETYPE for
	 * unknown extensions.
	 */
	public static String getMimetype(String extension)
	{
		if (extension == null)
		{
			return DEFAULT_MIMETYPE;
		}
		// Locale.ENGLISH keeps the lowering fixed. Under a Turkish default locale,
		// "PLIST".toLowerCase() would give a dotless i and miss the "plist" key. With this, "DMG"
		// finds the disk image type.
		String mimeType = MIMETYPES.get(extension.toLowerCase(Locale.ENGLISH));
		return mimeType == null ? DEFAULT_MIMETYPE : mimeType;
	}
}
