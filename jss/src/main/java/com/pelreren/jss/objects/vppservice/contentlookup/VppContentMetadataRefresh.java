/*
 * Refreshes stored content metadata for each VPP admin account that is not expired. runnable()
 * wraps the work in a PriorityRunnable, and instance() builds the helpers and loads the account
 * list, so each run works on the accounts as they stand at that moment. refreshContentMetadata
 * skips expired accounts and passes each remaining one, with its own service helper and the shared
 * icon helper, to the license helper. The package-private constructor lets the dependencies be
 * supplied directly.
 */
package com.pelreren.jss.objects.vppservice.contentlookup;

import com.pelreren.jss.objects.attachment.IconHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPProgramLicenseHelper;
import com.pelreren.jss.objects.vppservice.VppServiceHelper;
import com.pelreren.jss.threading.PriorityRunnable;

import java.util.List;

import org.apache.log4j.Logger;

public class VppContentMetadataRefresh
{

    private static final Logger jamfLog = Logger.getLogger(VppContentMetadataRefresh.class);
    private final VPPProgramLicenseHelper licenseHelper;
    private final IconHelper iconHelper;
    private final List<VPPAdminAccount> adminAccounts;

    VppContentMetadataRefresh( VPPProgramLicenseHelper licenseHelper, IconHelper iconHelper, List<VPPAdminAccount> adminAccounts )
    {
        this.licenseHelper = licenseHelper;
        this.iconHelper = iconHelper;
        this.adminAccounts = adminAccounts;
    }

    private static VppContentMetadataRefresh instance()
    {
        VPPProgramLicenseHelper licenseHelper = new VPPProgramLicenseHelper();
        IconHelper iconHelper = new IconHelper();
        List<VPPAdminAccount> adminAccounts = VPPAdminAccountHelper.getVppAdminAccounts();
        return new VppContentMetadataRefresh(licenseHelper, iconHelper, adminAccounts);
    }

    public static PriorityRunnable runnable()
    {
        return new PriorityRunnable()
        {
            @Override
            public void run()
            {
                // instance() runs inside run(), not when runnable() is called, so the accounts are
                // loaded when the task executes rather than when it is queued.
                VppContentMetadataRefresh.instance().refreshContentMetadata();
            }
        };
    }

    void refreshContentMetadata()
    {
        for ( VPPAdminAccount adminAccount : adminAccounts )
        {
            if ( adminAccount.isExpired() )
            {
                jamfLog.debug("Skipping VPP Admin Account (id #" + adminAccount.getID() + ") because it's expired");
                continue;
            }
            // A new service helper is built for every account because it is constructed with that
            // account.
            VppServiceHelper vppServiceHelper = new VppServiceHelper(adminAccount);
            licenseHelper.refreshContentMetadata(adminAccount, vppServiceHelper, iconHelper);
        }
    }
}
