/*
 * Holds the screen saver settings for the login window and writes them as keys under a DOM node.
 * Both constructors run setDefaults. appendXML writes the idle-time keys and the module path only
 * when loginWindowIdleTime is positive. It always writes askForPassword, and writes
 * askForPasswordDelay when that value is zero or more. The nested enum lists the allowed delays in
 * seconds and turns them into select options for an input field.
 */
package com.pelreren.jss.mdm.ipcu.payloads.loginwindow;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ScreenSaver extends Payload {
	public static final String PayloadType = "com.apple.screensaver";

	private int loginWindowIdleTime, idleTime;
	private boolean askForPassword;
	private int askForPasswordDelay;
	private String loginWindowModulePath;

	/**
	 * Each constant pairs a delay in seconds with its display label. toString returns the label
	 * rather than the constant name.
	 */
	public enum RequirePasswordDelayOptions {
		IMMEDIATELY(0, "immediately"),
		FIVESECONDS(5, "5 seconds"),
		ONEMINUTE(60, "1 minute"),
		FIVEMINUTES(300, "5 minutes"),
		FIFTEENMINUTES(900, "15 minutes"),
		ONEHOUR(3600, "1 hour"),
		FOURHOURS(14400, "4 hours"),
		EIGHTHOURS(28800, "8 hours");

		private int value;
		private String name;

		RequirePasswordDelayOptions(int value, String name) {
			this.value = value;
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}

		public int toInt() {
			return value;
		}

		/**
		 * Options follow declaration order. Each uses the seconds as its value and the label as
		 * its text, for example 300 paired with "5 minutes".
		 */
		public static InputField.SelectOptions getRequirePasswordDelaySelectOptions() {
			InputField.SelectOptions options = new InputField.SelectOptions();
			for (RequirePasswordDelayOptions o : values()) {
				options.addOption(o.toInt(), o.toString());
			}
			return options;
		}
	}

	public ScreenSaver() {
		super(PayloadType, "Login Window:  Screen Saver Preferences", "");
		setDefaults();
	}

	public ScreenSaver(String description) {
		super(PayloadType, "Login Window:  Screen Saver Preferences", description);
		setDefaults();
	}

	@Override
	public void setDefaults() {
		PayloadTypes.initializeStrings(this);
		// additional initialization
		askForPassword = false;
		// A delay of 0 passes the >= 0 check in appendXML, so by default the delay key is written
		// with 0.
		askForPasswordDelay = 0;
		// With 0 here, isLoginWindowIdleTime is false, so a default payload writes no idle-time
		// keys or module path.
		loginWindowIdleTime = 0;
		setLoginWindowModulePath("/System/Library/Screen Savers/Flurry.saver");
	}

	@Override
	public void appendXML(Document doc, Node parent,
						  AppleMDMCapable device, Configuration configuration) {
		super.appendXMLParent(doc, parent);

		if (isLoginWindowIdleTime()) {
			XMLFormatUtility.appendValue(Integer.valueOf(loginWindowIdleTime), "loginWindowIdleTime", doc, parent);
			// The "idleTime" key is filled from loginWindowIdleTime, so a value of 600, for
			// example, is written under both keys.
			XMLFormatUtility.appendValue(Integer.valueOf(loginWindowIdleTime), "idleTime", doc, parent);
			XMLFormatUtility.appendValue(loginWindowModulePath, "loginWindowModulePath", doc, parent);
		}
		XMLFormatUtility.appendValue(askForPassword, "askForPassword", doc, parent, false);
		// A negative delay leaves the key out, while 0 is written.
		if (askForPasswordDelay >= 0) {
			XMLFormatUtility.appendValue(Integer.valueOf(askForPasswordDelay), "askForPasswordDelay", doc, parent, true);
		}

	}

	@Override
	public void fromXML(Node parent) {
		super.fromXML(parent, this);
	}

	public int getLoginWindowIdleTime() {
		return loginWindowIdleTime;
	}

	public boolean isLoginWindowIdleTime() {
		// Zero and negative values both count as unset.
		return loginWindowIdleTime > 0;
	}

	public void setLoginWindowIdleTime(int loginWindowIdleTime) {
		this.loginWindowIdleTime = loginWindowIdleTime;
	}

	public int getIdleTime() {
		return idleTime;
	}

	public void setIdleTime(int idleTime) {
		this.idleTime = idleTime;
	}

	public String getLoginWindowModulePath() {
		return loginWindowModulePath;
	}

	public void setLoginWindowModulePath(String loginWindowModulePath) {
		this.loginWindowModulePath = loginWindowModulePath;
	}

	public boolean isAskForPassword() {
		return askForPassword;
	}

	public void setAskForPassword(boolean askForPassword) {
		this.askForPassword = askForPassword;
	}

	public int getAskForPasswordDelay() {
		return askForPasswordDelay;
	}

	public void setAskForPasswordDelay(int askForPasswordDelay) {
		this.askForPasswordDelay = askForPasswordDelay;
	}

}
