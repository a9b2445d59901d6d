package com.pelreren.jss.mdm.ipcu.payloads.notifications;

import com.pelreren.jss.frontend.InputField;

public enum NotificationAlertType {
	None(0, "None"), Banner(1, "Banner"), ModalAlert(2, "Modal Alert");

	private int value;
	private String name;

	NotificationAlertType(int i, String iName) {
		this.value = i;
		this.name = iName;
	}

	public int getValue() {
		return value;
	}

	public String getName() {
		return name;
	}

	public static NotificationAlertType from(final int value) {
		for (NotificationAlertType t : values())
			if (t.value == value)
				return t;
		// Any value outside 0..2 falls back to Banner rather than None or an exception, so an
		// unknown stored number silently becomes a banner alert.
		return getDefaultType();
	}

	/**
	 * Obtain select options for GUI
	 * 
	 * @return InputField.SelectOptions for available NotificationAlertType
	 *         options
	 */
	public static InputField.SelectOptions getAlertTypeOptions() {
		// Options are added in enum order, so the GUI list shows None, Banner, Modal Alert with
		// their numeric values as keys.
		InputField.SelectOptions options = new InputField.SelectOptions();
		options.addOption(None.value, None.name);
		options.addOption(Banner.value, Banner.name);
		options.addOption(ModalAlert.value, ModalAlert.name);

		return options;
	}

	/**
	 * Obtain default type Notification Alert Type
	 * 
	 * @return NotificationAlertType - Banner type Notification Alert Type
	 */
	public static NotificationAlertType getDefaultType() {
		return Banner;
	}
}
