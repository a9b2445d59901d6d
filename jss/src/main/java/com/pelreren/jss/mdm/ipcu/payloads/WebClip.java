/*
 * Models a web clip payload for a configuration profile. It is filled either from an edit form
 * through readObjectChangesFromRequest or from stored XML through fromXML, and appendXML writes it
 * back out. The icon bytes are the main shared state. The setters take raw or Base64 input and
 * store decoded bytes. appendXML substitutes a default image when none is set, then replaces the
 * field with the converted web clip icon, and getImageSourceForHTML renders whatever bytes are
 * currently held. data_files starts with one ID derived from the payload UUID and is written only
 * alongside an iOS icon.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.jamf.JAMFImage;
import com.pelreren.jss.utils.FileUtils;
import com.pelreren.jss.utils.Triple;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Base64OutputStream;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class WebClip extends Payload
{
    
    public static final String PayloadType = "com.apple.webClip.managed";

    public static final String SIDE_TAB_WEB_CLIPS = "Web Clips";

    public static final String FIELD_CONFIGURE_WEB_CLIPS = "FIELD_CONFIGURE_WEB_CLIPS";
    public static final String FIELD_WEB_CLIPS_LABEL = "FIELD_WEB_CLIPS_LABEL";
    public static final String FIELD_WEB_CLIPS_URL = "FIELD_WEB_CLIPS_URL";
    public static final String FIELD_WEB_CLIPS_REMOVABLE = "FIELD_WEB_CLIPS_REMOVABLE";
    public static final String FIELD_WEB_CLIPS_ICON = "Icon";
    public static final String FIELD_WEB_CLIPS_PRECOMPOSED = "FIELD_WEB_CLIPS_PRECOMPOSED";
    public static final String FIELD_WEB_CLIPS_FULLSCREEN = "FIELD_WEB_CLIPS_FULLSCREEN";

    public static final String DEFAULT_WEB_CLIP_ICON_PATH = "ui/images/webclip/webclip-152x152.png"; 
    
    private boolean FullScreen;
    private byte[] Icon;
    private boolean IsRemovable;
    private String Label;
    private boolean Precomposed;
    private String URL;
    /**
     * IDs written as data_files next to the iOS icon; seeded in setDefaults and extended by the
     * addData_files overloads.
     */
    private List<Integer> data_files;
    
    public WebClip ()
    {       
        super(PayloadType,"Web Clip","");
        setDefaults();
    }
    
    public WebClip (String description)
    {       
        super(PayloadType,"Web Clip",description);
        setDefaults();
    }

    
    @Override 
    public void setDefaults()
    {
        PayloadTypes.initializeStrings(this);
        // Each setDefaults call starts a fresh list holding just the UUID-derived ID, so IDs added
        // before the call are dropped.
        data_files = new ArrayList<Integer>();
        data_files.add(getUniqueID());
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device,Configuration configuration)        
    {
        super.appendXMLParent(doc, parent);
                
        // A missing or empty icon is replaced by the bundled default image before either branch
        // runs, so the field stays populated after the first call.
        if (Icon == null || Icon.length == 0)
        {
            //use default icon
            Icon = FileUtils.readFileToByteArray(DEFAULT_WEB_CLIP_ICON_PATH);
        }
        
        // iOS devices get the full key set; any other device type gets only Icon, Label and URL.
        if (getDeviceType() == DeviceType.IOS)
        {
            XMLFormatUtility.appendValue(FullScreen,"FullScreen", doc,parent);
        
        
            if (Icon != null && Icon.length > 0)
            {
                try
                {
                    // The converted bytes overwrite the field, so later calls start from the
                    // converted image and getImageSourceForHTML shows it too.
                    Icon=new JAMFImage(Icon).getWebClipIcon();
                     byte[] terminateSequence = "\n".getBytes();
                     ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     // Encodes as Base64 in lines of 60 characters, each ended by a newline; for
                     // example a 90-byte icon becomes 120 characters written as two full lines.
                     Base64OutputStream b64os = new Base64OutputStream(baos, true, 60, terminateSequence);
                     b64os.write(Icon);
                     // Closing flushes the last partial group and its padding into baos; reading
                     // baos before this would cut the encoding short.
                     b64os.close();
                     XMLFormatUtility.appendValue(baos.toByteArray(), "Icon",doc,parent, true);
                }
                catch(Exception ce)
                {
                    //no icon
                }
                // Written whenever the icon is non-empty, even when the Icon element itself could
                // not be produced.
                XMLFormatUtility.appendValue(data_files, "data_files",doc,parent);
            }
            XMLFormatUtility.appendValue(IsRemovable,"IsRemovable", doc,parent);
            XMLFormatUtility.appendValue(Label,"Label",doc,parent);
            XMLFormatUtility.appendValue(Precomposed,"Precomposed",doc,parent);
            XMLFormatUtility.appendValue(URL,"URL",doc,parent);
        }
        else
        {
            if (Icon != null)
            {
                try
                {
                    Icon=new JAMFImage(Icon).getWebClipIcon();	
                     byte[] terminateSequence = "\n".getBytes();
                     ByteArrayOutputStream baos = new ByteArrayOutputStream();
                     Base64OutputStream b64os = new Base64OutputStream(baos, true, 60, terminateSequence);
                     b64os.write(Icon);
                     b64os.close();
                     XMLFormatUtility.appendValue(baos.toByteArray(), "Icon", doc, parent, true);
                }
                catch(Exception ce)
                {
                    
                }
            }
            XMLFormatUtility.appendValue(Label,"Label",doc,parent);
            XMLFormatUtility.appendValue(URL,"URL",doc,parent);
        }
    }

    @Override
    public void fromXML(Node parent)
    {
        super.fromXML(parent, this);
    }

    /*
     * GETTERS AND SETTERS
     */
  
    public boolean isFullScreen()
    {
        return FullScreen;
    }

    public void setFullScreen(boolean fullScreen)
    {
        FullScreen = fullScreen;
    }
  
    public byte[] getIcon()
    {
        return Icon;
    }

    public void setIcon(byte[] icon)
    {
        // Input made only of Base64 alphabet characters and whitespace is treated as encoded text
        // and decoded; anything else, such as raw PNG bytes, is stored as given.
        if (Base64.isBase64(icon))
        {
            Icon = Base64.decodeBase64(icon);
        }
        else
        {
            Icon = icon;
        }
    }
     
    public void setIcon(String icon)
    {
       // Unlike the byte overload, a string is always decoded as Base64, with no check of its
       // content.
       Icon = Base64.decodeBase64(icon);
    }
    
    public void setIcon(InputStream stream) throws IOException
    {
        // Reads the whole stream into memory, then applies the byte overload's Base64 detection.
        byte[] data = IOUtils.toByteArray(stream);
        setIcon(data);
    }

    public boolean isIsRemovable()
    {
        return IsRemovable;
    }

    public void setIsRemovable(boolean isRemovable)
    {
        IsRemovable = isRemovable;
    }

    public String getLabel()
    {
        return Label;
    }

    public void setLabel(String label)
    {
        Label = label;

        // Keep the payload description in sync with the label
        setPayloadDescription(label);
    }

    public boolean isPrecomposed()
    {
        return Precomposed;
    }

    public void setPrecomposed(boolean precomposed)
    {
        Precomposed = precomposed;
    }

    public String getURL()
    {
        return URL;
    }

    public void setURL(String uRL)
    {
        URL = uRL;
    }

    // Stores the name as the payload display name, wrapped as "Web Clip (...)"
    // unless it is already wrapped.
    @Override
    public void setPayloadDisplayName(String s) {
        // The check ignores case, so "Intranet" becomes "Web Clip (Intranet)" while "web clip
        // (Intranet)" is stored unchanged, which keeps repeated calls from nesting the wrapper.
        if (!s.toLowerCase().contains("Web Clip (".toLowerCase())) {
            super.setPayloadDisplayName("Web Clip (" + s + ")");
        } else {
            super.setPayloadDisplayName(s);
        }
    }

    public String getImageSourceForHTML()
    {
        // Returns null when there is no icon, so callers must handle a missing image.
        if (Icon != null && Icon.length > 0)
        {
            return "data:image/png;base64," + Base64.encodeBase64String(Icon);
        }

        return null;
    }
           

    private int getUniqueID() {
        // The same payload UUID always yields the same value, so the default data_files entry is
        // stable for a payload.
        return Math.abs(super.getPayloadUUID().hashCode());
    }
        
    public List<Integer> getData_files() {
        return data_files;
    }

    public void setData_files(List<Integer> data_files) {
        this.data_files = data_files;
    }

    public void addData_files(Integer uuid) {
        this.data_files.add(uuid);
    }
    public void addData_files(String uuid) {
        try {
            // A non-numeric value such as "abc" is replaced by this payload's own UUID-derived ID,
            // so the list always grows by one.
            this.data_files.add(Integer.parseInt(uuid));
        } catch (Exception e) {
            this.data_files.add(getUniqueID());
        }
    }
    
    @Override
    public void readObjectChangesFromRequest(HttpServletRequest request, HTMLResponse<? extends CRUDObject> response, List<Payload> certificatePayloads)
    {
        //label
        setLabel(request.getParameter(FIELD_WEB_CLIPS_LABEL + "_" + getIndex()));
        // Form fields carry the payload index as a suffix, so for index 2 the label comes from
        // FIELD_WEB_CLIPS_LABEL_2. An empty label is stored anyway, but it counts as an error and
        // flags the field on the Web Clips tab. The checkbox fields further down are true whenever
        // their parameter is present at all.
        if (getLabel().equals(""))
        {
            incrementErrorCount();
            response.addErrorToRequest(FIELD_WEB_CLIPS_LABEL + "_" + getIndex(), "", "Options", WebClip.SIDE_TAB_WEB_CLIPS, null, null);
        }

        //url
        setURL(request.getParameter(FIELD_WEB_CLIPS_URL + "_" + getIndex()));
        // URL is validated the same way as the label, with the error attached to the URL field.
        if (getURL().equals(""))
        {
            incrementErrorCount();
            response.addErrorToRequest(FIELD_WEB_CLIPS_URL + "_" + getIndex(), "", "Options", WebClip.SIDE_TAB_WEB_CLIPS, null, null);
        }

        //is removable
        setIsRemovable(request.getParameter(FIELD_WEB_CLIPS_REMOVABLE + "_" + getIndex()) != null);

        //is precomposed
        setPrecomposed(request.getParameter(WebClip.FIELD_WEB_CLIPS_PRECOMPOSED + "_" + getIndex()) != null);

        //is full screen
        setFullScreen(request.getParameter(WebClip.FIELD_WEB_CLIPS_FULLSCREEN + "_" + getIndex()) != null);
    }

    public static Triple<String,String,String> getPayloadOption()
    {
        // Returns the side tab name, the payload type and the configure field, in that order.
        return new Triple<String,String,String>(SIDE_TAB_WEB_CLIPS,PayloadType,FIELD_CONFIGURE_WEB_CLIPS);
    }

}
