package com.pelreren.jss.objects.client.imaging;

import com.pelreren.jss.frontend.InputField;

/**
 * Choices offered for imaging configurations.
 */
public class ConfigurationHTMLResponse
{
	/**
	 * The formats a partition made by imaging can have. Formats containing "HFS" are Mac volumes,
	 * restored from an OS package or imaged with a configuration; the others are Windows volumes
	 * restored from a winclone package.
	 */
	public static InputField.SelectOptions getFormatsAsOptions()
	{
		// Options are added in this order, so the four HFS variants always come before the two
		// Windows formats.
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption("Journaled HFS+");
		options.addOption("HFS+");
		options.addOption("Case-Sensitive Journaled HFS+");
		options.addOption("Case-Sensitive HFS+");
		options.addOption("MS-DOS (FAT32)");
		options.addOption("NTFS");
		return options;
	}
}
