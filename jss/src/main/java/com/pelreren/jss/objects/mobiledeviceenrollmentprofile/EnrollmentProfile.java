/*
 * Holds one mobile device enrollment profile: its general settings, site choice, user and location
 * data, purchasing data and file attachments. A profile is built either empty or from a database
 * row, and the row constructor runs init before overwriting fields with column values. The set_
 * methods apply a parsed XML body as nested name/value pairs, going from set_enrollment_profile
 * down through set_general, set_attachments and set_attachment, and a non-blank result from any of
 * them stops its caller's loop. uploadFile stores an uploaded file, links it to the profile and
 * hands data back to the page script. Whether the profile counts as a mobile device or an Apple TV
 * profile is decided only from the target OS string.
 */
package com.pelreren.jss.objects.mobiledeviceenrollmentprofile;

import com.pelreren.jss.api.APIScopeSiteUtils;
import com.pelreren.jss.api.XMLObjectPair;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.ObjectConstants;
import com.pelreren.jss.objects.attachment.FileAttachment;
import com.pelreren.jss.objects.attachment.FileAttachmentHelper;
import com.pelreren.jss.objects.inventory.LocationInformation;
import com.pelreren.jss.objects.inventory.PurchasingInformation;
import com.pelreren.jss.objects.mobiledeviceinvitation.MobileDeviceOS;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.HTMLEncoding;
import com.pelreren.jss.utils.ObjectDescriptionWriter;
import com.pelreren.jss.utils.SizeUtils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class EnrollmentProfile extends CRUDObject implements Cloneable {

    /**
     * Starts at -1 until a database row or setID gives the profile its ID.
     */
    private int id = -1;
    private String name = "";
    private String description = "";
    /**
     * Default target OS; isMobileDevice compares this string against the MobileDeviceOS values, so
     * whatever is stored here also decides isAppleTV.
     */
    private String targetiOS = MobileDeviceOS.iOS6.toString();
    boolean checkOutWhenRemoved = true;
    private String invitation = "";
    private String uuid = "";
    /**
     * Starts at Integer.MIN_VALUE until it is set from the enroll_into_site_id column or by
     * setEnrollIntoSiteID.
     */
    private int enrollIntoSiteID = Integer.MIN_VALUE;
    private boolean keepExistingSiteMembership;
    
    /**
     * Not read from the database row; it holds whatever setDevicesEnrolled last stored, else 0.
     */
    private int devicesEnrolled = 0;
    
    private boolean useIPCU = false;
    
    /**
     * Final list that uploadFile adds to; getAttachments hands out this same list, so callers can
     * change it directly.
     */
    private final List<FileAttachment> attachments = new ArrayList<>();
    private LocationInformation location = new LocationInformation();
    private PurchasingInformation purchasing = new PurchasingInformation();

    protected EnrollmentProfile() {
        init();
    }

    /**
     * Calls init first, then overwrites fields from the current row, so rs must already be
     * positioned on a row. Flag columns count as true only when they hold 1, and because getInt
     * gives 0 for SQL NULL, a null flag reads as false. Only the user and location text fields are
     * copied into location here; building, department and purchasing are not set by this
     * constructor.
     */
    protected EnrollmentProfile(ResultSet rs) throws SQLException {
        init();

        id = rs.getInt("enrollment_profile_id");
        name = rs.getString("display_name");
        
        description = rs.getString("description");
        invitation = rs.getString("invitation");
        uuid = rs.getString("uuid");
        
        targetiOS = rs.getString("target_ios");
        checkOutWhenRemoved = rs.getInt("checkout_when_removed") == 1;
        enrollIntoSiteID = rs.getInt("enroll_into_site_id");
        keepExistingSiteMembership = rs.getInt("keep_existing_site_membership")==1;
        useIPCU = rs.getInt("use_ipcu") == 1;
        
        location.setUsername(rs.getString("username"));
        location.setRealname(rs.getString("realname"));
        location.setPhone(rs.getString("phone"));
        location.setEmail(rs.getString("email"));
        location.setPosition(rs.getString("position"));
        location.setRoom(rs.getString("room"));
    }

    
    @Override
    public int getID() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setID(int id) {
        this.id = id;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public int getObjectID() {
        return ObjectConstants.TYPE_MOBILE_DEVICE_ENROLLMENT_PROFILE;
    }

    
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    

    public String getTargetiOS() {
        return targetiOS;
    }

    public void setTargetiOS(String targetiOS) {
        this.targetiOS = targetiOS;
    }

    public boolean isCheckOutWhenRemoved() {
        return checkOutWhenRemoved;
    }

    public void setCheckOutWhenRemoved(boolean checkOutWhenRemoved) {
        this.checkOutWhenRemoved = checkOutWhenRemoved;
    }

  
    public String getInvitation() {
        return invitation;
    }

    public void setInvitation(String invitation) {
        this.invitation = invitation;
    }

   
    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getDevicesEnrolled() {
        return devicesEnrolled;
    }

    public void setDevicesEnrolled(int devicesEnrolled) {
        this.devicesEnrolled = devicesEnrolled;
    }
    

    public LocationInformation getLocation() {
        return location;
    }

    public void setLocation(LocationInformation location) {
        this.location = location;
    }

    public PurchasingInformation getPurchasing() {
        return purchasing;
    }

    public void setPurchasing(PurchasingInformation purchasing) {
        this.purchasing = purchasing;
    }

    public List<FileAttachment> getAttachments() {
        return attachments;
    }

    public int getEnrollIntoSiteID() {
        return enrollIntoSiteID;
    }

    public void setEnrollIntoSiteID(int enrollIntoSiteID) {
        this.enrollIntoSiteID = enrollIntoSiteID;
    }

    public boolean isKeepExistingSiteMembership() {
        return keepExistingSiteMembership;
    }

    public void setKeepExistingSiteMembership(boolean keepExistingSiteMembership) {
        this.keepExistingSiteMembership = keepExistingSiteMembership;
    }

    /**
     * Saves the uploaded file as a new attachment, links it to this profile and adds it to the
     * in-memory list. The attachment's error text is copied into the upload stats, and the page is
     * then told to run updateEnrollmentProfileAttachments with a JSON string describing the file.
     */
    @Override
    public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
        FileAttachment attachment = new FileAttachment(fileItem);
        FileAttachmentHelper fileAttachmentHelper = SpringBridge.beans().getFileAttachmentHelper();
        fileAttachmentHelper.create(attachment, null);
        fileAttachmentHelper.assignAttachmentToObject(attachment, this);
        
        fileUploadInformation.setErrorMessage(attachment.getError());

        getAttachments().add(attachment);
        
        JSONObject jsObj = new JSONObject();
        try {
            // JSONObject.append stores each value inside a JSONArray, so every key maps to a
            // one-element array: attachmentId 42 is sent as [42], not 42. The name is
            // JavaScript-encoded and the link HTML-encoded before they reach the page script.
            jsObj.append("attachmentName", HTMLEncoding.encodeJavaScript(attachment.getName()));
            jsObj.append("attachmentUrl", HTMLEncoding.encodeHTMLIgnore(attachment.getHyperlink()));
            jsObj.append("attachmentSize", SizeUtils.bytesToDisplaySize(attachment.getFileContents().length));
            jsObj.append("attachmentUid", attachment.getUID());
            jsObj.append("attachmentId", attachment.getID());
        } catch (JSONException e) {}
        String jsParam = jsObj.toString();
        
        fileUploadInformation.setRunJavaScriptWhenDone("updateEnrollmentProfileAttachments");
        fileUploadInformation.setJavascriptParameter(jsParam);
    }
    
    

    /**
     * Lists the ID, name and site, written as HTML or plain text according to html.
     */
    @Override
    public String getObjectDescription(boolean html) {
        ObjectDescriptionWriter description = new ObjectDescriptionWriter(html);
        
        description.addAttribute("ID", id);
        description.addAttribute("Name", name, false);
        description.addAttribute("Site", getSite());
        
        return description.toString();
    }
    
    
    
    /**
     * Shared helper that applies location, purchasing and site XML to this profile.
     */
    APIScopeSiteUtils dsu = new APIScopeSiteUtils();
    
    /**
     * Applies the top-level XML sections in order, sending general, location, purchasing and
     * attachments to their setters and skipping any other tag. The loop stops at the first
     * non-blank result, which is treated as an error message. For example, [general(name=Lab),
     * location(...)] sets the name, gets an empty result back, and then goes on to location.
     */
    public String set_enrollment_profile(List<XMLObjectPair> fields) {
        String worked = "";
        for(XMLObjectPair field : fields) {
            String fieldName=field.getFirst();
            Object fieldValue=field.getSecond();
            try {
                //xml tags boilerplate    
                if("general".equals(fieldName)) {
                    // The casts are unchecked against the element type; a value that is not a List
                    // throws here, and the catch turns that into the message below.
                    worked = set_general((List<XMLObjectPair>)fieldValue);        
                } else if("location".equals(fieldName)) {
                    worked = dsu.set_location(getLocation(), (List<XMLObjectPair>)fieldValue);
                } else if("purchasing".equals(fieldName)) {
                    worked = dsu.set_purchasing(getPurchasing(), (List<XMLObjectPair>)fieldValue);
                } else if("attachments".equals(fieldName)) {
                    worked = set_attachments((List<XMLObjectPair>)fieldValue);        
                }
                if(StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked="Problem with enrollment profile";
            }   
        }
        return worked;
    }
    
    /**
     * Reads the general section. Name and description are cast to String and stored, an id tag
     * never changes the profile, and site is handed to dsu.set_site, whose non-blank result stops
     * the loop.
     */
    public String set_general(List<XMLObjectPair> fields) {
        String worked = "";
        for(XMLObjectPair field : fields) {
            String fieldName=field.getFirst();
            Object fieldValue=field.getSecond();
            try {
                //xml tags boilerplate    
                if("id".equals(fieldName)) {
                    // id is not settable
                } else if("name".equals(fieldName)) {
                    this.setName((String)fieldValue);
                } else if("description".equals(fieldName)) {
                    this.setDescription((String)fieldValue);
                } else if("site".equals(fieldName)) {
                   worked = dsu.set_site(this, (List<XMLObjectPair>)fieldValue);
                }
                if(StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked="Problem with general";
            }    
        }
        return worked;
    }
    
     /**
      * Passes each attachment child to set_attachment and stops at the first non-blank message;
      * other tags are skipped.
      */
     public String set_attachments(List<XMLObjectPair> fields) {
        String worked = "";
        for(XMLObjectPair field : fields) {
            String fieldName=field.getFirst();
            Object fieldValue=field.getSecond();
            try {
                //xml tags boilerplate    
                if("attachment".equals(fieldName)) {
                    worked = set_attachment((List<XMLObjectPair>)fieldValue);
                }
                if(StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked="Problem with attachments";
            }  
        }
        return worked;
    }
    
    /**
     * Accepts filename and uri tags without storing them, so the profile's attachments are not
     * changed through this path and the result stays empty.
     */
    public String set_attachment(List<XMLObjectPair> fields) {
        String worked = "";
        for(XMLObjectPair field : fields) {
            String fieldName=field.getFirst();
            try {
                //xml tags boilerplate    
                if("filename".equals(fieldName)) {
                    // accepted but ignored
                } else if("uri".equals(fieldName)) {
                    // accepted but ignored
                }
                if(StringUtils.isNotBlank(worked)) {
                    break;
                }
            } catch (Exception e) {
                worked="Problem with attachment";
            }
        }
        return worked;
    }


    /**
     * True for any target OS string that is not among the MobileDeviceOS values.
     */
    public boolean isAppleTV() {
        return !isMobileDevice();
    }
    
    /**
     * Collects getValue from every MobileDeviceOS constant and checks whether the target OS string
     * equals one of them; the list is rebuilt on each call.
     */
    public boolean isMobileDevice() {
        List<String> versions = new ArrayList<>();
        for (MobileDeviceOS os : MobileDeviceOS.values()) {
            versions.add(os.getValue());
        }
        
        return versions.contains(getTargetiOS());
    }

    public boolean isUseIPCU() {
        return useIPCU;
    }

    public void setUseIPCU(boolean useConfigurator) {
        this.useIPCU = useConfigurator;
    }
}
