/*
 * Authentication choices whose lowercase constant names are also the stored text that valueOf
 * parses.
 */
package com.pelreren.jss.objects.globalmanagement.gsxconnection;

import com.pelreren.jss.frontend.InputField;

public enum GSXAuthType {
	legacy, certificate;

	/**
	 * Lists certificate before legacy, passing each constant's name as both arguments.
	 */
	public static InputField.SelectOptions getOptions() {
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(certificate.name(), certificate.name());
		options.addOption(legacy.name(), legacy.name());
		return options;
	}
}
