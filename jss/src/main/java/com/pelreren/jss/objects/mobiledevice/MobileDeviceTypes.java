/*
 * Classifies a mobile device by a substring of its model identifier and ties each category to the
 * helper class that handles it.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.objects.android.AndroidHelper;
import com.pelreren.jss.objects.appletv.AppleTVHelper;
import com.pelreren.jss.objects.mobileiosdevice.MobileIOSDeviceHelper;

public enum MobileDeviceTypes {
	Mobile("TODO", MobileIOSDeviceHelper.class),
	AppleTV("AppleTV", AppleTVHelper.class),
	Android("Android", AndroidHelper.class);
	
	String model;
	Class<? extends MobileDeviceHelper> helperClass;
	
	private MobileDeviceTypes(String model, Class<? extends MobileDeviceHelper> helperClass) {
		this.model = model;
		this.helperClass = helperClass;
	}

	public String getModel() {
		return model;
	}
	
	public Class<? extends MobileDeviceHelper> getHelperClass() {
		return helperClass;
	}
	
	/**
	 * Checks AppleTV before Android and defaults to Mobile when neither substring occurs; for
	 * example, "AppleTV5,3" yields AppleTV. modelId must be non-null because contains is called on
	 * it.
	 */
	public static MobileDeviceTypes findByModelId(String modelId) {
		if(modelId.contains(MobileDeviceTypes.AppleTV.getModel())) {
			return MobileDeviceTypes.AppleTV;
		}
		if(modelId.contains(MobileDeviceTypes.Android.getModel())) {
			return MobileDeviceTypes.Android;
		}
		
		return MobileDeviceTypes.Mobile;
	}
}
