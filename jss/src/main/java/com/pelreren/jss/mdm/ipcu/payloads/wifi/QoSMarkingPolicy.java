/*
 * Models the Wi-Fi QoS marking dict and keeps a FastlaneQoSMarkingOption beside the map to decide
 * how much of it is written out. The option is chosen at construction from QoSMarkingEnabled:
 * missing means AllowAll, false means Disable and true means WhiteList. The Apple audio/video flag
 * is stored in or read from the map only under WhiteList. appendXML writes the whole map under
 * WhiteList, a lone disabled flag under Disable, and nothing otherwise.
 */
package com.pelreren.jss.mdm.ipcu.payloads.wifi;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.payloads.wifi.WiFiEnums.FastlaneQoSMarkingOption;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * <dict>
 *     <key>QoSMarkingAppleAudioVideoCalls</key>
 *     <true/>
 *     <key>QoSMarkingEnabled</key>
 *     <true/>
 *     <key>QoSMarkingWhitelistedAppIdentifiers</key>
 *     <array>
 *         <string>com.apple.any.bundle.ID.123</string>
 *     </array>
 *     <key>PayloadDisplayName</key>
 *     <string>QoSMarkingPolicy</string>
 * </dict>
 */

 public class QoSMarkingPolicy extends DefaultData {

	private static final long serialVersionUID = 1L;
    
    public static final String PayloadKey = "QoSMarkingPolicy";

	private static final String Marking_Enabled_Key = "QoSMarkingEnabled";
	private static final String Marking_Apple_Audio_Video_Calls_Key = "QoSMarkingAppleAudioVideoCalls";
	private static final String Marking_Whitelisted_App_Identifiers_Key = "QoSMarkingWhitelistedAppIdentifiers";
	
	/**
	 * Initialized before any constructor body runs, so setters called early in the constructor see
	 * AllowAll.
	 */
	private FastlaneQoSMarkingOption fastlaneQoSMarkingOption = FastlaneQoSMarkingOption.AllowAll;
	
	/**
	 * Pulls the three raw values from a parsed dict; a value whose type differs from the cast
	 * throws ClassCastException here.
	 */
	public QoSMarkingPolicy(DefaultData data) {
		this(
			(Boolean)(data.get(Marking_Enabled_Key)), 
			(Boolean)(data.get(Marking_Apple_Audio_Video_Calls_Key)), 
			(List<String>)(data.get(Marking_Whitelisted_App_Identifiers_Key))
	    );
	}	
	
	public QoSMarkingPolicy(Node n) {
	    this(new DefaultData(n));
	}
	
	private QoSMarkingPolicy(Boolean markingEnabled, Boolean appleAudioVideoCalls, List<String> appIdentifiers) {
	    setName(PayloadKey);
	    setQoSMarkingEnabled(false);
	    setQoSMarkingAppleAudioVideoCalls(true);
	    // Defaults are written first so that the map holds QoSMarkingEnabled=false and an empty
	    // identifier list even when the input lacks them.
	    setQoSMarkingWhitelistedAppIdentifiers(new ArrayList<String>());
	    if (markingEnabled == null) {
	        this.fastlaneQoSMarkingOption = FastlaneQoSMarkingOption.AllowAll;
	    } else if (markingEnabled == false) {
	        this.fastlaneQoSMarkingOption = FastlaneQoSMarkingOption.Disable;
	        this.setQoSMarkingEnabled(false);
	    } else {
	        this.fastlaneQoSMarkingOption = FastlaneQoSMarkingOption.WhiteList;
	        this.setQoSMarkingEnabled(true);
	        // Comes after the option is set to WhiteList because the setter stores nothing under
	        // any other option; a missing input value becomes true.
	        this.setQoSMarkingAppleAudioVideoCalls(appleAudioVideoCalls != null ? appleAudioVideoCalls : true);
	        if (appIdentifiers != null) {
	            this.setQoSMarkingWhitelistedAppIdentifiers(appIdentifiers);
	        }
	    }
	}


	public FastlaneQoSMarkingOption getFastlaneQoSMarkingOption() {
	    return this.fastlaneQoSMarkingOption;
	}
    
    /**
     * An int that matches no constant leaves the option null, and appendXML then writes nothing.
     * Switching to 1 (WhiteList) also turns marking on and stores true for the audio/video flag
     * when the map has none, as it does for a policy built under Disable.
     */
    public void setFastlaneQoSMarkingOption(int fastlaneQoSMarkingOptionInt) {
        this.fastlaneQoSMarkingOption = FastlaneQoSMarkingOption.getFromInt(fastlaneQoSMarkingOptionInt);
        if (this.fastlaneQoSMarkingOption == FastlaneQoSMarkingOption.WhiteList) {
            this.setQoSMarkingEnabled(true);
            if (get(Marking_Apple_Audio_Video_Calls_Key) == null) {
                this.setQoSMarkingAppleAudioVideoCalls(true);
            }
        }
    }

    public Boolean isQoSMarkingEnabled() {
        return (Boolean)get(Marking_Enabled_Key);
    }

    public void setQoSMarkingEnabled(Boolean enabled) {
        put(Marking_Enabled_Key, enabled);
    }
	
	/**
	 * Outside WhiteList this answers true whatever the map holds; under WhiteList it returns the
	 * stored value, which may be null.
	 */
	public Boolean isQoSMarkingAppleAudioVideoCalls() {
	    Boolean isAppleAV = true;
	    if (this.fastlaneQoSMarkingOption == FastlaneQoSMarkingOption.WhiteList) {
	        isAppleAV = (Boolean)get(Marking_Apple_Audio_Video_Calls_Key);
	    }
	    return isAppleAV;
	}
	
	public void setQoSMarkingAppleAudioVideoCalls(Boolean enabled) {
	    if (this.fastlaneQoSMarkingOption == FastlaneQoSMarkingOption.WhiteList) {
	        put(Marking_Apple_Audio_Video_Calls_Key, enabled);
	    }
	}
	
	@SuppressWarnings("unchecked")
	public List<String> getQoSMarkingWhitelistedAppIdentifiers() {
	    return (List<String>)get(Marking_Whitelisted_App_Identifiers_Key);
	}
	
	public void setQoSMarkingWhitelistedAppIdentifiers(List<String> appIdentifiers) {
	    put(Marking_Whitelisted_App_Identifiers_Key, appIdentifiers);
	}
	
	@Override
	public void appendXML(Document doc, Node parent) {
	    if (this.fastlaneQoSMarkingOption == FastlaneQoSMarkingOption.WhiteList) {
	        super.appendXML(doc, parent);
	    } else if (fastlaneQoSMarkingOption == FastlaneQoSMarkingOption.Disable) {
	        DefaultData dd = new DefaultData();
	        dd.setName(PayloadKey);
	        dd.put(Marking_Enabled_Key, false);
	        dd.appendXML(doc, parent);
	    }
	}
	
	
 }
