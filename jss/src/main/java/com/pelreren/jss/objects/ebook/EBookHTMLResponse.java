/*
 * Serves the eBook list and edit pages by overriding hooks of ITunesStoreObjectHTMLResponse for
 * creating from the store, listing, reading form input, custom actions and permissions. The
 * constructor fixes the page URIs and starts with a blank EBook as targetObject, and castObject
 * copies targetObject into the typed eBook field that the request-reading, action and permission
 * methods use. prepareListView gives each eBook three display values after its name and also
 * groups the books by category for the EBOOKS request attribute. readObjectChangesFromRequest
 * copies form fields into eBook, records each validation problem with addErrorToRequest under the
 * General tab, and returns false if any check failed. The static option builders supply the
 * choices for the file-type and deployment select fields.
 */
package com.pelreren.jss.objects.ebook;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.frontend.selfservice.ITunesStoreObjectHTMLResponse;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.users.migration.UserMigrationHelper;
import com.pelreren.jss.utils.HTMLEncoding;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EBookHTMLResponse extends ITunesStoreObjectHTMLResponse<EBook> {
    private static Logger jamfLog = Logger.getLogger(EBookHTMLResponse.class);

    /**
     * readObjectChangesFromRequest looks these names up among the request parameters, so renaming
     * one changes which form input is read.
     */
    public static final String TAB_GENERAL = "General";
    public static final String FIELD_DISPLAY_NAME_FOR_STORE = "FIELD_DISPLAY_NAME_FOR_STORE";
    public static final String FIELD_DISPLAY_NAME_FOR_IN_HOUSE = "FIELD_DISPLAY_NAME_FOR_IN_HOUSE";
    public static final String FIELD_URL_MANUAL = "FIELD_URL_MANUAL";
    public static final String FIELD_URL_IBOOKSTORE = "FIELD_URL_IBOOKSTORE";
    public static final String FIELD_IS_FREE = "isFree";
    public static final String FIELD_EBOOK_FILE = "FIELD_EBOOK_FILE";
    public static final String FIELD_HOSTING_LOCATION = "FIELD_HOSTING_LOCATION";
    public static final String FIELD_VERSION = "FIELD_VERSION";
    public static final String FIELD_AUTHOR = "FIELD_AUTHOR";
    public static final String FIELD_KIND = "FIELD_KIND";
    public static final String FIELD_DEPLOYMENT = "FIELD_DEPLOYMENT";
    public static final String FIELD_DEPLOY_AS_MANAGED = "FIELD_DEPLOY_AS_MANAGED";

    public static final String TAB_VPP_COMBINED = "VPP";
    public static final String TAB_VPP_DEVICE = "Device";
    public static final String FIELD_VPP_DEVICE_BASED_HEADER = "FIELD_VPP_DEVICE_BASED_HEADER";
    public static final String FIELD_ASSIGN_DEVICE_LICENSES = "FIELD_ASSIGN_DEVICE_LICENSES";
    public static final String FIELD_VPP_ADMIN_ACCOUNT = "FIELD_VPP_ADMIN_ACCOUNT";
    public static final String FIELD_VPP_DEVICE_BASED_NO_LICENSES = "FIELD_VPP_DEVICE_BASED_NO_LICENSES";
    public static final String FIELD_VPP_DEVICE_BASED_INELIGIBLE = "FIELD_VPP_DEVICE_BASED_INELIGIBLE";

    public static final String TAB_VPP = "VPP Codes";
    public static final String FIELD_UPLOAD_VPP_SPREADSHEET = "Spreadsheet";

    /**
     * Typed view of targetObject, set only by castObject and null until that runs.
     */
    EBook eBook;

    /**
     * parentTabURI is users.html when UserMigrationHelper reports that a migration has occurred,
     * otherwise mobileDevices.html.
     */
    public EBookHTMLResponse() {
        respondToURI = "eBooks.html";
        redirectParentURI = "eBooks.html";
        includePageListObjects = "eBooks.jsp";
        includePageCRUDForObject = "eBook.jsp";
        targetObject = new EBook();
        if (isWaitingOnUserMigration()) {
            parentTabURI = "users.html";
        } else {
            parentTabURI = "mobileDevices.html";
        }
    }

    @Override
    protected void init(HttpServletRequest request) {
        super.init(request);
    }

    @Override
    protected void castObject() {
        eBook = (EBook) targetObject;
    }

    /**
     * Looks the book up in the store by country and adamId. When nothing is found the user is
     * redirected to the eBook assistant and SC_TEMPORARY_REDIRECT is returned; if the redirect
     * itself fails, the error is logged and processing continues.
     */
    @Override
    protected int initailizeCreateObjectFromITunes(String country, String adamId) {
        EBook eBook;
        EBookHelper helper = new EBookHelper();
        eBook = helper.findFromAppStore(country, adamId);
        // No eBook found in the store; send the user back to the eBook assistant
        if (eBook == null) {
            try {
                response.sendRedirect(new EBookAssistant().getRespondToURI());
                return HttpServletResponse.SC_TEMPORARY_REDIRECT;
            } catch (IOException e) {
                jamfLog.error("Unable to send to mobile device app assistant");
                return CONTINUE_PROCESSING_RESPONSE;
            }
        }

        // Only targetObject changes here; the local eBook shadows the field, so the field keeps
        // its old value until castObject copies targetObject again.
        targetObject = eBook;
        return CONTINUE_PROCESSING_RESPONSE;
    }

    @Override
    protected int prepareObjectView() {
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    protected int prepareListView() {

        // --- Gather the eBooks

        List<EBook> ebooks = new ArrayList<EBook>(EBookHelper.getEBooks());
        // When this returns true the method stops with SC_TEMPORARY_REDIRECT before any list state
        // is filled.
        if (handleAdamIdFilteringAndRedirectToReadIfNecessary(ebooks))
            return HttpServletResponse.SC_TEMPORARY_REDIRECT;

        // The create link points at the eBook assistant and passes on any nav parameter in
        // URL-encoded form.
        createURL = (new EBookAssistant()).getRespondToURI();
        String nav = request.getParameter("nav");
        if (nav != null) {
            createURL += "?nav=" + HTMLEncoding.encodeURL(nav);
        }

        Map<Category, List<EBook>> categoryMap = new HashMap<Category, List<EBook>>();

        // --- Set Up the List

        listHeadings.add("Name");
        // The three headings after Name line up with the three display values pushed for each book
        // below, so every branch must add exactly three.
        listHeadings.add("Source");
        listHeadings.add("VPP Codes");
        listHeadings.add("VPP Codes Remaining");

        // Site filtering works on the copy made above, so the collection returned by
        // EBookHelper.getEBooks is not narrowed by it.
        if (currentSite != null) {
            currentSite.filterArrayList(ebooks);
        }

        for (EBook eBook : ebooks) {
            // Clearing first keeps each book at exactly three values even if its list already held
            // some.
            eBook.getDisplayFieldValues().clear();
            if (eBook.isIBookstore()) {
                eBook.getDisplayFieldValues().add(EBook.Type.IBOOKSTORE.toString());
                // Free store books show blank code counts. A paid one with a total of 10 and a
                // free count of 4 shows 10 under VPP Codes and 4 under VPP Codes Remaining.
                if (eBook.isFree()) {
                    eBook.getDisplayFieldValues().add("");
                    eBook.getDisplayFieldValues().add("");
                } else {
                    eBook.getDisplayFieldValues().add(Integer.toString(EBookHelper.getTotalCodeCountForEbook(eBook)));
                    eBook.getDisplayFieldValues().add(Integer.toString(EBookHelper.getFreeCodeCountForEbook(eBook)));
                }
            } else if (eBook.isInHouse()) {
                eBook.getDisplayFieldValues().add(EBook.Type.IN_HOUSE.toString());
                eBook.getDisplayFieldValues().add("");
                eBook.getDisplayFieldValues().add("");
            } else {
                // Books that are neither store nor in-house still get three blank values, so the
                // columns stay aligned.
                eBook.getDisplayFieldValues().add("");
                eBook.getDisplayFieldValues().add("");
                eBook.getDisplayFieldValues().add("");
            }

            // Books are grouped by getCategory(); a null category is a valid HashMap key and forms
            // its own group.
            if (categoryMap.get(eBook.getCategory()) == null) {
                categoryMap.put(eBook.getCategory(), new ArrayList<EBook>());
            }
            categoryMap.get(eBook.getCategory()).add(eBook);

            listObjects.add(eBook);
        }

        // The grouped map is exposed as the EBOOKS request attribute, next to the flat listObjects
        // list.
        request.setAttribute("EBOOKS", categoryMap);

        return INCLUDE_PAGE_LIST_OBJECTS;
    }

    @Override
    protected boolean readObjectChangesFromRequest() {
        jamfLog.debug("Updating eBook from request...");
        // Starts from the base class result and only ever turns it false. One failed check makes
        // the whole read fail, yet later fields are still copied, so the page can show every error
        // at once.
        boolean ok = super.readObjectChangesFromRequest();

        // --- Verify fields that are always present
        String fieldDisplayName = eBook.isIBookstore() ? FIELD_DISPLAY_NAME_FOR_STORE : FIELD_DISPLAY_NAME_FOR_IN_HOUSE;
        // Store books use FIELD_DISPLAY_NAME_FOR_STORE and others FIELD_DISPLAY_NAME_FOR_IN_HOUSE;
        // the same field receives both the blank-name and the Duplicate error.
        String name = request.getParameter(fieldDisplayName);
        if (StringUtils.isBlank(name)) {
            ok = false;
            addErrorToRequest(fieldDisplayName, "", TAB_GENERAL, null, null, null);
            // A blank name is stored as an empty string and other names are trimmed; the duplicate
            // check below runs in both cases.
            eBook.setName("");
        } else {
            eBook.setName(name.trim());
        }

        // Check for Duplicate Names
        if (EBookHelper.nameExists(eBook)) {
            ok = false;
            addErrorToRequest(fieldDisplayName, "Duplicate", TAB_GENERAL, null, null, null);
        }

        String url;
        // The store URL field wins whenever it is present, even if empty; the manual field is read
        // only when the store field is absent.
        if (request.getParameter(FIELD_URL_IBOOKSTORE) != null) {
            url = request.getParameter(FIELD_URL_IBOOKSTORE);
        } else {
            url = request.getParameter(FIELD_URL_MANUAL);
        }

        // A blank URL is an error only for store books. For others it leaves the existing URL in
        // place, and the in-house hosting check below may still reject it.
        if (eBook.isIBookstore() && StringUtils.isBlank(url)) {
            ok = false;
            addErrorToRequest(FIELD_URL_MANUAL, "", EBookHTMLResponse.TAB_GENERAL, null, null, null);
        } else {
            if (StringUtils.isNotBlank(url))
                eBook.setUrl(url.trim());
        }
        // Checkbox style: the parameter's presence means true and its absence false.
        eBook.setFree(request.getParameter(FIELD_IS_FREE) != null);
        eBook.setInstalledAutomatically("prompt".equals(request.getParameter(FIELD_DEPLOYMENT)));
        // Choosing prompt forces managed deployment; any other deployment value falls back to the
        // managed checkbox.
        if (eBook.isInstalledAutomatically()) {
            eBook.setDeployAsManagedEbook(true);
        } else {
            eBook.setDeployAsManagedEbook(request.getParameter(FIELD_DEPLOY_AS_MANAGED) != null);
        }

        if (request.getParameter(FIELD_AUTHOR) != null)
            eBook.setAuthor(request.getParameter(FIELD_AUTHOR));

        if (eBook.isInHouse()) {
            // The hosting location is taken from the request only while it is still
            // HOSTED_UNKNOWN, so once set it is not changed here. A missing parameter defaults to
            // external hosting, and a non-numeric one makes Integer.parseInt throw.
            if (eBook.getHostingLocation() == EBook.HOSTED_UNKNOWN) {
                if (request.getParameter(FIELD_HOSTING_LOCATION) == null) {
                    eBook.setHostingLocation(EBook.HOSTED_EXTNERALLY);
                } else {
                    eBook.setHostingLocation(Integer.parseInt(request.getParameter(EBookHTMLResponse.FIELD_HOSTING_LOCATION)));
                }
            }

            // Hosting location 0 requires a URL, 1 requires an uploaded file
            if (eBook.getHostingLocation() == EBook.HOSTED_EXTNERALLY) {
                if (eBook.getUrl() == null || eBook.getUrl().isEmpty()) {
                    ok = false;
                    addErrorToRequest(EBookHTMLResponse.FIELD_URL_MANUAL, "", EBookHTMLResponse.TAB_GENERAL, null, null, null);
                }
            } else if (eBook.getHostingLocation() == EBook.HOSTED_IN_DISTRIBUTION_SERVER) {
                if (eBook.getFileName() == null || eBook.getFileName().isEmpty()) {
                    ok = false;
                    addErrorToRequest(EBookHTMLResponse.FIELD_EBOOK_FILE, "", EBookHTMLResponse.TAB_GENERAL, null, null, null);
                }
            }

            if (eBook.isDeployAsManagedEbook()) {
                if (request.getParameter(FIELD_VERSION) != null)
                    eBook.setVersion(request.getParameter(FIELD_VERSION));

                EBook.Kind kind = EBook.Kind.UNKNOWN;
                if (request.getParameter(FIELD_KIND) != null) {
                    kind = EBook.Kind.getTypeForValue((request.getParameter(FIELD_KIND)));
                }
                // With no usable kind the form fails, and the kind is still set from the file name
                // so the page can show a best guess.
                if (kind == EBook.Kind.UNKNOWN) {
                    ok = false;
                    addErrorToRequest(FIELD_KIND, "Must specify file type", TAB_GENERAL, null, null, null);
                    eBook.setKind(EBook.Kind.getTypeByFileName(eBook.getFileName()));
                } else {
                    //Compare the filename to see if it checks out, otherwise flag a mismatch between type and extension
                    if (eBook.getHostingLocation() == EBook.HOSTED_IN_DISTRIBUTION_SERVER &&
                            (!kind.equals(EBook.Kind.getTypeByFileName(eBook.getFileName())))) {
                        ok = false;
                        addErrorToRequest(FIELD_KIND, "File type must match eBook filename extension", TAB_GENERAL, null, null, null);
                        eBook.setKind(EBook.Kind.getTypeByFileName(eBook.getFileName()));
                    } else {
                        eBook.setKind(kind);
                    }
                }
            }
        }
        return ok;
    }

    @Override
    protected int respondToCustomAction() {
        // For clearVPPCodes, all three VPP code collections are emptied and the cleared flag set.
        // The request is then read again so other edits on the form survive; its validation result
        // is ignored, and the edit page is returned for every action.
        if (userAction.equals("clearVPPCodes")) {
            eBook.getUploadedVPPCodes().clear();
            eBook.getVppCodes().clear();
            eBook.getVppCodesMap().clear();
            eBook.setVppCodesWereCleared(true);
            readObjectChangesFromRequest();
        }
        return INCLUDE_PAGE_CRUD_FOR_OBJECT;
    }

    @Override
    public int respondToAJAXRequest(Document xmldoc, org.w3c.dom.Element root) {
        // Only icon selection is handled; any other AJAX action gets SC_SERVICE_UNAVAILABLE.
        if (ajaxAction.equals("AJAX_ACTION_ICON_SELECTED")) {
            return respondToIconSelectionAjaxRequest(xmldoc, root);
        } else {
            return HttpServletResponse.SC_SERVICE_UNAVAILABLE;
        }
    }

    @Override
    public boolean isCloneable() {
        return false;
    }

    @Override
    public EBook getDeployableObject() {
        return eBook;
    }

    @Override
    public boolean isWaitingOnUserMigration() {
        return UserMigrationHelper.hasUserMigrationOccurred();
    }

    /**
     * Offers UNKNOWN first, then PDF, IBOOKS and EPUB. Leaving UNKNOWN selected fails validation
     * for in-house books deployed as managed.
     */
    public static InputField.SelectOptions getKindOptions() {
        InputField.SelectOptions options = new InputField.SelectOptions();
        options.addOption(EBook.Kind.UNKNOWN.getValue(), EBook.Kind.UNKNOWN.toString());
        options.addOption(EBook.Kind.PDF.getValue(), EBook.Kind.PDF.toString());
        options.addOption(EBook.Kind.IBOOKS.getValue(), EBook.Kind.IBOOKS.toString());
        options.addOption(EBook.Kind.EPUB.getValue(), EBook.Kind.EPUB.toString());

        return options;
    }

    public static InputField.SelectOptions getDeploymentOptions(EBook ebook) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        // The prompt option is offered only when the book has no VPP codes, so a book with codes
        // can only be made available in Self Service.
        if (ebook.getVppCodes().isEmpty()) {
            options.addOption("prompt", "Install Automatically/Prompt Users to Install (iOS only)");
        }
        options.addOption("selfservice", "Make Available in Self Service");
        return options;
    }

    @Override
    public boolean isEditable() {
        // A book flagged as deleted can be neither edited nor deleted, whatever the base class
        // allows.
        return super.isEditable() && !eBook.isDeleted();
    }

    @Override
    public boolean isDeleteable() {
        return super.isDeleteable() && !eBook.isDeleted();
    }
}
