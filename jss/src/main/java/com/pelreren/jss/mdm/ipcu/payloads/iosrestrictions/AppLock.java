/*
 * Models a single-app-mode payload as a bundle identifier plus two named boolean maps, Options and
 * UserEnabledOptions. setDefaults fills both maps with false for every known key.
 * readObjectChangesFromRequest overwrites the identifier and all sixteen flags from an admin form
 * submission. appendXML writes them as a "key App" entry followed by a dict holding Identifier,
 * Options and UserEnabledOptions. setApp loads the same three pieces from a parsed dict node, and
 * cleanseAppLockPayload backfills any key missing after such a load. The per-flag getters unbox
 * map values directly, so they rely on the keys being present.
 */
package com.pelreren.jss.mdm.ipcu.payloads.iosrestrictions;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions.OSXRestrictionApplication;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfileHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceAppHelper;
import com.pelreren.jss.utils.Triple;
import com.pelreren.jss.utils.Tuple;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 * Only one instance can sit in a profile, through canCoexist and isAllowMultiplePayloads below.
 */
public class AppLock extends Payload
{

    /**
     * Passed to the parent constructor and compared in canCoexist to detect a second payload of
     * this kind.
     */
    public static final String PayloadType                           = "com.apple.app.lock";
    /**
     * Tab label used both when reporting form errors and in getPayloadOption.
     */
    public static final String SIDE_TAB_APP_LOCK                     = "Single App Mode";

    public final static String FIELD_CONFIGURE_APP_LOCK              = "FIELD_CONFIGURE_APP_LOCK";
    /**
     * Form parameter names are suffixed with "_" plus getIndex(), so payload index 2 reads
     * FIELD_APP_LOCK_CHOOSE_2.
     */
    public final static String FIELD_APP_LOCK_CHOOSE                 = "FIELD_APP_LOCK_CHOOSE";
    public final static String FIELD_APP_LOCK_BUNDLE_ID              = "FIELD_APP_LOCK_BUNDLE_ID";
    public final static String FIELD_APP_LOCK_OPTIONS_ENFORCED       = "FIELD_APP_LOCK_OPTIONS_ENFORCED";
    public final static String FIELD_APP_LOCK_OPTIONS_ALLOWED        = "FIELD_APP_LOCK_OPTIONS_ALLOWED";

    /**
     * Checkbox names for the Options flags; a present parameter means true, an absent one false.
     */
    public final static String FIELD_APP_LOCK_ENABLE_VOICEOVER       = "FIELD_APP_LOCK_ENABLE_VOICEOVER";
    public final static String FIELD_APP_LOCK_ENABLE_ZOOM            = "FIELD_APP_LOCK_ENABLE_ZOOM";
    public final static String FIELD_APP_LOCK_ENABLE_INVERT_COLORS   = "FIELD_APP_LOCK_ENABLE_INVERT_COLORS";
    public final static String FIELD_APP_LOCK_ENABLE_ASSISTIVETOUCH  = "FIELD_APP_LOCK_ENABLE_ASSISTIVETOUCH";
    public final static String FIELD_APP_LOCK_ENABLE_SPEAK_SELECTION = "FIELD_APP_LOCK_ENABLE_SPEAK_SELECTION";
    public final static String FIELD_APP_LOCK_ENABLE_MONO_AUDIO      = "FIELD_APP_LOCK_ENABLE_MONO_AUDIO";
    public final static String FIELD_APP_LOCK_DISABLE_TOUCH          = "FIELD_APP_LOCK_DISABLE_TOUCH";
    public final static String FIELD_APP_LOCK_DISABLE_DEVICE_ROTATION  = "FIELD_APP_LOCK_DISABLE_DEVICE_ROTATION";
    public final static String FIELD_APP_LOCK_DISABLE_VOLUME_BUTTONS  = "FIELD_APP_LOCK_DISABLE_VOLUME_BUTTONS";
    public final static String FIELD_APP_LOCK_DISABLE_RINGER_SWITCH   = "FIELD_APP_LOCK_DISABLE_RINGER_SWITCH";
    public final static String FIELD_APP_LOCK_DISABLE_SLEEP_WAKE_BUTTON   = "FIELD_APP_LOCK_DISABLE_SLEEP_WAKE_BUTTON";
    public final static String FIELD_APP_LOCK_DISABLE_AUTO_LOCK       = "FIELD_APP_LOCK_DISABLE_AUTO_LOCK";

    /**
     * Checkbox names for the UserEnabledOptions flags, read the same way.
     */
    public final static String FIELD_APP_LOCK_VOICE_OVER             = "FIELD_APP_LOCK_VOICE_OVER";
    public final static String FIELD_APP_LOCK_ZOOM                   = "FIELD_APP_LOCK_ZOOM";
    public final static String FIELD_APP_LOCK_INVERT_COLORS          = "FIELD_APP_LOCK_INVERT_COLORS";
    public final static String FIELD_APP_LOCK_ASSISTIVE_TOUCH        = "FIELD_APP_LOCK_ASSISTIVE_TOUCH";

    /**
     * An empty string means no app is chosen; isLockApp and the request validation both test for
     * it.
     */
    private String identifier;
    /**
     * Can be replaced or set to null through setOptions and setApp, which is why every getter
     * checks for null first.
     */
    private DefaultData Options;
    private DefaultData UserEnabledOptions; 
    
    /**
     * Keys that cleanseAppLockPayload backfills; they match the keys written by setDefaults and by
     * the setters, so the loop covers every option.
     */
    private static final String[] supportedOptions = {"EnableVoiceOver", "EnableZoom", "EnableInvertColors", "EnableAssistiveTouch",
        "EnableSpeakSelection", "EnableMonoAudio", "DisableTouch", "DisableDeviceRotation", "DisableVolumeButtons", "DisableRingerSwitch",
        "DisableSleepWakeButton", "DisableAutoLock"};
    
    /**
     * Keys backfilled for UserEnabledOptions, matching setDefaults.
     */
    private static final String[] supportedUserEnabledOptions = {"VoiceOver", "Zoom", "InvertColors", "AssistiveTouch"};

    public AppLock()
    {
        super(AppLock.PayloadType, "App Lock", "");
        setDefaults();
    }

    public AppLock(String payloadDescription)
    {
        super(AppLock.PayloadType, "App Lock", payloadDescription);
        setDefaults();
    }

    /**
     * Resets to a blank payload with twelve option keys and four user-enabled keys, all false. The
     * names set here are the ones the maps carry into the XML.
     */
    @Override
    public void setDefaults()
    {
        identifier = "";
        Options = new DefaultData();
        Options.setName("Options");
        Options.put("EnableVoiceOver", false);
        Options.put("EnableZoom", false);
        Options.put("EnableInvertColors", false);
        Options.put("EnableAssistiveTouch", false);
        Options.put("EnableSpeakSelection", false);
        Options.put("EnableMonoAudio", false);
        Options.put("DisableTouch", false);
        Options.put("DisableDeviceRotation", false);
        Options.put("DisableVolumeButtons", false);
        Options.put("DisableRingerSwitch", false);
        Options.put("DisableSleepWakeButton", false);
        Options.put("DisableAutoLock", false);

        UserEnabledOptions = new DefaultData();
        UserEnabledOptions.setName("UserEnabledOptions");
        UserEnabledOptions.put("VoiceOver", false);
        UserEnabledOptions.put("Zoom", false);
        UserEnabledOptions.put("InvertColors", false);
        UserEnabledOptions.put("AssistiveTouch", false);
    }

    /**
     * Writes the parent's common keys first, then appends the App key and its dict as siblings in
     * the same node, the usual key-then-value plist order.
     */
    @Override
    public void appendXML(Document doc, Node node, AppleMDMCapable device, Configuration configuration)
    {
        super.appendXMLParent(doc, node);

        Element keyNode = doc.createElement("key");
        Text textNode = doc.createTextNode("App");
        keyNode.appendChild(textNode);

        node.appendChild(keyNode);

        Element appNode = doc.createElement("dict");
        node.appendChild(appNode);

        XMLFormatUtility.appendValue(identifier, "Identifier", doc, appNode);
        // Names are set again before writing because setOptions, setUserEnabledOptions and
        // readObjectChangesFromRequest can install a DefaultData built without a name.
        Options.setName("Options");
        Options.appendXML(doc, appNode);
        UserEnabledOptions.setName("UserEnabledOptions");
        UserEnabledOptions.appendXML(doc, appNode);
    }

    @Override
    public void fromXML(Node payloadDict)
    {
        // Hands parsing to the shared parent routine and passes this instance as the object to
        // fill.
        super.fromXML(payloadDict, this);
    }

    /**
     * Returns false if either the UUID or the payload type matches. For example, two payloads of
     * this type with different UUIDs still give false, because isAnotherAppLock is true.
     */
    @Override
    public boolean canCoexist(Payload p)
    {
        boolean uuidsMatch = (this.getPayloadUUID().equals(p.getPayloadUUID()));
        boolean isAnotherAppLock = (this.getPayloadType().equals(p.getPayloadType()));
        return !uuidsMatch && !isAnotherAppLock;
    }

    @Override
    public boolean isAllowMultiplePayloads()
    {
        return false;
    }

    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }

    /**
     * Builds a DefaultData from the dict node and casts its three entries. Identifier must be a
     * String, and Options and UserEnabledOptions must be nested dicts. Keys missing inside those
     * maps are filled later by cleanseAppLockPayload.
     */
    public void setApp(Node appNode)
    {
        DefaultData data = new DefaultData(appNode);
        this.setIdentifier((String) data.get("Identifier"));
        this.setOptions((DefaultData) data.get("Options"));
        this.setUserEnabledOptions((DefaultData) data.get("UserEnabledOptions"));
    }

    /**
     * True for any non-empty identifier, including a bundle ID typed in by hand.
     */
    public boolean isLockApp()
    {
        return !identifier.isEmpty();
    }

    public DefaultData getOptions()
    {
        return Options;
    }

    public void setOptions(DefaultData options)
    {
        Options = options;
    }

    /**
     * Returns false when the map is null. When the map exists, the key must be present, because
     * unboxing a missing value throws NullPointerException; setDefaults and cleanseAppLockPayload
     * both guarantee the key.
     */
    public boolean isEnableVoiceOver()
    {
        return Options != null && (boolean) (Boolean) Options.get("EnableVoiceOver");
    }

    /**
     * A null argument is ignored and leaves the stored value unchanged. Otherwise Options must be
     * non-null.
     */
    public void setEnableVoiceOver(Boolean enableVoiceOver)
    {
        if (enableVoiceOver != null)
        {
            Options.put("EnableVoiceOver", enableVoiceOver);
        }
    }

    public boolean isEnableZoom()
    {
        return Options != null && (boolean) (Boolean) Options.get("EnableZoom");
    }

    public void setEnableZoom(Boolean enableZoom)
    {
        if (enableZoom != null)
        {
            Options.put("EnableZoom", enableZoom);
        }
    }

    public boolean isEnableInvertColors()
    {
        return Options != null && (boolean) (Boolean) Options.get("EnableInvertColors");
    }

    public void setEnableInvertColors(Boolean enableInvertColors)
    {
        if (enableInvertColors != null)
        {
            Options.put("EnableInvertColors", enableInvertColors);
        }
    }

    public boolean isEnableAssistiveTouch()
    {
        return Options != null && (boolean) (Boolean) Options.get("EnableAssistiveTouch");
    }

    public void setEnableAssistiveTouch(Boolean enableAssistiveTouch)
    {
        if (enableAssistiveTouch != null)
        {
            Options.put("EnableAssistiveTouch", enableAssistiveTouch);
        }
    }

    public boolean isEnableSpeakSelection()
    {
        return Options != null && (boolean) (Boolean) Options.get("EnableSpeakSelection");
    }

    public void setEnableSpeakSelection(Boolean enableSpeakSelection)
    {
        if (enableSpeakSelection != null)
        {
            Options.put("EnableSpeakSelection", enableSpeakSelection);
        }
    }

    public boolean isEnableMonoAudio()
    {
        return Options != null && (boolean) (Boolean) Options.get("EnableMonoAudio");
    }

    public void setEnableMonoAudio(Boolean enableMonoAudio)
    {
        if (enableMonoAudio != null)
        {
            Options.put("EnableMonoAudio", enableMonoAudio);
        }
    }

    /**
     * The Disable flags follow the same null rules as the Enable flags above, using the same
     * Options map.
     */
    public boolean isDisableTouch()
    {
        return Options != null && (boolean) (Boolean) Options.get("DisableTouch");
    }
    
    public void setDisableTouch(Boolean DisableTouch)
    {
        if (DisableTouch != null)
        {
            Options.put("DisableTouch", DisableTouch);
        }
    }

    public boolean isDisableDeviceRotation()
    {
        return Options != null && (boolean) (Boolean) Options.get("DisableDeviceRotation");
    }
    
    public void setDisableDeviceRotation(Boolean DisableDeviceRotation)
    {
        if (DisableDeviceRotation != null)
        {
            Options.put("DisableDeviceRotation", DisableDeviceRotation);
        }
    }

    public boolean isDisableVolumeButtons()
    {
        return Options != null && (boolean) (Boolean) Options.get("DisableVolumeButtons");
    }

    public void setDisableVolumeButtons(Boolean DisableVolumeButtons)
    {
        if (DisableVolumeButtons != null)
        {
            Options.put("DisableVolumeButtons", DisableVolumeButtons);
        }
    }
    
    public boolean isDisableRingerSwitch()
    {
        return Options != null && (boolean) (Boolean) Options.get("DisableRingerSwitch");
    }
    
    public void setDisableRingerSwitch(Boolean DisableRingerSwitch)
    {
        if (DisableRingerSwitch != null)
        {
            Options.put("DisableRingerSwitch", DisableRingerSwitch);
        }
    }
    
    public boolean isDisableSleepWakeButton()
    {
        return Options != null && (boolean) (Boolean) Options.get("DisableSleepWakeButton");
    }
    
    public void setDisableSleepWakeButton(Boolean DisableSleepWakeButton)
    {
        if (DisableSleepWakeButton != null)
        {
            Options.put("DisableSleepWakeButton", DisableSleepWakeButton);
        }
    }
    
    public boolean isDisableAutoLock()
    {
        return Options != null && (boolean) (Boolean) Options.get("DisableAutoLock");
    }

    public void setDisableAutoLock(Boolean DisableAutoLock)
    {
        if (DisableAutoLock != null)
        {
            Options.put("DisableAutoLock", DisableAutoLock);
        }
    }
    
    public DefaultData getUserEnabledOptions()
    {
        return UserEnabledOptions;
    }

    public void setUserEnabledOptions(DefaultData userEnabledOptions)
    {
        this.UserEnabledOptions = userEnabledOptions;
    }

    /**
     * The user-enabled getters and setters follow the same rules, but against UserEnabledOptions.
     */
    public boolean isVoiceOver()
    {
        return UserEnabledOptions != null && (boolean) (Boolean) UserEnabledOptions.get("VoiceOver");
    }

    public void setVoiceOver(Boolean voiceOver)
    {
        if (voiceOver != null)
        {
            UserEnabledOptions.put("VoiceOver", voiceOver);
        }
    }

    public boolean isZoom()
    {
        return UserEnabledOptions != null && (boolean) (Boolean) UserEnabledOptions.get("Zoom");
    }

    public void setZoom(Boolean zoom)
    {
        if (zoom != null)
        {
            UserEnabledOptions.put("Zoom", zoom);
        }
    }

    public boolean isInvertColors()
    {
        return UserEnabledOptions != null && (boolean) (Boolean) UserEnabledOptions.get("InvertColors");
    }

    public void setInvertColors(Boolean invertColors)
    {
        if (invertColors != null)
        {
            UserEnabledOptions.put("InvertColors", invertColors);
        }
    }

    public boolean isAssistiveTouch()
    {
        return UserEnabledOptions != null && (boolean) (Boolean) UserEnabledOptions.get("AssistiveTouch");
    }

    public void setAssistiveTouch(Boolean assistiveTouch)
    {
        if (assistiveTouch != null)
        {
            UserEnabledOptions.put("AssistiveTouch", assistiveTouch);
        }
    }
    
    /**
     * Makes sure both maps exist and that every supported key holds a value, so the per-flag
     * getters can unbox safely after a load through setApp.
     */
    public void cleanseAppLockPayload()
    {
        // Default Options Data
        if(Options == null)
        {
            Options = new DefaultData();
            Options.setName("Options");
        }
        
        // The cast-and-unbox throws NullPointerException only when the key is missing, and that
        // path stores false. Values already present, true or false, are kept. For example, an
        // Options map holding only EnableZoom=true ends with EnableZoom true and the other eleven
        // keys false.
        for( String option : supportedOptions)
        {
            try
            {
                ((Boolean) Options.get(option)).booleanValue(); 
            }
            catch(NullPointerException npe)
            {
                Options.put(option, false);
            }
        }
        
        // Default UserEnabledOptions
        if(UserEnabledOptions == null)
        {
            UserEnabledOptions = new DefaultData();
            UserEnabledOptions.setName("UserEnabledOptions");
        }
        
        // Same backfill for the four user-enabled keys.
        for( String userEnabledOption : supportedUserEnabledOptions)
        {
            try
            {
                ((Boolean) UserEnabledOptions.get(userEnabledOption)).booleanValue(); 
            }
            catch(NullPointerException npe)
            {
                UserEnabledOptions.put(userEnabledOption, false);
            }
        }
    }

    /**
     * Reads one payload's fields from the form, each parameter name suffixed with this payload's
     * index.
     */
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        setIdentifier(request.getParameter(FIELD_APP_LOCK_CHOOSE + "_" + getIndex()));
        // The "specify" dropdown choice means the bundle ID comes from the free-text field instead
        // of the list.
        if (getIdentifier().equals("specify"))
        {
            setIdentifier(request.getParameter(FIELD_APP_LOCK_BUNDLE_ID + "_" + getIndex()));
        }
        // An empty identifier counts one error and flags both the dropdown and the text field on
        // the Single App Mode tab. Parsing continues, so the flags are still read.
        if (getIdentifier().equals(""))
        {
            incrementErrorCount();
            response.addErrorToRequest(FIELD_APP_LOCK_CHOOSE + "_" + getIndex(), "", "Options", SIDE_TAB_APP_LOCK, null, null);
            response.addErrorToRequest(FIELD_APP_LOCK_BUNDLE_ID + "_" + getIndex(), "", "Options", SIDE_TAB_APP_LOCK, null, null);
        }

        // Only Options is tested, yet both maps are replaced together. The new maps are unnamed
        // and start empty; appendXML names them, and the setters below add every key.
        if (getOptions() == null)
        {
            setOptions(new DefaultData());
            setUserEnabledOptions(new DefaultData());
        }

        // Each argument is a non-null Boolean, so every setter stores a value. Every flag is
        // therefore overwritten on each submit, with unchecked boxes becoming false.
        setEnableVoiceOver(request.getParameter(FIELD_APP_LOCK_ENABLE_VOICEOVER + "_" + getIndex()) != null);
        setEnableZoom(request.getParameter(FIELD_APP_LOCK_ENABLE_ZOOM + "_" + getIndex()) != null);
        setEnableInvertColors(request.getParameter(FIELD_APP_LOCK_ENABLE_INVERT_COLORS + "_" + getIndex()) != null);
        setEnableAssistiveTouch(request.getParameter(FIELD_APP_LOCK_ENABLE_ASSISTIVETOUCH + "_" + getIndex()) != null);
        setEnableSpeakSelection(request.getParameter(FIELD_APP_LOCK_ENABLE_SPEAK_SELECTION + "_" + getIndex()) != null);
        setEnableMonoAudio(request.getParameter(FIELD_APP_LOCK_ENABLE_MONO_AUDIO + "_" + getIndex()) != null);
        setDisableTouch(request.getParameter(FIELD_APP_LOCK_DISABLE_TOUCH + "_" + getIndex()) != null);
        setDisableDeviceRotation(request.getParameter(FIELD_APP_LOCK_DISABLE_DEVICE_ROTATION + "_" + getIndex()) != null);
        setDisableVolumeButtons(request.getParameter(FIELD_APP_LOCK_DISABLE_VOLUME_BUTTONS + "_" + getIndex()) != null);
        setDisableRingerSwitch(request.getParameter(FIELD_APP_LOCK_DISABLE_RINGER_SWITCH + "_" + getIndex()) != null);
        setDisableSleepWakeButton(request.getParameter(FIELD_APP_LOCK_DISABLE_SLEEP_WAKE_BUTTON + "_" + getIndex()) != null);
        setDisableAutoLock(request.getParameter(FIELD_APP_LOCK_DISABLE_AUTO_LOCK + "_" + getIndex()) != null);

        setVoiceOver(request.getParameter(FIELD_APP_LOCK_VOICE_OVER + "_" + getIndex()) != null);
        setZoom(request.getParameter(FIELD_APP_LOCK_ZOOM + "_" + getIndex()) != null);
        setInvertColors(request.getParameter(FIELD_APP_LOCK_INVERT_COLORS + "_" + getIndex()) != null);
        setAssistiveTouch(request.getParameter(FIELD_APP_LOCK_ASSISTIVE_TOUCH + "_" + getIndex()) != null);
    }

    /**
     * Returns the tab label, payload type and configure-field name together, which register this
     * payload as a selectable option.
     */
    public static Triple<String, String, String> getPayloadOption()
    {
        return new Triple<>(SIDE_TAB_APP_LOCK, AppLock.PayloadType, FIELD_CONFIGURE_APP_LOCK);
    }

    /**
     * Builds the identifier dropdown. "specify" comes first, then the default application list
     * keyed by bundle ID with display names as labels, then the mobile device app entries that
     * pass the check below.
     */
    public static InputField.SelectOptions getAppLockOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption("specify", "Specify Bundle ID");
        List<OSXRestrictionApplication> appList = IOSConfigurationProfileHelper.getDefaultApplicationsList();

        for (OSXRestrictionApplication app : appList)
        {
            options.addOption(app.getBundleID(), app.getDisplayName());
        }

        for (Tuple<String, String> nab : MobileDeviceAppHelper.getMobileDeviceAppNamesAndBundleIDs())
        {
            if (!appList.contains(nab.x))
            {
                options.addOption(nab.y, nab.x);
            }
        }

        return options;
    }
}
