/*
 * Answers a managed computer's request for its inventory collection preferences. processContent
 * reads the platform named in the request and copies the stored collection settings into a
 * response bean. It adds only the application, font and plugin paths whose platform matches the
 * request. It then attaches every script-type extension attribute in its Mac or Windows form. The
 * bean goes into the command data of the shared response content, which processContent replaces at
 * the start. verifyContent only rejects a missing request content, and isValidSignatureRequired
 * returns false, so a request is answered without a valid signature.
 */
package com.pelreren.jss.client.communication.actions.inventory;

import com.pelreren.communication.beans.AppPath;
import com.pelreren.communication.beans.AppPaths;
import com.pelreren.communication.beans.ComputerInventoryCollectionPreferenceResponse;
import com.pelreren.communication.beans.ExtensionAttributeOsx;
import com.pelreren.communication.beans.ExtensionAttributeWindows;
import com.pelreren.communication.beans.ExtensionAttributes;
import com.pelreren.communication.beans.FontPath;
import com.pelreren.communication.beans.FontPaths;
import com.pelreren.communication.beans.PluginPath;
import com.pelreren.communication.beans.PluginPaths;
import com.pelreren.communication.beans.RequestContent;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.jss.client.communication.actions.ClientCommunicationAction;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.exceptions.communication.InvalidContentException;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.computer.ComputerExtensionAttributeHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollection;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerInventoryCollectionHelper;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.ComputerPlatform;
import com.pelreren.jss.objects.computermanagementframework.inventorycollection.InventoryPath;
import com.pelreren.jss.utils.CollectionUtils;

import java.util.List;

import org.apache.log4j.Logger;

/**
 * Action to process inventory collection preference requests from the management framework.
 */
@ActionMapping(command = "com.pelreren.jamf.computerinventorycollectionpreferencerequest")
public class ComputerInventoryCollectionPreferenceAction extends ClientCommunicationAction {
    /**
     * Most messages written through this logger are debug lines, one for each path, telling
     * whether it was sent or excluded for the request's platform.
     */
    private static final Logger jamfLog = Logger.getLogger(ComputerInventoryCollectionPreferenceAction.class);

    @Override
    public List<ResponseContent> processContent() throws JSSCommunicationException {
        RequestContent requestContent = getRequestContent();
        ResponseContent responseContent = getResponseContent();
        // Fresh command data is installed here so nothing left on the response content carries
        // over; the preference bean is attached to this same object near the end.
        responseContent.setCommandData(new ResponseCommandData());


        // Get the platform for this request
        ComputerPlatform requestPlatform = ComputerPlatform.fromBeanEnum(requestContent.getCommandData().getComputerInventoryCollectionPreference().getPlatform());

        jamfLog.debug("Building Computer Inventory Collection response");

        // Get the computer inventory collection
        ComputerInventoryCollection cic = ComputerInventoryCollectionHelper.getComputerInventoryCollection();

        // Create our beans response
        ComputerInventoryCollectionPreferenceResponse outputCollectionPref = new ComputerInventoryCollectionPreferenceResponse();
        outputCollectionPref.setCalculateSizes(cic.isCalculateSizes());
        outputCollectionPref.setIncludeFonts(cic.isIncludeFonts());
        outputCollectionPref.setIncludePackages(cic.isIncludePackages());
        outputCollectionPref.setIncludePlugins(cic.isIncludePlugins());
        outputCollectionPref.setIncludeSWU(cic.isIncludeSWU());
        outputCollectionPref.setIncludeSWID(cic.isIncludeSWID());
        outputCollectionPref.setIncludeAccounts(cic.isIncludeAccounts());
        outputCollectionPref.setCalculateSizes(cic.isCalculateSizes());
        outputCollectionPref.setIncludeHiddenAccounts(cic.isIncludeHiddenAccounts());
        outputCollectionPref.setIncludePrinters(cic.isIncludePrinters());
        outputCollectionPref.setIncludeServices(cic.isIncludeServices());
        outputCollectionPref.setMonitorApplicationUsage(cic.isMonitorApplicationUsage());
        outputCollectionPref.setCollectSyncedMobileDeviceInfo(cic.isCollectSycnedMobileDeviceInfo());
        // The three path containers are always created, so a platform with no matching paths, or a
        // disabled font or plugin flag, yields empty lists rather than absent ones.
        outputCollectionPref.setAppPaths(new AppPaths());
        outputCollectionPref.setFontPaths(new FontPaths());
        outputCollectionPref.setPluginPaths(new PluginPaths());
        // Loop through the paths and see which ones match this request's platform
        for (InventoryPath path : cic.getApplicationPaths()) {
            // Only an exact enum match keeps a path; for a MAC request, a path stored with WINDOWS
            // takes the else branch and is only logged, never sent.
            if (path.getPlatformType() == requestPlatform) { // yes these might be reversed, we only care about the platform in the request
                jamfLog.debug("App path is for this platform(" + requestPlatform.toString() + "), sending as pref: " + path.getPath());
                AppPath appPath = new AppPath();
                appPath.setPath(path.getPath());
                outputCollectionPref.getAppPaths().getAppPath().add(appPath);
            } else {
                jamfLog.debug("App path(platform:" + path.getPlatformType().toString() + ") is not for this platform(" + requestPlatform.toString() + ") excluding.");
            }
        }
        // Font paths are filtered only when font collection is enabled; otherwise FontPaths stays
        // empty even if paths are configured, while application paths above are sent regardless of
        // any flag.
        if (cic.isIncludeFonts()) {
            for (InventoryPath path : cic.getFontPaths()) {
                if (path.getPlatformType() == requestPlatform) { // yes these might be reversed, we only care about the platform in the request
                    jamfLog.debug("Font path is for this platform(" + requestPlatform.toString() + "), sending as pref: " + path.getPath());
                    FontPath fontPath = new FontPath();
                    fontPath.setPath(path.getPath());
                    outputCollectionPref.getFontPaths().getFontPath().add(fontPath);
                } else {
                    jamfLog.debug("Font path(platform:" + path.getPlatformType().toString() + ") is not for this platform(" + requestPlatform.toString() + ") excluding.");
                }
            }
        }
        // Plugin paths follow the same rule as fonts: with plugin collection disabled, the
        // PluginPaths container set earlier is returned empty.
        if (cic.isIncludePlugins()) {
            for (InventoryPath path : cic.getPluginPaths()) {
                if (path.getPlatformType() == requestPlatform) { // yes these might be reversed, we only care about the platform in the request
                    jamfLog.debug("Plugin path is for this platform(" + requestPlatform.toString() + "), sending as pref: " + path.getPath());
                    PluginPath pluginPath = new PluginPath();
                    pluginPath.setPath(path.getPath());
                    outputCollectionPref.getPluginPaths().getPluginPath().add(pluginPath);
                } else {
                    jamfLog.debug("Plugin path(platform:" + path.getPlatformType().toString() + ") is not for this platform(" + requestPlatform.toString() + ") excluding.");
                }
            }
        }

        // Retrieve all of the extension attributes
        outputCollectionPref.setExtensionAttributes(new ExtensionAttributes());
        // Only script-type extension attributes are fetched, and each is emitted at most once, in
        // the form for the request's platform; a platform that is neither MAC nor WINDOWS gets an
        // empty ExtensionAttributes container.
        for (ComputerExtensionAttribute ea : ComputerExtensionAttributeHelper.getComputerExtensionAttributes(ComputerExtensionAttribute.TYPE_SCRIPT)) {
            if (requestPlatform == ComputerPlatform.MAC) {
                ExtensionAttributeOsx outputEa = new ExtensionAttributeOsx();
                outputEa.setId(ea.getID());
                outputEa.setName(ea.getName());
                // The Mac form carries only the Mac script body, with no script type, unlike the
                // Windows branch below.
                outputEa.setScript(ea.getScriptContentsMac());
                outputCollectionPref.getExtensionAttributes().getOsx().add(outputEa);
            } else if (requestPlatform == ComputerPlatform.WINDOWS) {
                ExtensionAttributeWindows outputEa = new ExtensionAttributeWindows();
                outputEa.setId(ea.getID());
                outputEa.setName(ea.getName());
                outputEa.setScript(ea.getScriptContentsWindows());
                // Windows attributes also carry the script type, since the Windows form is built
                // with both the script body and its type.
                outputEa.setScriptType(ea.getScriptTypeWindows());
                outputCollectionPref.getExtensionAttributes().getWindows().add(outputEa);
            }
        }

        // Set the response content
        getResponseContent().getCommandData().setComputerInventoryCollectionPreference(outputCollectionPref);
        // The single response content, now holding the preference bean in its command data, is
        // returned as a one-element list.
        return CollectionUtils.arrayListWithObjects(getResponseContent());
    }

    @Override
    public boolean isValidSignatureRequired() {
        // Returning false lets this preference request proceed without a valid signature, whereas
        // the inventory actions built on InventoryCollectionAction return true.
        return false;
    }

    @Override
    public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
        // Simple check for valid content
        if (getRequestContent() == null) {
            // This check only covers a missing request content; the command data and its
            // preference section are first read in processContent, when the platform is taken from
            // the request.
            throw new InvalidContentException("The command data could not be read");
        }
    }
}
