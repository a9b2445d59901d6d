/*
 * Handles a legacy admin client's bulk save request: it authenticates the caller, checks
 * admin-save privileges, then reads parallel arrays of form parameters and creates, updates or
 * deletes packages, scripts, printers, dock items, categories and imaging configurations. Each
 * kind is handled only when its ID parameter is present, and index i of every array for that kind
 * describes the same object. Saves run first in a fixed order (packages, scripts, printers, dock
 * items, groups, configurations), then deletions, then the script-migration flag. A failure on one
 * object is caught so the rest of the batch continues, and its message goes into the session
 * attribute lastError, which each later failure overwrites.
 */
package com.pelreren.jss.client.communication.legacy.remote;

import com.pelreren.jss.exceptions.authentication.InvalidLoginParameters;
import com.pelreren.jss.objects.category.Category;
import com.pelreren.jss.objects.client.imaging.Configuration;
import com.pelreren.jss.objects.client.imaging.ConfigurationHelper;
import com.pelreren.jss.objects.client.imaging.PartitionForImaging;
import com.pelreren.jss.objects.directorybinding.DirectoryBindingHelper;
import com.pelreren.jss.objects.distributiontechnology.DistributionTechnologySettingsHelper;
import com.pelreren.jss.objects.dockitem.DockItem;
import com.pelreren.jss.objects.dockitem.DockItemHelper;
import com.pelreren.jss.objects.packages.OSInstallerCategory;
import com.pelreren.jss.objects.packages.OSInstallerItem;
import com.pelreren.jss.objects.packages.PackageHelper;
import com.pelreren.jss.objects.packages.Payload;
import com.pelreren.jss.objects.printer.Printer;
import com.pelreren.jss.objects.printer.PrinterHelper;
import com.pelreren.jss.objects.privilege.PrivilegeHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.script.ScriptHelper;
import com.pelreren.jss.objects.user.Account;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.spring.SpringBridge;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.OutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

/**
 * Request action whose whole work happens in process; the success and failWhale hooks add nothing
 * to the response.
 */
public class CasperAdminSaveXML extends Action
{
    /**
     * Receives authentication failures and per-object save errors; many deletion failures are only
     * recorded in the session, not logged here.
     */
    private static final Logger jamfLog = Logger.getLogger(CasperAdminSaveXML.class);
    /**
     * Applies every change carried in one request and returns result, which starts false and is
     * never reassigned, so the return value is false both after a completed batch and after a
     * rejected login. Nothing is written to the response on the save path; problems are reported
     * only through the lastError session attribute.
     */
    @Override
    public boolean process(HttpServletRequest request, HttpServletResponse response)
    {
        // Fetched once and reused twice: for loading printers being saved and for looking up
        // printers attached to configurations.
        PrinterHelper printerHelper = SpringBridge.beans().getPrinterHelper();
        Account user = null;
        try {
            // Authentication can fail in two ways: by throwing InvalidLoginParameters, which is
            // logged and leaves user null, or by returning null; both end in the rejection below.
            user = AccountHelper.authenticate(request, AccountHelper.UserLoginType.LEGACYCLIENTCOMMUNICATION, false);
        } catch (InvalidLoginParameters e1) {
            jamfLog.error("Error authenticating", e1);
        }
        // One check covers an unknown login and a known user without admin-save privileges, and
        // both get the same "Bad username or password" reply, so the caller cannot tell them
        // apart.
        if (user == null || !PrivilegeHelper.hasAdminSavePrivileges(user))
        {
            XMLError err = new XMLError();
            err.ShowError(request, response, "Bad username or password");
            return false;
        }
        // The session is where every per-object error message is stored, since the response body
        // is never used to report them.
        HttpSession session = request.getSession();
        boolean result = false;
        // The payload and OS-choice arrays start empty rather than null so the per-package loops
        // run zero times when the client sent no such rows.
        String[] plPids = new String[]{};
        String[] plCodes = new String[]{};
        String[] plLongnames = new String[]{};
        String[] plShortnames = new String[]{};
        String[] plVersion = new String[]{};
        boolean havePayloads = false;
        // Only the parent-ID parameter is tested; if it is present but a companion such as
        // payloadCode is absent, getParameterValues returns null for that one and the matching row
        // is later skipped silently by the inner catch.
        if (request.getParameter("payloadParentID") != null)
        {
           // Payload rows are read once here and then matched against every package in the loop
           // below, rather than being grouped per package up front.
           havePayloads = true;
           plPids = request.getParameterValues("payloadParentID");
           plCodes = request.getParameterValues("payloadCode");
           plLongnames = request.getParameterValues("payloadLongName");
           plShortnames = request.getParameterValues("payloadShortName");
           plVersion = request.getParameterValues("payloadVersion");
        }
        String[] osCategoryPids = new String[]{};
        String[] osCategoryLabels = new String[]{};
        String[] osCategoryDescriptions = new String[]{};
        String[] osCategoryValues = new String[]{};
        String[] osCategoryVisibles = new String[]{};
        String[] osCategoryEnables = new String[]{};
        
        String[] osItemPids = new String[]{};
        String[] osItemCategoryLabels = new String[]{};
        String[] osItemLabels = new String[]{};
        String[] osItemDescriptions = new String[]{};
        String[] osItemValues = new String[]{};
        String[] osItemVisibles = new String[]{};
        String[] osItemEnables = new String[]{};
        // Category rows are read only when osChoiceCategoryParentID is present, and item rows only
        // inside that branch, so item rows sent without any category rows are ignored.
        boolean haveOSCategories = false;
        if (request.getParameter("osChoiceCategoryParentID") != null)
        {
           haveOSCategories = true;
           osCategoryPids = request.getParameterValues("osChoiceCategoryParentID");
           osCategoryLabels = request.getParameterValues("osChoiceCategoryLabel");
           osCategoryDescriptions = request.getParameterValues("osChoiceCategoryDescription");
           osCategoryValues = request.getParameterValues("osChoiceCategoryValue");
           osCategoryVisibles = request.getParameterValues("osChoiceCategoryVisible");
           osCategoryEnables = request.getParameterValues("osChoiceCategoryEnabled");
           
           // Items are nested under the category branch because each item must later find a
           // category of the same package by label.
           if (request.getParameter("osChoiceItemParentID") != null)
           {
               osItemPids = request.getParameterValues("osChoiceItemParentID");
               osItemCategoryLabels = request.getParameterValues("osChoiceItemCategoryLabel");
               osItemLabels = request.getParameterValues("osChoiceItemLabel");
               osItemDescriptions = request.getParameterValues("osChoiceItemDescription");
               osItemValues = request.getParameterValues("osChoiceItemValue");
               osItemVisibles = request.getParameterValues("osChoiceItemVisible");
               osItemEnables = request.getParameterValues("osChoiceItemEnabled");
           }
        }
        
        // Package rows: packageID[i], packageName[i], packageFileName[i] and so on all describe
        // the i-th package, so every array must be at least as long as packageID or the later rows
        // fail with an index error.
        if (request.getParameter("packageID") != null)
        {
            // getParameterValues returns null for any absent parameter, so one missing field makes
            // every package in this batch fail at its first use of that array, each failure being
            // caught and stored as lastError.
            String[] pids = request.getParameterValues("packageID");
            String[] pbootVolumeRequired = request.getParameterValues("bootVolumeRequired");
            String[] pnames = request.getParameterValues("packageName");
            String[] pfiles = request.getParameterValues("packageFileName");
            String[] pgids = request.getParameterValues("packageGroupID");
            String[] ppriorities = request.getParameterValues("packagePriority");
            String[] pinfo = request.getParameterValues("packageInfo");
            String[] pnotes = request.getParameterValues("packageNotes");
            String[] pformat = request.getParameterValues("packageFormat");
            String[] psize = request.getParameterValues("packageSize");
            String[] pfut = request.getParameterValues("fut");
            String[] pfeu = request.getParameterValues("feu");
            String[] prequirements = request.getParameterValues("packageRequirements");
            String[] pifswu = request.getParameterValues("ifswu");
            String[] preboot = request.getParameterValues("reboot");
            String[] puninstall = request.getParameterValues("uninstall");
            String[] pProc = request.getParameterValues("packageRequiredProcessor");
            String[] pSwap = request.getParameterValues("packageSwitchWithPackageID");
            String[] pChecksum = request.getParameterValues("checksum");
            String[] pHealAction = request.getParameterValues("selfHealingAction");
            String[] pHealNotify = request.getParameterValues("selfHealingNotify");
            String[] pAdobeInstall = request.getParameterValues("adobeInstall");
            String[] pAdobeUpdater = request.getParameterValues("adobeUpdater");
            String[] pAdobeInstallerImage = request.getParameterValues("adobeInstallerImage");
            String[] pSerialNumber = request.getParameterValues("packageSerialNumber");
            String[] pAdobeInstallerImageID = request.getParameterValues("parentPackageID");
            String[] pBasePath = request.getParameterValues("basePath");
            String[] pIgnoreConflicts = request.getParameterValues("ignoreConflictingProcesses");
            String[] pSuppressFromDock = request.getParameterValues("suppressFromDock");
            String[] pSuppressEULA = request.getParameterValues("suppressEULA");
            String[] pSuppressRegistration = request.getParameterValues("suppressRegistration");
            String[] pSuppressUpdates = request.getParameterValues("suppressUpdates");
            String[] pInstallLanguages = request.getParameterValues("installLanguage");
            String[] pOSInstall = request.getParameterValues("osInstall");
            String[] pOSInstallerVersion = request.getParameterValues("osInstallerVersion");
            // Each package is handled in its own try, so a bad row (non-numeric priority, missing
            // flag, index out of range) skips only that package and the loop moves on.
            for (int cnt = 0; cnt < pids.length; cnt++)
            {
                try
                {
                    // An existing package is updated in place; when none exists, a new one is
                    // created with the ID sent by the client, so the client, not the server,
                    // chooses IDs for new packages.
                    com.pelreren.jss.objects.packages.Package p = PackageHelper.getPackageByID(Integer.parseInt(pids[cnt]));
                    if (p == null)
                    {
                        p = new com.pelreren.jss.objects.packages.Package();
                        p.setID(Integer.parseInt(pids[cnt]));
                    }
                    p.setName(pnames[cnt]);
                    p.setFileName(pfiles[cnt]);
                    // Numeric fields go through Integer.parseInt, so a blank or non-numeric
                    // priority, category, swap ID or parent ID throws NumberFormatException and
                    // the whole package is skipped before save.
                    p.setPriority(Integer.parseInt(ppriorities[cnt]));
                    p.setInfo(pinfo[cnt]);
                    p.setNotes(pnotes[cnt]);
                    p.setFormat(pformat[cnt]);
                    p.setSize(psize[cnt]);
                    p.setCategoryID(Integer.parseInt(pgids[cnt]));
                    p.setOsRequirements(prequirements[cnt]);
                    // Boolean fields are true only for the exact lowercase string "true"; "TRUE",
                    // "1" or "yes" all give false, and a null element throws and skips the
                    // package.
                    p.setFillUserTemplate((pfut[cnt].equals("true")));
                    p.setBootVolumeRequired((pbootVolumeRequired[cnt].equals("true")));
                    p.setFillExistingUsers((pfeu[cnt].equals("true")));
                    p.setIfSWU((pifswu[cnt].equals("true")));
                    p.setUninstall((puninstall[cnt].equals("true")));
                    p.setRebootRequired((preboot[cnt].equals("true")));
                    p.setRequiredProcessor(pProc[cnt]);
                    // The swap and parent package IDs are stored as given with no lookup, so they
                    // need not name a package that exists.
                    p.setSwitchWithPackageID(Integer.parseInt(pSwap[cnt]));
                    p.setMD5(pChecksum[cnt]);
                    p.setSelfHealingAction(pHealAction[cnt]);
                    p.setSelfHealNotify((pHealNotify[cnt].equals("true")));
                    p.setAdobeInstall((pAdobeInstall[cnt].equals("true")));
                    p.setAdobeInstallerImage((pAdobeInstallerImage[cnt].equals("true")));
                    p.setAdobeUpdater((pAdobeUpdater[cnt].equals("true")));
                    p.setSerialNumber(pSerialNumber[cnt]);
                    p.setParentPackageID(Integer.parseInt(pAdobeInstallerImageID[cnt]));
                    p.setBasePath(pBasePath[cnt]);
                    p.setIgnoreConflicts((pIgnoreConflicts[cnt].equals("true")));
                    p.setSuppressFromDock((pSuppressFromDock[cnt].equals("true")));
                    p.setSuppressEULA((pSuppressEULA[cnt].equals("true")));
                    p.setSuppressRegistration((pSuppressRegistration[cnt].equals("true")));
                    p.setSuppressUpdates((pSuppressUpdates[cnt].equals("true")));
                    p.setInstallLanguage(pInstallLanguages[cnt]);
                    p.setOSInstall((pOSInstall[cnt].equals("true")));
                    p.setOSInstallerVersion(pOSInstallerVersion[cnt]);
                    
                    // Clearing before refilling makes the request's rows the package's complete
                    // payload list: a package sent with no matching payload rows ends up with none
                    // when saved.
                    p.getPayloads().clear();
                    if (havePayloads)
                    {
                        // Linear scan of all payload rows for each package; a row belongs to this
                        // package when its payloadParentID parses to the same ID, e.g. parent "12"
                        // attaches to package 12 only.
                        for (int cnt2 = 0; cnt2 < plPids.length; cnt2++)
                        {
                            try
                            {
                                // A row whose parent ID does not parse, or whose companion array
                                // is short or null, throws into the empty catch and is dropped
                                // without any log or lastError entry.
                                if (Integer.parseInt(plPids[cnt2]) == p.getID())
                                {
                                    Payload pl = new Payload();
                                    pl.setPackageID(p.getID());
                                    pl.setAdobeCode(plCodes[cnt2]);
                                    pl.setLongName(plLongnames[cnt2]);
                                    pl.setShortName(plShortnames[cnt2]);
                                    pl.setVersion(plVersion[cnt2]);
                                    p.getPayloads().add(pl);
                                }
                            } catch(Exception e) { }
                            
                        }
                    }
                    
                    // Like payloads, the OS-installer categories are rebuilt from scratch each
                    // save, so omitting them from the request removes them.
                    p.getOsInstallerCategories().clear();
                    if (haveOSCategories)
                    {
                        // Categories are matched to this package by parsed parent ID, the same way
                        // payloads are.
                        for (int cnt2 = 0; cnt2 < osCategoryPids.length; cnt2++)
                        {
                            try
                            {
                                if (Integer.parseInt(osCategoryPids[cnt2]) == p.getID())
                                {
                                    OSInstallerCategory osic = new OSInstallerCategory();
                                    osic.setPackageID(p.getID());
                                    osic.setDescription(osCategoryDescriptions[cnt2]);
                                    osic.setLabel(osCategoryLabels[cnt2]);
                                    // Enabled, value and visible are each true only for the exact
                                    // string "true".
                                    osic.setEnabled(osCategoryEnables[cnt2].equals("true"));
                                    osic.setValue(osCategoryValues[cnt2].equals("true"));
                                    osic.setVisible(osCategoryVisibles[cnt2].equals("true"));
                                    p.getOsInstallerCategories().add(osic);
                                }
                            } catch(Exception e) { }
                            
                        }
               
                        // Items are attached only after all of this package's categories are
                        // built, because each item looks for its category in the list just filled.
                        for (int cnt2 = 0; cnt2 < osItemPids.length; cnt2++)
                        {
                            try
                            {
                                // Only items whose parent ID equals this package's ID are
                                // considered, so an item cannot reach a category of another
                                // package even if the labels match.
                                if (Integer.parseInt(osItemPids[cnt2]) == p.getID())
                                {
                                    // items attach to the category whose label matches
                                    for(OSInstallerCategory cat : p.getOsInstallerCategories()) {

                                        // Matching ignores case, so item label "Options" finds
                                        // category "options"; if two categories share a label, a
                                        // separate item object is added to each, and an item with
                                        // no matching label is dropped. A category with a null
                                        // label throws here and drops the item silently.
                                        if (cat.getLabel().equalsIgnoreCase(osItemCategoryLabels[cnt2]))
                                        {
                                            OSInstallerItem osii = new OSInstallerItem();
                                            osii.setDescription(osItemDescriptions[cnt2]);
                                            osii.setLabel(osItemLabels[cnt2]);
                                            osii.setEnabled(osItemEnables[cnt2].equals("true"));
                                            osii.setValue(osItemValues[cnt2].equals("true"));
                                            osii.setVisible(osItemVisibles[cnt2].equals("true"));
                                            cat.getItems().add(osii);
                                        }
                                    }
                                }
                            } catch(Exception e) { }
                            
                        }
                    }
                    // Saved only after the payload and OS-choice lists are rebuilt, so all are
                    // persisted together with the updated fields.
                    p.save(user);
                }
                catch(Exception e)
                {
                    // Package failures are put into the session but not logged, unlike scripts,
                    // printers and dock items below.
                    session.setAttribute("lastError","Parsing Packages: "+e.toString());
                }
            }
        }
        // Script rows follow the same parallel-array layout as packages, keyed by scriptID.
        if (request.getParameter("scriptID") != null)
        {
            String[] sids = request.getParameterValues("scriptID");
            String[] snames = request.getParameterValues("scriptName");
            String[] sfiles = request.getParameterValues("scriptFileName");
            String[] sgids = request.getParameterValues("scriptGroupID");
            String[] spriorities = request.getParameterValues("scriptPriority");
            String[] sinfo = request.getParameterValues("scriptInfo");
            String[] snotes = request.getParameterValues("scriptNotes");
            String[] sparameter1 = request.getParameterValues("scriptParameter1");
            String[] sparameter2 = request.getParameterValues("scriptParameter2");
            String[] sparameter3 = request.getParameterValues("scriptParameter3");
            String[] sparameter4 = request.getParameterValues("scriptParameter4");
            String[] sparameter5 = request.getParameterValues("scriptParameter5");
            String[] sparameter6 = request.getParameterValues("scriptParameter6");
            String[] sparameter7 = request.getParameterValues("scriptParameter7");
            String[] sparameter8 = request.getParameterValues("scriptParameter8");
            String[] srequirements = request.getParameterValues("scriptRequirements");
            
            // One failing script, such as a non-numeric scriptGroupID, is logged and skipped while
            // the rest continue.
            for (int cnt = 0; cnt < sids.length; cnt++)
            {
                try
                {
                    // A script that does not exist yet is created with the ID from the request, as
                    // packages are.
                    Script s = ScriptHelper.getScriptByID(Integer.parseInt(sids[cnt]));
                    if (s == null)
                    {
                        s = new Script();
                        s.setID(Integer.parseInt(sids[cnt]));
                    }
                    s.setName(snames[cnt]);
                    s.setFileName(sfiles[cnt]);
                    // Priority is passed as the raw string, while the category ID below must parse
                    // as an integer.
                    s.setPriority(spriorities[cnt]);
                    s.setInfo(sinfo[cnt]);
                    s.setNotes(snotes[cnt]);
                    // All eight parameter arrays are required; if any is absent, every script in
                    // the batch fails on the null array.
                    s.setParameter1(sparameter1[cnt]);
                    s.setParameter2(sparameter2[cnt]);
                    s.setParameter3(sparameter3[cnt]);
                    s.setParameter4(sparameter4[cnt]);
                    s.setParameter5(sparameter5[cnt]);
                    s.setParameter6(sparameter6[cnt]);
                    s.setParameter7(sparameter7[cnt]);
                    s.setParameter8(sparameter8[cnt]);
                    s.setOsRequirements(srequirements[cnt]);
                    // Category ID is set last, so a bad value here still aborts before save and
                    // none of the fields set above are persisted.
                    s.setCategoryID(Integer.parseInt(sgids[cnt]));
                    s.save(user);
                }
                catch (Exception e)
                {
                    jamfLog.error("Error saving script", e);
                    session.setAttribute("lastError","Parsing Scripts: "+e.toString());
                }
            }
        }
        // Printer rows follow the same parallel-array layout, keyed by printerID.
        if (request.getParameter("printerID") != null)
        {
            String[] prids = request.getParameterValues("printerID");
            String[] prcupsnames = request.getParameterValues("printerCupsName");
            String[] prdeviceuris = request.getParameterValues("printerDeviceURI");
            String[] prdisplaynames = request.getParameterValues("printerDisplayName");
            String[] prmodels = request.getParameterValues("printerModel");
            String[] prpppds = request.getParameterValues("printerPPD");
            String[] prlocations = request.getParameterValues("printerLocation");
            String[] prgroupids = request.getParameterValues("printerGroupID");
            String[] prdefault = request.getParameterValues("printerDefault");
            String[] prnotes = request.getParameterValues("printerNotes");
            String[] prinfos = request.getParameterValues("printerInfo");
            String[] prrequirements = request.getParameterValues("printerRequirements");
            String[] prcontents;
            boolean hasContents = false;

            // prcontents is only read when hasContents is true, so this default assignment from
            // printerPPD has no effect on what is saved.
            prcontents = request.getParameterValues("printerPPD");
            // Contents are optional as a whole: when printerContents is absent, no printer gets
            // new contents and a loaded printer keeps its existing ones.
            if (request.getParameter("printerContents") != null) {
                prcontents = request.getParameterValues("printerContents");
                hasContents = true;
            }

            for (int cnt = 0; cnt < prids.length; cnt++)
            {
            	try
            	{
            		// Uses the helper fetched at the start of process; unknown IDs get a new
            		// printer with the client-sent ID.
            		Printer pr = printerHelper.getPrinterByID(Integer.parseInt(prids[cnt]));
            		if (pr == null)
            		{
            			pr = new Printer();
                    	pr.setID(Integer.parseInt(prids[cnt]));
					}
                    pr.setName(prdisplaynames[cnt]);
                    pr.setCupsName(prcupsnames[cnt]);
                    pr.setDeviceURI(prdeviceuris[cnt]);
                    pr.setModel(prmodels[cnt]);
                    pr.setPPD(prpppds[cnt]);
                    pr.setLocation(prlocations[cnt]);
                    pr.setNotes(prnotes[cnt]);
                    pr.setInfo(prinfos[cnt]);
                    pr.setOsRequirements(prrequirements[cnt]);
                    pr.setCategoryID(Integer.parseInt(prgroupids[cnt]));

                    // Default printer is set only for the exact string "true"; any other value,
                    // including "True", clears it.
                    if(prdefault[cnt].equals("true") ) {
                        pr.setMakeDefault(true);
                    } else {
                        pr.setMakeDefault(false);
                    }

                    // When printerContents is sent, every printer row needs a base64 value at its
                    // index; a decoding error or a short array skips that printer before save.
                    if(hasContents == true) {
                        pr.setContents(EncodingUtils.base64Decode(prcontents[cnt]));
                    }
                    pr.save(user);
                }
                catch(Exception e)
                {
                    jamfLog.error("Error saving printer", e);
                    session.setAttribute("lastError","Parsing Printers: "+e.toString());
                }
            }
        }
        // Dock item rows are keyed by dockItemID with name, type, path and contents at the same
        // index.
        if (request.getParameter("dockItemID") != null)
        {
            String[] dids = request.getParameterValues("dockItemID");
            String[] dnames = request.getParameterValues("dockItemName");
            String[] dtypes = request.getParameterValues("dockItemType");
            String[] dpaths = request.getParameterValues("dockItemPath");
            String[] dcontents = request.getParameterValues("dockItemContents");

            for (int cnt = 0; cnt < dids.length; cnt++)
            {
                try
                {
                    // The helper is fetched from the Spring bridge on every row rather than once
                    // before the loop.
                    DockItemHelper dockItemHelper = SpringBridge.beans().getDockItemHelper();
                    DockItem d = dockItemHelper.getDockItemByID(Integer.parseInt(dids[cnt]));
                    if (d == null)
                    {
                        d = new DockItem();
                        d.setID(Integer.parseInt(dids[cnt]));
                    }
                    d.setName(dnames[cnt]);
                    d.setType(dtypes[cnt]);
                    d.setPath(dpaths[cnt]);
                    // Contents are stored as the raw parameter string, with no base64 decoding as
                    // is done for printers.
                    d.setContents(dcontents[cnt]);
                    
                    
                    d.save(user);
                }
                catch(Exception e)
                {
                    jamfLog.error("Error saving dock item", e);
                    session.setAttribute("lastError","Parsing Dock Item: "+e.toString());
                }
            }
        }
        
        // Category rows are keyed by groupID; a group here is saved as a Category.
        if (request.getParameter("groupID") != null)
        {
            String[] gids = request.getParameterValues("groupID");
            String[] gnames = request.getParameterValues("groupName");
            String[] gpriorities = request.getParameterValues("groupPriority");

            for (int cnt = 0; cnt < gids.length; cnt++)
            {
                try
                {
                    // A fresh Category is always built from the request, never loaded, so only the
                    // ID, name and optional priority sent here are set before save.
                    Category cat = new Category();

                    cat.setID(Integer.parseInt(gids[cnt]));
                    cat.setName(gnames[cnt]);
                    // Priority is applied only when that element is not null; a present but
                    // non-numeric value throws and skips the group.
                    if (gpriorities[cnt] != null) {
                        cat.setPriority(Integer.parseInt(gpriorities[cnt]));
                    }
                    cat.save(user);
                }
                catch(Exception e)
                {
                    jamfLog.error("Error saving group", e);
                    session.setAttribute("lastError","Parsing Groups: "+e.toString());
                }
            }
        }
        // Imaging configurations are processed after packages, scripts and printers in this same
        // request, and pull in packages, scripts, printers, bindings and partitions by ID.
        if (request.getParameter("configurationID") != null)
        {
            String[] cids = request.getParameterValues("configurationID");
            String[] cnames = request.getParameterValues("configurationName");
            String[] cparents = request.getParameterValues("configurationParentConfiguration");
            String[] cdescriptions = request.getParameterValues("configurationDescription");
            String[] cLdapIDs = request.getParameterValues("configurationAdBindingID");
            String[] csshusernames = request.getParameterValues("configurationSshUsername");
            String[] csshpasswords = request.getParameterValues("configurationSshPassword");
            String[] chomepages = request.getParameterValues("configurationHomepage");
            String[] ccreateaccounts = request.getParameterValues("configurationCreateAccount");
            String[] chideaccounts = request.getParameterValues("configurationHideAccount");
            String[] csecuressh = request.getParameterValues("configurationSecureSSH");
            
            for (int cnt = 0; cnt < cids.length; cnt++)
            {
                try
                {
                    // Existing configurations are found through the map from ConfigurationHelper,
                    // keyed by the parsed ID; a miss creates a new one with the client-sent ID.
                    Configuration c = ConfigurationHelper.getConfigurationsMap().get(Integer.parseInt(cids[cnt]));
                    if (c == null)
                    {
                        c = new Configuration();
                        c.setID(Integer.parseInt(cids[cnt]));
                    }
                    c.setName(cnames[cnt]);
                    // The parent configuration ID must parse as an integer, or this configuration
                    // is skipped.
                    c.setParentConfigID(Integer.parseInt(cparents[cnt]));
                    
                    // These fields sit in their own try with an empty catch, so a missing SSH,
                    // homepage or account array does not stop the save; fields assigned before the
                    // failing one stay set and the rest keep their prior values.
                    try
                    {
                        c.setSshUsername(csshusernames[cnt]);
                        c.setSshPassword(csshpasswords[cnt]);
                        c.setHomepage(chomepages[cnt]);
                        c.setCreateIfNeeded((ccreateaccounts[cnt].equals("true")));
                        c.setHide((chideaccounts[cnt].equals("true")));
                        c.setSecureSSH((csecuressh[cnt].equals("true")));
                    }
                    catch(Exception e) { }
                    // Description is outside that inner try, so a missing configurationDescription
                    // array aborts this configuration.
                    c.setDescription(cdescriptions[cnt]);
                    
                    // Each linked list is cleared before refilling, so the request's
                    // per-configuration ID lists fully replace what the configuration had.
                    c.getPackages().clear();
                    // Linked-object parameter names embed the configuration ID; for ID 7 the
                    // packages arrive as configuration7PackageID, the scripts as
                    // configuration7ScriptID and so on.
                    if (request.getParameter("configuration"+Integer.toString(c.getID())+"PackageID") != null)
                    {
                        String[] cpids = request.getParameterValues("configuration"+Integer.toString(c.getID())+"PackageID");
                        for (int cnt2 = 0; cnt2 < cpids.length; cnt2++)
                        {
                            try
                            {
                                // Packages are looked up by the raw string ID; a failed lookup is
                                // logged and recorded but only that entry is skipped.
                                c.getPackages().add(PackageHelper.getDetailedPackageByID(cpids[cnt2]));
                            }
                            catch(Exception e)
                            {
                                jamfLog.error("Error setting package on config", e);
                                session.setAttribute("lastError", "Looking Up Package for Config: "+e.toString());
                            }
                        }
                    }
                    
                    c.getScripts().clear();
                    if (request.getParameter("configuration"+Integer.toString(c.getID())+"ScriptID") != null)
                    {
                        String[] csids = request.getParameterValues("configuration"+Integer.toString(c.getID())+"ScriptID");
                        for (int cnt2 = 0; cnt2 < csids.length; cnt2++)
                        {
                            try
                            {
                                // Script IDs are parsed and looked up one by one; a non-numeric ID
                                // skips just that script.
                                c.getScripts().add(ScriptHelper.getScriptByID(Integer.parseInt(csids[cnt2])));
                            }
                            catch(Exception e)
                            {
                                jamfLog.error("Error setting script on config", e);
                                session.setAttribute("lastError","Looking Up Script for Config: "+e.toString());
                            }
                        }
                    }
                    
                    c.getPrinters().clear();
                    if (request.getParameter("configuration"+Integer.toString(c.getID())+"PrinterID") != null)
                    {
                        String[] cprids = request.getParameterValues("configuration"+Integer.toString(c.getID())+"PrinterID");
                        for (int cnt2 = 0; cnt2 < cprids.length; cnt2++)
                        {
                            try
                            {
                                // Printer lookups reuse the helper fetched at the top of process.
                                c.getPrinters().add(printerHelper.getPrinterByID(Integer.parseInt(cprids[cnt2])));
                            }
                            catch(Exception e)
                            {
                                jamfLog.error("Error setting printer on config", e);
                                session.setAttribute("lastError","Looking Up Printer for Config: "+e.toString());
                            }
                        }
                    }
                    
                    c.getDirectoryBindings().clear();
                    if (request.getParameter("configuration"+Integer.toString(c.getID())+"BindingID") != null)
                    {
                        String[] cbids = request.getParameterValues("configuration"+Integer.toString(c.getID())+"BindingID");
                        for (int cnt2 = 0; cnt2 < cbids.length; cnt2++)
                        {
                            try
                            {
                                // The binding helper is fetched on every row of the loop.
                                DirectoryBindingHelper directoryBindingHelper = SpringBridge.beans().getDirectoryBindingHelper();
                                c.getDirectoryBindings().add(directoryBindingHelper.getDirectoryBindingByID(Integer.parseInt(cbids[cnt2])));
                            }
                            catch(Exception e)
                            {
                                jamfLog.error("Error setting directory binding on config", e);
                                session.setAttribute("lastError","Looking Up Binding for Config: "+e.toString());
                            }
                        }
                    }
                    c.getPartitions().clear();
                    // Partition rows use the same parallel-array layout inside the configuration's
                    // own parameter prefix, with the spellings used by the client, e.g.
                    // configuration7ParitionName.
                    if (request.getParameter("configuration"+Integer.toString(c.getID())+"ParitionName") != null)
                    {
                        String[] partitionNames = request.getParameterValues("configuration"+Integer.toString(c.getID())+"ParitionName");
                        String[] partitionAppends = request.getParameterValues("configuration"+Integer.toString(c.getID())+"ParitionAppendToComputerName");
                        String[] partitionsConfigs = request.getParameterValues("configuration"+Integer.toString(c.getID())+"ParitionConfigID");
                        String[] partitionFormats = request.getParameterValues("configuration"+Integer.toString(c.getID())+"ParitionFormat");
                        String[] partitionMaxPercents = request.getParameterValues("configuration"+Integer.toString(c.getID())+"ParitionMaxPercent");
                        String[] paritionPackages = request.getParameterValues("configuration"+Integer.toString(c.getID())+"ParitionPackageID");
                        String[] partitionRestores = request.getParameterValues("configuration"+Integer.toString(c.getID())+"ParitionIsRestore");
                        String[] partitionReimages = request.getParameterValues("configuration"+Integer.toString(c.getID())+"PartitionReimage");
                        String[] partitionSizes = request.getParameterValues("configuration"+Integer.toString(c.getID())+"ParitionSize");
                        // Each partition is built completely before it is added, so a bad row
                        // (non-numeric size, max percent, config or package ID, or a short array)
                        // is logged and left out while other partitions are still added.
                        for (int cnt2 = 0; cnt2 < partitionNames.length; cnt2++)
                        {
                        	PartitionForImaging pfi = new PartitionForImaging();
                            try
                            {
                            	pfi.setName(partitionNames[cnt2]);
                            	pfi.setAppendToComputerName(partitionAppends[cnt2]);
                            	pfi.setConfigurationID(Integer.parseInt(partitionsConfigs[cnt2]));
                            	pfi.setFormat(partitionFormats[cnt2]);
                            	pfi.setMaxPercent(Integer.parseInt(partitionMaxPercents[cnt2]));
                            	pfi.setPackageID(Integer.parseInt(paritionPackages[cnt2]));
                            	// Restore and re-image flags are true only for the exact string
                            	// "true".
                            	pfi.setRestorePartition(partitionRestores[cnt2].equals("true"));
                            	pfi.setShouldReImage(partitionReimages[cnt2].equals("true"));
                            	pfi.setSize(Integer.parseInt(partitionSizes[cnt2]));
                                c.getPartitions().add(pfi);
                            }
                            catch(Exception e)
                            {
                                jamfLog.error("Error setting partition on config", e);
                                session.setAttribute("lastError","Looking Up Binding for Config: "+e.toString());
                            }
                        }
                    }
                    
                    // Saved once, after fields and all five linked lists are rebuilt; any error
                    // escaping the inner handlers skips the save of this configuration only.
                    c.save(user);
                }
                catch(Exception e)
                {
                    jamfLog.error("Parsing configs", e);
                    session.setAttribute("lastError","Parsing Configs: "+e.toString());
                }
            }
        }
        // Deletions run after all saves, so an ID sent both for saving and for deletion is saved
        // first and then deleted.
        if (request.getParameter("deletedPackageID") != null)
        {
            String[] dpads = request.getParameterValues("deletedPackageID");
            // A single helper instance performs every package deletion in this batch.
            PackageHelper helper = new PackageHelper();
            for (int cnt = 0; cnt < dpads.length; cnt++)
            {
                try
                {
                    int id = Integer.parseInt(dpads[cnt]);
                    // Packages are loaded before deletion, so an unknown ID only produces a
                    // warning and nothing is deleted.
                    com.pelreren.jss.objects.packages.Package p = PackageHelper.getPackageByID(id);
                    if (p == null)
                    {
                        jamfLog.warn("Casper Admin requested to delete package id " + id + " but that package doesn't exist in the JSS.");
                    }
                    else
                    {
                        // Deletion goes through the helper with the loaded package and the acting
                        // user.
                        helper.delete(p, user);
                    }
                }
                catch(Exception e)
                {
                    session.setAttribute("lastError","Parsing Deleted Packages: "+e.toString());
                }
            }
        }
        if (request.getParameter("deletedPrinterID") != null)
        {
            String[] dprids = request.getParameterValues("deletedPrinterID");
            for (int cnt = 0; cnt < dprids.length; cnt++)
            {
                try
                {
                    // Unlike packages, printers are not loaded first: a bare object carrying only
                    // the parsed ID is deleted, so unknown IDs are not checked here.
                    Printer pr = new Printer();
                    pr.setID(Integer.parseInt(dprids[cnt]));
                    pr.delete(user);
                }
                catch(Exception e)
                {
                    session.setAttribute("lastError","Parsing Deleted Printers: "+e.toString());
                }
            }
        }
        
        if (request.getParameter("deletedScriptID") != null)
        {
            String[] dsids = request.getParameterValues("deletedScriptID");
            for (int cnt = 0; cnt < dsids.length; cnt++)
            {
                try
                {
                    // Scripts are deleted through a bare object holding just the parsed ID.
                    Script s = new Script();
                    s.setID(Integer.parseInt(dsids[cnt]));
                    s.delete(user);
                }
                catch(Exception e)
                {
                    session.setAttribute("lastError","Parsing Deleted Scripts: "+e.toString());
                }
            }
        }
          
        if (request.getParameter("deletedDockItemID") != null)
        {
            String[] ddids = request.getParameterValues("deletedDockItemID");
            for (int cnt = 0; cnt < ddids.length; cnt++)
            {
                try
                {
                    // Dock items are deleted the same way, from an object with only its ID set.
                    DockItem d = new DockItem();
                    d.setID(Integer.parseInt(ddids[cnt]));
                    d.delete(user);
                }
                catch(Exception e)
                {
                    session.setAttribute("lastError","Parsing Deleted Configs: "+e.toString());
                }
            }
        }
         
        if (request.getParameter("deletedGroupID") != null)
        {
            String[] dgids = request.getParameterValues("deletedGroupID");
            for (int cnt = 0; cnt < dgids.length; cnt++)
            {
                try
                {
                    // Groups are deleted as Category objects built from the ID alone.
                    Category cat = new Category();
                    cat.setID(Integer.parseInt(dgids[cnt]));
                    cat.delete(user);
                }
                catch(Exception e)
                {
                    session.setAttribute("lastError","Parsing Deleted Groups: "+e.toString());
                }
            }
        }
        
        if (request.getParameter("deletedConfigurationID") != null)
        {
            String[] dcids = request.getParameterValues("deletedConfigurationID");
            for (int cnt = 0; cnt < dcids.length; cnt++)
            {
                try
                {
                    // Configurations are deleted from a bare object with only the ID set; a
                    // non-numeric ID skips it and stores the error.
                    Configuration c = new Configuration();
                    c.setID(Integer.parseInt(dcids[cnt]));
                    c.delete(user);
                }
                catch(Exception e)
                {
                    session.setAttribute("lastError","Parsing Deleted Configs: "+e.toString());
                }
            }
        }

        // Only the parameter's presence matters; its value is never read.
        if (request.getParameter("allScriptsMigratedToJSS") != null)
        {
        	// The helper gets the authenticated user; a false result is treated as lacking
        	// privileges and is both logged and stored as lastError.
        	if (!DistributionTechnologySettingsHelper.allScriptsHaveBeenUploaded(user))
        	{
                session.setAttribute("lastError", "User does not have privileges to update script migration flag");
                jamfLog.error("User does not have privileges to update script migration flag");
        	}
        }
        
        // result is still false here on every path.
        return result;
    }

    /**
     * Returns true without reading the request or writing to the stream.
     */
    @Override
    public boolean success(HttpServletRequest request, OutputStream out)
    {
        return true;
    }

    /**
     * Also returns true without reading the request or writing anything.
     */
    @Override
    public boolean failWhale(HttpServletRequest request, OutputStream out)
    {
        return true;
    }
}
