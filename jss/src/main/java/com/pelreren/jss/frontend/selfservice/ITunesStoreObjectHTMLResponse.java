/*
 * Base for self-service pages about store items identified by an adam ID. When a create request
 * carries both an adamID and a country parameter, set-up goes to a subclass hook; otherwise the
 * default set-up runs. A helper narrows a list to one adam ID and switches to the read view when
 * exactly one item is left. Static helpers find the VPP admin accounts on the app's site, then
 * look up each account's program license to build select options, license lists and a
 * device-assignment verdict.
 */
package com.pelreren.jss.frontend.selfservice;

import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDObject;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.site.Site;
import com.pelreren.jss.objects.volumepurchaseprogram.AdamIdable;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicense;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.utils.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public abstract class ITunesStoreObjectHTMLResponse<T extends AdamIdable> extends SelfServiceObjectHTMLResponse<SelfServiceObject> {
    private static Logger jamfLog = Logger.getLogger(ITunesStoreObjectHTMLResponse.class);

    public static final String PARAM_ADAM_ID_FILTER = "adamID";
    public static final String PARAM_COUNTRY_FILTER = "country";

    /**
     * Set by isDeviceBasedAssignmentAvailable: NoneAvailable for in-house apps or when no license
     * is found, Ineligible when licenses exist but none is device-assignable, and Available when
     * at least one is.
     */
    public enum DeviceAssignmentAvailability {
        Ineligible,
        NoneAvailable,
        Available
    }

    @Override
    protected int initializeCreateObject() {
        // Both parameters are required; a request with only one of them falls back to the default
        // set-up.
        if (request.getParameter(PARAM_ADAM_ID_FILTER) != null && request.getParameter(PARAM_COUNTRY_FILTER) != null) {
            String adamId = request.getParameter(PARAM_ADAM_ID_FILTER);
            String country = request.getParameter(PARAM_COUNTRY_FILTER);
            return initailizeCreateObjectFromITunes(country, adamId);
        } else {
            return super.initializeCreateObject();
        }

    }

    /**
     * @param country the requested country
     * @param adamId  the requested adam ID
     * @return the result of the create initialization
     */
    protected abstract int initailizeCreateObjectFromITunes(String country, String adamId);

    /**
     * @param iTunesStoreItems The itunes store items to filter
     * @return true if it was redirected to the read view
     */
    protected <S extends CRUDObject & AdamIdable> boolean handleAdamIdFilteringAndRedirectToReadIfNecessary(List<S> iTunesStoreItems) {
        boolean redirectedToReadView = false;

        long adamID = NumberUtils.toLong(request.getParameter(PARAM_ADAM_ID_FILTER));

        // A value that is not positive skips all filtering, leaves the list as it was, and returns
        // false.
        if (adamID > 0) {
            // Removes items from the caller's own list through the iterator, which avoids
            // ConcurrentModificationException.
            for (Iterator<S> iterator = iTunesStoreItems.iterator(); iterator.hasNext(); ) {
                AdamIdable iTunesStoreItem = iterator.next();
                if (iTunesStoreItem.getAdamId() != adamID) {
                    iterator.remove();
                }
            }

            if (currentSite != null) {
                currentSite.filterArrayList(iTunesStoreItems);
            }

            // Only a list that ends with exactly one item redirects; with zero or several items
            // the caller renders the list itself.
            if (iTunesStoreItems.size() == 1) {
                targetObject = iTunesStoreItems.get(0); // must set so navigation goes where we want it to
                redirectRequestToRead();
                redirectedToReadView = true;
            }
        }
        return redirectedToReadView;
    }

    public static InputField.SelectOptions getVppAdminAccountsAsSelectOptions(App app) {
        InputField.SelectOptions options = new InputField.SelectOptions();
        for (VPPAdminAccount vaa : getAdminAccountsForSite(app)) {
            // An account becomes an option only if it holds a license for this app's adam ID; the
            // option value is the account ID.
            VPPProgramLicense vpl = VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(app.getAdamId(), vaa.getID());
            if (vpl != null) {
                options.addOption(vaa.getID(), vaa.getName());
            }
        }
        return options;
    }

    private static List<VPPAdminAccount> getAdminAccountsForSite(App app) {
        List<VPPAdminAccount> accounts = new ArrayList<VPPAdminAccount>();

        Site site = app.getSite();

        for (VPPAdminAccount vaa : VPPAdminAccountHelper.getVppAdminAccounts()) {
            // Example: an app with a null site or NO_SITE matches accounts whose site is null or
            // NO_SITE, while an app on site S matches only accounts whose site equals S.
            boolean bothSiteless = ((site == null || site.equals(Site.NO_SITE)) && (vaa.getSite() == null || vaa.getSite().equals(Site.NO_SITE)));
            if (bothSiteless || (site != null && site.equals(vaa.getSite()))) {
                accounts.add(vaa);
            }
        }
        return accounts;
    }

    public static List<VPPProgramLicense> getVppProgramLicenses(App app) {
        List<VPPProgramLicense> results = new ArrayList<VPPProgramLicense>();

        for (VPPAdminAccount vaa : getAdminAccountsForSite(app)) {
            VPPProgramLicense vpl = VPPProgramLicenseHelper.getJoinedProgramLicenseByAdamIdAndAdminAccount(app.getAdamId(), vaa.getID());
            if (vpl != null) {
                results.add(vpl);
            }
        }

        return results;
    }

    public static DeviceAssignmentAvailability isDeviceBasedAssignmentAvailable(App app) {
        // In-house apps return before any license lookup.
        if (app.getType() == App.AppType.InHouse) {
            return DeviceAssignmentAvailability.NoneAvailable;
        }
        boolean available = false;
        boolean eligible = false;

        for (VPPAdminAccount vaa : getAdminAccountsForSite(app)) {
            VPPProgramLicense vpl = VPPProgramLicenseHelper.getSingleProgramLicenseByAdamIdAndAdminAccount(app.getAdamId(), vaa.getID());

            if (vpl != null) {
                available = true;
                // The flags build up across accounts: with two licenses, one not assignable and
                // one assignable, eligible ends true and the result is Available.
                eligible |= vpl.isDeviceAssignable();
            }
        }

        DeviceAssignmentAvailability result = DeviceAssignmentAvailability.NoneAvailable;

        if (available) {
            if (eligible) {
                result = DeviceAssignmentAvailability.Available;
            } else {
                result = DeviceAssignmentAvailability.Ineligible;
            }
        }

        return result;
    }
}
