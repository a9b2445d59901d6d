/*
 * Drives the settings page of the single cloud distribution point. The constructor fixes the page
 * addresses and target object, castObject gives a typed view of that shared target, the list view
 * becomes a redirect to the read view, and readObjectChangesFromRequest copies posted fields into
 * the object. Validation depends on the chosen type, adds one error per bad field, and returns
 * false at the end instead of stopping at the first error. The two static methods supply the
 * options for the type and replication select fields.
 */
package com.pelreren.jss.objects.clouddistributionpoint;

import com.pelreren.jss.frontend.HTMLResponse;
import com.pelreren.jss.frontend.InputField;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * The cloud distribution point settings page. There is only one cloud distribution point (ID 0),
 * so the list view shows it directly; it is edited, never created or deleted.
 */
public class CloudDistributionPointHTMLResponse extends HTMLResponse<CloudDistributionPoint>
{
    private static Logger jamfLog = Logger.getLogger(CloudDistributionPointHTMLResponse.class);

    /**
     * The FIELD_ values are the request parameter names read below, and TAB_GENERAL is the tab
     * every validation error is placed on.
     */
    public static final String TAB_GENERAL = "General";
    public static final String TAB_CONTENT = "Content";
    public static final String FIELD_TYPE = "FIELD_TYPE";
    public static final String FIELD_MASTER = "FIELD_MASTER";
    public static final String FIELD_USERNAME = "FIELD_USERNAME";
    public static final String FIELD_PASSWORD = "FIELD_PASSWORD";
    public static final String FIELD_DIRECTORY = "FIELD_DIRECTORY";
    public static final String FIELD_UPLOAD_URL = "FIELD_UPLOAD_URL";
    public static final String FIELD_DOWNLOAD_URL = "FIELD_DOWNLOAD_URL";
    public static final String FIELD_SECONDARY_AUTH = "FIELD_SECONDARY_AUTH";
    public static final String FIELD_SECONDARY_AUTH_STATUS_CODE = "FIELD_SECONDARY_AUTH_STATUS_CODE";
    public static final String FIELD_SECONDARY_AUTH_TTL = "FIELD_SECONDARY_AUTH_TTL";
    public static final String FIELD_SIGN_URLS = "FIELD_SIGN_URLS";
    public static final String FIELD_KEY_PAIR_ID = "FIELD_KEY_PAIR_ID";
    public static final String FIELD_EXPIRATION = "FIELD_EXPIRATION";
    public static final String FIELD_PRIVATE_KEY = "FIELD_PRIVATE_KEY";
    public static final String FIELD_REPLICATION_TYPE = "FIELD_REPLICATION_TYPE";

    /**
     * Typed alias of targetObject, set by castObject; it stays null until that runs, and
     * readObjectChangesFromRequest uses it throughout.
     */
    private CloudDistributionPoint cloudDistributionPoint;

    public CloudDistributionPointHTMLResponse()
    {
        respondToURI = "cloudDistributionPoint.html";
        // After a save the parent redirect goes to the read view (o=r) of id 0, the one point
        // there is.
        redirectParentURI = "cloudDistributionPoint.html?id=0&o=r";
        includePageListObjects = "";
        includePageCRUDForObject = "cloudDistributionPoint.jsp";
        targetObject = new CloudDistributionPoint();
        parentTabURI = "view/settings/all";
    }

    @Override
    protected void castObject()
    {
        cloudDistributionPoint = (CloudDistributionPoint) targetObject;
    }

    /**
     * There is nothing to list: the one cloud distribution point is shown instead.
     */
    @Override
    protected int prepareListView()
    {
        // The redirect is sent first, and the return code then reports it, so no list page is
        // included.
        redirectRequestToRead();
        return REDIRECT_ALREADY_SENT;
    }

    @Override
    protected int prepareObjectView()
    {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    public boolean isCloneable()
    {
        return false;
    }

    @Override
    public boolean isDeleteable()
    {
        return false;
    }

    /**
     * Reads the settings of the chosen type. Every type needs a username (user, access key ID or
     * token owner) and a container, bucket or directory; Akamai also needs its upload and download
     * addresses.
     */
    @Override
    protected boolean readObjectChangesFromRequest()
    {
        boolean ok = true;
        int typeCode;
        try
        {
            // A missing parameter is null, and parseInt throws NumberFormatException for it, so
            // absent and non-numeric input both fall back to type code 0.
            typeCode = Integer.parseInt(request.getParameter(FIELD_TYPE));
        }
        catch (NumberFormatException e)
        {
            typeCode = 0;
        }
        CloudDistributionPointType type = CloudDistributionPointType.fromTypeCode(typeCode);
        cloudDistributionPoint.setType(type);
        // Treated as a checkbox: any value, even an empty one, means master; absence means not
        // master.
        cloudDistributionPoint.setMaster(request.getParameter(FIELD_MASTER) != null);

        if (type == CloudDistributionPointType.None)
        {
            // Returning here skips every other setter, so the stored username, password, directory
            // and type-specific settings stay as they were.
            return true;
        }

        String username = StringUtils.trimToEmpty(request.getParameter(FIELD_USERNAME));
        // CloudContentManager skips the username, password and directory checks, but the trimmed
        // values are still stored.
        if (type != CloudDistributionPointType.CloudContentManager && username.isEmpty())
        {
            ok = false;
            addErrorToRequest(FIELD_USERNAME, "", TAB_GENERAL, null, null, null);
        }
        // Stored even when flagged empty; a false return does not undo the setters already applied
        // to the object.
        cloudDistributionPoint.setUsername(username);

        // The password is shown masked; a blank one keeps the stored password.
        String password = request.getParameter(FIELD_PASSWORD);
        // Unlike the other text fields the password is not trimmed, so leading or trailing spaces
        // are kept.
        if (StringUtils.isNotEmpty(password))
        {
            cloudDistributionPoint.setPassword(password);
        }
        else if (type != CloudDistributionPointType.CloudContentManager && StringUtils.isEmpty(cloudDistributionPoint.getPassword()))
        {
            ok = false;
            addErrorToRequest(FIELD_PASSWORD, "", TAB_GENERAL, null, null, null);
        }

        String directory = StringUtils.trimToEmpty(request.getParameter(FIELD_DIRECTORY));
        if (type != CloudDistributionPointType.CloudContentManager && directory.isEmpty())
        {
            ok = false;
            addErrorToRequest(FIELD_DIRECTORY, "", TAB_GENERAL, null, null, null);
        }
        cloudDistributionPoint.setDirectory(directory);

        if (type == CloudDistributionPointType.Akamai)
        {
            String uploadUrl = StringUtils.trimToEmpty(request.getParameter(FIELD_UPLOAD_URL));
            String downloadUrl = StringUtils.trimToEmpty(request.getParameter(FIELD_DOWNLOAD_URL));
            if (uploadUrl.isEmpty())
            {
                ok = false;
                addErrorToRequest(FIELD_UPLOAD_URL, "", TAB_GENERAL, null, null, null);
            }
            if (downloadUrl.isEmpty())
            {
                ok = false;
                addErrorToRequest(FIELD_DOWNLOAD_URL, "", TAB_GENERAL, null, null, null);
            }
            cloudDistributionPoint.setUploadUrl(uploadUrl);
            cloudDistributionPoint.setDownloadUrl(downloadUrl);

            // The status code and TTL are read only when this box is ticked; otherwise their
            // previous values stay on the object.
            cloudDistributionPoint.setSecondaryAuthRequired(request.getParameter(FIELD_SECONDARY_AUTH) != null);
            if (cloudDistributionPoint.isSecondaryAuthRequired())
            {
                try
                {
                    // Both parses share one try, so if the status code fails the TTL is not read,
                    // and either failure is reported on the TTL field.
                    cloudDistributionPoint.setSecondaryAuthStatusCode(Integer.parseInt(request.getParameter(FIELD_SECONDARY_AUTH_STATUS_CODE)));
                    cloudDistributionPoint.setSecondaryAuthTtl(Long.parseLong(request.getParameter(FIELD_SECONDARY_AUTH_TTL)));
                }
                catch (NumberFormatException e)
                {
                    ok = false;
                    addErrorToRequest(FIELD_SECONDARY_AUTH_TTL, "", TAB_GENERAL, null, null, null);
                }
            }
        }

        if (type == CloudDistributionPointType.AmazonS3)
        {
            // Key pair ID, private key and expiration are checked only when signing is ticked;
            // unticked, their old values are kept.
            cloudDistributionPoint.setSignUrls(request.getParameter(FIELD_SIGN_URLS) != null);
            if (cloudDistributionPoint.isSignUrls())
            {
                cloudDistributionPoint.setKeyPairId(StringUtils.trimToEmpty(request.getParameter(FIELD_KEY_PAIR_ID)));
                if (cloudDistributionPoint.getKeyPairId().isEmpty())
                {
                    ok = false;
                    addErrorToRequest(FIELD_KEY_PAIR_ID, "", TAB_GENERAL, null, null, null);
                }
                // The private key is not read from this request; this only checks that the object
                // already holds one, so signing cannot be turned on before a key is stored.
                if (cloudDistributionPoint.getPrivateKey() == null)
                {
                    ok = false;
                    addErrorToRequest(FIELD_PRIVATE_KEY, "", TAB_GENERAL, null, null, null);
                }
                try
                {
                    // A missing or non-numeric expiration is flagged and leaves the previous
                    // expiration in place.
                    cloudDistributionPoint.setExpiration(Long.parseLong(request.getParameter(FIELD_EXPIRATION)));
                }
                catch (NumberFormatException e)
                {
                    ok = false;
                    addErrorToRequest(FIELD_EXPIRATION, "", TAB_GENERAL, null, null, null);
                }
            }
        }

        // A master holds everything; any other cloud distribution point may hold chosen files only.
        if (!cloudDistributionPoint.isMaster())
        {
            try
            {
                // Only a parse failure falls back to REPLICATE_ALL; any number, in range or not,
                // is passed to getTypeForValue as it is.
                cloudDistributionPoint.setReplicationType(CloudDistributionPoint.ReplicationType.getTypeForValue(Integer.parseInt(request.getParameter(FIELD_REPLICATION_TYPE))));
            }
            catch (NumberFormatException e)
            {
                cloudDistributionPoint.setReplicationType(CloudDistributionPoint.ReplicationType.REPLICATE_ALL);
            }
        }
        else
        {
            cloudDistributionPoint.setReplicationType(CloudDistributionPoint.ReplicationType.REPLICATE_ALL);
        }

        // Logged whether or not validation passed.
        jamfLog.debug("Read cloud distribution point settings for " + type.getName());
        return ok;
    }

    /**
     * The choices of the type field.
     */
    public static InputField.SelectOptions getTypeOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (CloudDistributionPointType type : CloudDistributionPointType.values())
        {
            // Options follow the enum's declaration order, and each is keyed by the type code that
            // the type field posts and fromTypeCode reads back.
            options.addOption(type.getCode(), type.getName());
        }
        return options;
    }

    public static InputField.SelectOptions getReplicationTypeOptions()
    {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (CloudDistributionPoint.ReplicationType type : CloudDistributionPoint.ReplicationType.values())
        {
            // Option values are the numbers that getTypeForValue turns back into a replication
            // type when the form is read.
            options.addOption(type.getValue(), type.getDescription());
        }
        return options;
    }
}
