/*
 * Carries inventory collection settings for JAXB to marshal. There are twelve boolean flags with
 * setters only, followed by four object-valued path and attribute groups that have both getters
 * and setters. JAXB reads the fields directly and writes them in propOrder order, so the accessors
 * serve only calling code.
 */
package com.pelreren.communication.beans;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "computerInventoryCollectionPreferenceResponse", propOrder = {
    "calculateSizes", "includeFonts", "includePackages", "includePlugins", "includeSWU",
    "includeSWID", "includeAccounts", "includeHiddenAccounts", "includePrinters", "includeServices",
    "monitorApplicationUsage", "collectSyncedMobileDeviceInfo", "appPaths", "fontPaths",
    "pluginPaths", "extensionAttributes"
})
public class ComputerInventoryCollectionPreferenceResponse {

    // Each flag is a primitive, so every one is always marshalled, as false when its setter was
    // never called. A flag cannot be left out of the XML.
    protected boolean calculateSizes;

    protected boolean includeFonts;

    protected boolean includePackages;

    protected boolean includePlugins;

    protected boolean includeSWU;

    protected boolean includeSWID;

    protected boolean includeAccounts;

    protected boolean includeHiddenAccounts;

    protected boolean includePrinters;

    protected boolean includeServices;

    protected boolean monitorApplicationUsage;

    protected boolean collectSyncedMobileDeviceInfo;

    // Unlike the flags, the four object fields may be null, and JAXB then leaves their elements
    // out of the output.
    protected AppPaths appPaths;

    protected FontPaths fontPaths;

    protected PluginPaths pluginPaths;

    protected ExtensionAttributes extensionAttributes;

    public void setCalculateSizes(boolean value) {
        this.calculateSizes = value;
    }

    public void setIncludeFonts(boolean value) {
        this.includeFonts = value;
    }

    public void setIncludePackages(boolean value) {
        this.includePackages = value;
    }

    public void setIncludePlugins(boolean value) {
        this.includePlugins = value;
    }

    public void setIncludeSWU(boolean value) {
        this.includeSWU = value;
    }

    public void setIncludeSWID(boolean value) {
        this.includeSWID = value;
    }

    public void setIncludeAccounts(boolean value) {
        this.includeAccounts = value;
    }

    public void setIncludeHiddenAccounts(boolean value) {
        this.includeHiddenAccounts = value;
    }

    public void setIncludePrinters(boolean value) {
        this.includePrinters = value;
    }

    public void setIncludeServices(boolean value) {
        this.includeServices = value;
    }

    public void setMonitorApplicationUsage(boolean value) {
        this.monitorApplicationUsage = value;
    }

    public void setCollectSyncedMobileDeviceInfo(boolean value) {
        this.collectSyncedMobileDeviceInfo = value;
    }

    // Returns the held object itself, not a copy, so changes made through it show up in this
    // response. It returns null until setAppPaths is called.
    public AppPaths getAppPaths() {
        return appPaths;
    }

    public void setAppPaths(AppPaths value) {
        this.appPaths = value;
    }

    public FontPaths getFontPaths() {
        return fontPaths;
    }

    public void setFontPaths(FontPaths value) {
        this.fontPaths = value;
    }

    public PluginPaths getPluginPaths() {
        return pluginPaths;
    }

    public void setPluginPaths(PluginPaths value) {
        this.pluginPaths = value;
    }

    // Works like getAppPaths: it returns the held object or null, with no lazy creation.
    public ExtensionAttributes getExtensionAttributes() {
        return extensionAttributes;
    }

    // Replaces any earlier value, and passing null drops the element from the output.
    public void setExtensionAttributes(ExtensionAttributes value) {
        this.extensionAttributes = value;
    }
}
