/*
 * Builds the self service library response for a mobile device. It reloads the device, asks the
 * device helper for the apps, ebooks and configuration profiles available to it under a scoping
 * username, and turns each one into a library item. Each item built is also paired with its source
 * object in selfServiceItems. Categories are built afterwards from that list, so buildLibraryItems
 * must run before buildCategories, or every category comes out empty. Categories refer to items
 * only by id and type.
 */
package com.pelreren.jss.client.communication.actions.selfserviceios;

import com.pelreren.communication.beans.Categories;
import com.pelreren.communication.beans.CategoryItem;
import com.pelreren.communication.beans.CategoryItems;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.LibraryItem;
import com.pelreren.communication.beans.LibraryItemState;
import com.pelreren.communication.beans.LibraryItemType;
import com.pelreren.communication.beans.LibraryItems;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.SelfServiceLibraryResponse;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.frontend.iosselfservice.AvailableSelfServiceObjects;
import com.pelreren.jss.frontend.iosselfservice.AvailableSelfServiceObjects.DeployableWithStatus;
import com.pelreren.jss.frontend.iosselfservice.AvailableSelfServiceObjects.SSDeployableStatus;
import com.pelreren.jss.frontend.iosselfservice.xml.MDSSResponse;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.attachment.IconDownloadServlet;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.category.CategoryHelper;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceHelper;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Bound to the library request command; prepareResponse answers with the matching library response
 * command type.
 */
@ActionMapping(command = "com.pelreren.jamf.selfservicelibraryrequest")
public class SelfServiceLibraryAction extends ClientCommunicationAction
{
    private static Logger jamfLog = Logger.getLogger(SelfServiceLibraryAction.class);
    /**
     * Filled only as a side effect of buildLibraryItemFromSelfServiceObject, one entry per library
     * item, and read by every category during buildCategories.
     */
    private final List<SelfServiceLibraryItem> selfServiceItems = new ArrayList<SelfServiceLibraryItem>();
    /**
     * Holds the copy reloaded in processContent; the helper methods below read the request's
     * device through getMobileDevice instead.
     */
    private MobileDevice mobileDevice;

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException
    {
        jamfLog.debug("Self Service Library content processed.");

        // Looks the device up again by the request device's ID, so availability is worked out from
        // the stored record.
        mobileDevice = MobileDeviceHelper.getDefaultInstance().getDevice(getMobileDevice().getID());
        AvailableSelfServiceObjects library = MobileDeviceHelper.getDefaultInstance().getSelfServiceObjects(mobileDevice, getUsernameForScoping());

        // prepareResponse puts fresh command data and an empty library response on the shared
        // response content before it is filled.
        SelfServiceLibraryResponse response = prepareResponse().getCommandData().getSelfServiceLibrary();

        // Items first: this call fills selfServiceItems, which buildCategories below depends on.
        response.setLibraryItems(buildLibraryItems(library));
        response.setCategories(buildCategories());

        return Arrays.asList(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired()
    {
        return true;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException
    {
        // Checks are left to the shared self service verifier, with the signature result, device,
        // user and whether credentials were sent.
        SelfServiceiOSActionRequestVerifier.verify(isSignatureValid, getDevice(), getUser(), isCredentialsProvided());
    }

    private MobileDevice getMobileDevice()
    {
        return (MobileDevice) getDevice();
    }

    /**
     * Package-private and returns the same content object, so callers can go straight on to the
     * library response.
     */
    ResponseContent prepareResponse()
    {
        getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_SELFSERVICELIBRARYRESPONSE);
        getResponseContent().setCommandData(new ResponseCommandData());
        getResponseContent().getCommandData().setSelfServiceLibrary(new SelfServiceLibraryResponse());
        return getResponseContent();
    }

    /**
     * The order is Featured, then Blank, then each stored category in the order CategoryHelper
     * returns them. Each one scans every built item, so 3 items and 2 stored categories give 4
     * categories and 12 checks.
     */
    private Categories buildCategories()
    {
        Categories categories = new Categories();
        List<Category> jssCategories = CategoryHelper.getCategories();

        // Featured and Blank are fixed categories placed ahead of the stored ones; their items are
        // chosen by flags, not by association.
        com.pelreren.communication.beans.Category featured = categoryForCommFromJSSCategory(Category.FEATURED_CATEGORY);
        com.pelreren.communication.beans.Category blank = categoryForCommFromJSSCategory(Category.BLANK_CATEGORY);

        categories.getCategory().add(featured);
        categories.getCategory().add(blank);

        for (Category jssCategory : jssCategories)
        {
            com.pelreren.communication.beans.Category category = categoryForCommFromJSSCategory(jssCategory);

            categories.getCategory().add(category);
        }

        return categories;
    }

    /**
     * Copies id, name and priority, then fills the category from the items already built.
     */
    private com.pelreren.communication.beans.Category categoryForCommFromJSSCategory(Category jssCategory)
    {
        final com.pelreren.communication.beans.Category category = new com.pelreren.communication.beans.Category();
        category.setId(jssCategory.getID());
        category.setDisplayName(jssCategory.getName());
        category.setCategoryPriority(jssCategory.getPriority());
        /* populate items in category */
        addItemsToCategory(category, jssCategory, getSelfServiceItems());
        return category;
    }

    private void addItemsToCategory(final com.pelreren.communication.beans.Category category, Category jssCategory, final List<SelfServiceLibraryItem> libItems)
    {
        for (SelfServiceLibraryItem libItem : libItems)
        {
            addItemToCategory(category, jssCategory,libItem);
        }
    }

    /**
     * CategoryItems is created even when nothing matches, so every category sends a non-null,
     * possibly empty, list. For Featured, an item not flagged for the main page falls through to
     * the plain association check. Within one category the chain adds an item at most once. The
     * same item can still show up in several categories, for example in Featured and in its own
     * category.
     */
    void addItemToCategory(final com.pelreren.communication.beans.Category category, Category jssCategory, SelfServiceLibraryItem selfServiceItem)
    {
        if(category.getCategoryItems() == null){
            category.setCategoryItems(new CategoryItems());
        }
        if(jssCategory.equals(Category.FEATURED_CATEGORY) && selfServiceItem.getSelfServiceObject().isFeatureOnMainPage()){
            addItemToCategory(category, selfServiceItem.getLibraryItem());
        } else if(jssCategory.equals(Category.BLANK_CATEGORY) && !selfServiceItem.getSelfServiceObject().hasCategory()){
            addItemToCategory(category, selfServiceItem.getLibraryItem());
        } else if(selfServiceItem.getSelfServiceObject().isAssociatedWithCategory(jssCategory)){
            addItemToCategory(category, selfServiceItem.getLibraryItem());
        }
    }

    /**
     * Only id and type are copied; the client has to match them against the library items to get
     * the rest.
     */
    private void addItemToCategory(final com.pelreren.communication.beans.Category category, LibraryItem libItem)
    {
        CategoryItem categoryItem = new CategoryItem();
        categoryItem.setId(libItem.getId());
        categoryItem.setType(libItem.getType());
        category.getCategoryItems().getCategoryItem().add(categoryItem);
    }
    
    String getUsername(){
        // Null when the request carries no user.
        return (getUser() == null) ? null : getUser().getName();
    }

    /**
     * Falls back to the username in the device's location information when the request has no
     * user; it is still null when neither is set.
     */
    String getUsernameForScoping(){
        String username = getUsername();
        if (username == null && getMobileDevice().getLocationInformation() != null){
            username = getMobileDevice().getLocationInformation().getUsername();
        }
        return username;
    }
 
    /**
     * All ebooks and profiles are added. Apps are filtered: an installed or pending app is skipped
     * unless it is set to stay available after install. A skipped app never reaches
     * selfServiceItems, so it appears in no category either.
     */
    private LibraryItems buildLibraryItems(AvailableSelfServiceObjects library)
    {
        LibraryItems libItems = new LibraryItems();
 
        for(DeployableWithStatus<MobileDeviceApp> appWithStatus : library.getIosApps())
        {
            /* add if it stays available after install or it is not installed yet */
            if(appWithStatus.getDeployable().isMakeAvailableAfterInstall() || appWithStatus.getStatus() == SSDeployableStatus.NOT_INSTALLED){
                libItems.getLibraryItem().add(buildLibraryItemFromApp(appWithStatus));
            }
        }

        for(DeployableWithStatus<EBook> ebookWithStatus : library.getEbooks())
        {
            LibraryItem libItem = buildLibraryItemFromEbook(ebookWithStatus);
            MDSSResponse urlCalc = new MDSSResponse();
            // The URL is worked out into a scratch MDSSResponse, and only its url is kept as the
            // content URL; this uses getUsername, not the scoping username.
            com.pelreren.jss.objects.ebook.EBook.setURLOnTarget(ebookWithStatus.getDeployable(),urlCalc, getMobileDevice(),getUsername());
            libItem.setContentURL(urlCalc.getUrl());
            libItems.getLibraryItem().add(libItem);
        }

        for(DeployableWithStatus<IOSConfigurationProfile> dws : library.getProfiles()){
            libItems.getLibraryItem().add(buildLibraryItemFromConfigProfile(dws));
        }

        return libItems;
    }

    /**
     * Every library item is made here. The cast assumes each deployable is a SelfServiceObject.
     * The item is registered in selfServiceItems before its type is set by the caller, and the
     * entry holds the same item object, so later setters show through.
     */
    private LibraryItem buildLibraryItemFromSelfServiceObject(DeployableWithStatus<?> dws)
    {
        LibraryItem item = new LibraryItem();
        SelfServiceObject sso = (SelfServiceObject)dws.getDeployable();
        item.setId(sso.getID());
        item.setDisplayName(sso.getName());
        item.setDescription(sso.getSelfServiceDescriptionMarkdown());
        item.setState(getDeployableState(dws.getStatus()));
        getSelfServiceItems().add(new SelfServiceLibraryItem(item,sso));
        return item;
    }

    LibraryItem buildLibraryItemFromConfigProfile(DeployableWithStatus<IOSConfigurationProfile> dws)
    {
        LibraryItem libItem = buildLibraryItemFromSelfServiceObject(dws);
        libItem.setType(LibraryItemType.CONFIG_PROFILE);
        libItem.setIconURL(dws.getDeployable().getIconDownloadURL());
        return libItem;
    }

    LibraryItem buildLibraryItemFromEbook(DeployableWithStatus<EBook> dws)
    {
        // The base builder has already set the state; setting it again here gives the same value.
        LibraryItem libItem = buildLibraryItemFromSelfServiceObject(dws);
        EBook ebook = dws.getDeployable();
        libItem.setType(LibraryItemType.EBOOK);
        libItem.setIconURL(ebook.getIconDownloadURL());
        libItem.setInhouse(ebook.isInHouse());
        libItem.setManaged(ebook.isDeployAsManagedEbook());
        libItem.setState(getDeployableState(dws.getStatus()));
        return libItem;
    }

    LibraryItem buildLibraryItemFromApp(DeployableWithStatus<MobileDeviceApp> dws)
    {
        LibraryItem libItem = buildLibraryItemFromSelfServiceObject(dws);
        // A pending app maps to INSTALLING, but apps are sent as NOT_INSTALLED instead, so the
        // client never sees INSTALLING for an app.
        if (libItem.getState() == LibraryItemState.INSTALLING){
            libItem.setState(LibraryItemState.NOT_INSTALLED);
        }
        MobileDeviceApp app = dws.getDeployable();
        libItem.setType(LibraryItemType.APP);
        libItem.setManaged(app.isDeployAsManagedApp());
        libItem.setContentURL(app.getiTunesStoreURL());
        libItem.setIconURL(app.getIconURL(IconDownloadServlet.ScalingSize.IOSSELFSERVICEAPP));
        // In-house is taken from the app type rather than from a flag on the app.
        libItem.setInhouse(dws.getDeployable().getType() == App.AppType.InHouse);
        return libItem;
    }

    /**
     * Only INSTALLED, UPDATE_NEEDED and PENDING map to other states; NOT_INSTALLED, any other
     * value and null all become NOT_INSTALLED.
     */
    private LibraryItemState getDeployableState(AvailableSelfServiceObjects.SSDeployableStatus ssDeployableStatus)
    {
        if (ssDeployableStatus == AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED)
            return LibraryItemState.INSTALLED;
        else if (ssDeployableStatus == AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED)
            return LibraryItemState.UPDATE_NEEDED;
        else if (ssDeployableStatus == AvailableSelfServiceObjects.SSDeployableStatus.PENDING)
            return LibraryItemState.INSTALLING;
        else
            return LibraryItemState.NOT_INSTALLED;
    }

    /**
     * Returns the live list, so callers that add to it also change what categories see.
     */
    public List<SelfServiceLibraryItem> getSelfServiceItems()
    {
        return selfServiceItems;
    }
}
