package com.pelreren.jss.mdm.ipcu.payloads.osxrestrictions;

import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.JAMFProfileMetadata;
import com.pelreren.jss.objects.AppleMDMCapable;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Payload for the Finder preference domain. Only ProhibitBurn is always written; every other key
 * is written only when the profile metadata lists this payload type as user configured.
 */
public class FinderSettings extends Payload {

    public static final String PayloadType = "com.apple.finder";

    /*
        The InterfaceLevel preference key specifies the user interface
        complexity of the Finder. InterfaceLevel is a string that must
        have one of the following values:

        Full    Presents a complete interface to the user.
         This is the default value.

        Simple  Presents a simplified interface.
    */
public enum InterfaceLevel {
    /* Values in Properties.. Do not change casing */
    Full("Full"),
    Simple("Simple");

    private String value;

    InterfaceLevel(String s) {
        value = s;
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Maps a stored string back to a constant without regard to case. Blank input, null included,
     * and any unrecognized value both give Full, so this never returns null.
     */
    public static InterfaceLevel forString(String s) {
        if (StringUtils.isBlank(s)) {
            return Full; // default
        } else {
            if (s.equalsIgnoreCase("Simple")) {
                return Simple;
            } else if (s.equalsIgnoreCase("Full")) {
                return Full;
            } else return Full; //default, just in case
        }
    }
}

    /**
     * Holds the raw string rather than the enum, so any value set through the setter is written
     * out as is. The enum's names double as the literal values, and their casing must stay as
     * shown.
     */
    private String InterfaceLevel;

    /*
    Specifies whether hard disks are displayed on the desktop.

    The default is true.
    */
    private boolean ShowHardDrivesOnDesktop;

    /*
    Specifies whether external hard disks are displayed
    on the desktop.

    The default is true.
    */
    private boolean ShowExternalHardDrivesOnDesktop;

    /*
    Specifies whether removable media are displayed on the desktop.

    The default is true.
    */
    private boolean ShowRemovableMediaOnDesktop;


    /*
    Specifies whether mounted servers are displayed on the desktop.

    The default is true.
    */
    private boolean ShowMountedServersOnDesktop;


    /*
    Specifies whether users are warned before emptying the trash.
     */
    private boolean WarnOnEmptyTrash;

    /*
    If set, the user is not able to connect to servers in the Finder.

    The default is true.
     */
    private boolean ProhibitConnectTo;

    /*
    If set, the user is prohibited from using the Eject...
    item in the Finder.

    The default is true.
     */
    private boolean ProhibitEject;

    /*
    If set, the user is prohibited from using
    the Burn... item in the Finder.

    The default is false.
     */
    private boolean ProhibitBurn;

    /*
    If set, the user is prohibited from using Go To Folder in the Finder.

    The default is true.
     */
    private boolean ProhibitGoToFolder;

    /*
    Set once any Finder setting is changed through a setter; the payload
    is then recorded as user configured in the metadata.
     */
    private boolean finderIsStandalone;

    /**
     * Both constructors call setDefaults after super, so a fresh instance starts with every Finder
     * setting at its default and the payload not yet marked user configured.
     */
    public FinderSettings() {
        super(PayloadType, "Media Access:  Finder Settings", "");
        setDefaults();
    }

    public FinderSettings(String description) {
        super(PayloadType, "Media Access:  Finder Settings", description);
        setDefaults();
    }

    @Override
    public void setDefaults() {
        // String fields are initialized first, and the explicit values below then replace any of
        // them that overlap. WarnOnEmptyTrash is not set here and stays false.
        PayloadTypes.initializeStrings(this);
        ShowHardDrivesOnDesktop = true;
        ShowExternalHardDrivesOnDesktop = true;
        ShowRemovableMediaOnDesktop = true;
        ShowMountedServersOnDesktop = true;
        InterfaceLevel = "Full";
        ProhibitConnectTo = true;
        ProhibitEject = true;
        ProhibitBurn = false;
        ProhibitGoToFolder = true;
        // Assigning the defaults directly, rather than through the setters, keeps the payload from
        // being flagged as user configured by default values alone.
        setFinderIsStandalone(false);
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
        super.appendXMLParent(doc, parent);
        // A null configuration, or one that returns no metadata, counts as the user not having
        // picked Finder settings, so only ProhibitBurn gets written.
        JAMFProfileMetadata metadata = null;
        if (configuration != null) {
            metadata = configuration.getMetadata(false);
        }
        boolean userPickedFinder;
        // Deal with the user selected Finder settings here
        if (metadata != null) {
            // This depends on buildMetaData having added PayloadType to the metadata beforehand;
            // otherwise the Finder keys below are skipped even after setters were called.
            userPickedFinder = metadata.getUserConfiguredPayloads().contains(PayloadType);
        } else {
            userPickedFinder = false;
        }
        if (userPickedFinder) {
            XMLFormatUtility.appendValue(InterfaceLevel, "InterfaceLevel", doc, parent, false);
            XMLFormatUtility.appendValue(ShowHardDrivesOnDesktop, "ShowHardDrivesOnDesktop", doc, parent, false);
            XMLFormatUtility.appendValue(ShowExternalHardDrivesOnDesktop, "ShowExternalHardDrivesOnDesktop", doc, parent, false);
            XMLFormatUtility.appendValue(ShowRemovableMediaOnDesktop, "ShowRemovableMediaOnDesktop", doc, parent, false);
            XMLFormatUtility.appendValue(ShowMountedServersOnDesktop, "ShowMountedServersOnDesktop", doc, parent, false);
            // This is the only key passed true for the last argument, unlike its neighbours.
            XMLFormatUtility.appendValue(WarnOnEmptyTrash, "WarnOnEmptyTrash", doc, parent, true);
            XMLFormatUtility.appendValue(ProhibitConnectTo, "ProhibitConnectTo", doc, parent, false);
            XMLFormatUtility.appendValue(ProhibitEject, "ProhibitEject", doc, parent, false);
            XMLFormatUtility.appendValue(ProhibitGoToFolder, "ProhibitGoToFolder", doc, parent, false);

        }
        // Written outside the check, so ProhibitBurn appears whether or not the Finder settings
        // were picked. Its setter is also the only one that leaves the payload unmarked.
        XMLFormatUtility.appendValue(ProhibitBurn, "ProhibitBurn", doc, parent, false);
    }


    @Override
    public void fromXML(Node payloadContentDictionary) {
        // Parsing is handed to the superclass with this instance as the target. Whether any
        // setters run, and so whether the payload becomes marked, depends on that method.
        super.fromXML(payloadContentDictionary, this);
    }

    public boolean isProhibitBurn() {
        return ProhibitBurn;
    }

    public void setProhibitBurn(boolean prohibitBurn) {
        ProhibitBurn = prohibitBurn;
    }

    @Override
    public boolean isAllowMultiplePayloads() {
        return false;
    }

    /* Getters & Setters */


    public String getInterfaceLevel() {
        return InterfaceLevel;
    }

    /**
     * Every Finder setter except setProhibitBurn marks the payload, even when the new value equals
     * the current one.
     */
    public void setInterfaceLevel(String interfaceLevel) {
        this.InterfaceLevel = interfaceLevel;
        setFinderIsStandalone(true);
    }

    public boolean isShowHardDrivesOnDesktop() {
        return ShowHardDrivesOnDesktop;
    }

    public void setShowHardDrivesOnDesktop(boolean showHardDrivesOnDesktop) {
        this.ShowHardDrivesOnDesktop = showHardDrivesOnDesktop;
        setFinderIsStandalone(true);
    }

    public boolean isShowExternalHardDrivesOnDesktop() {
        return ShowExternalHardDrivesOnDesktop;
    }

    public void setShowExternalHardDrivesOnDesktop(boolean showExternalHardDrivesOnDesktop) {
        ShowExternalHardDrivesOnDesktop = showExternalHardDrivesOnDesktop;
        setFinderIsStandalone(true);
    }

    public boolean isShowRemovableMediaOnDesktop() {
        return ShowRemovableMediaOnDesktop;
    }

    public void setShowRemovableMediaOnDesktop(boolean showRemovableMediaOnDesktop) {
        ShowRemovableMediaOnDesktop = showRemovableMediaOnDesktop;
        setFinderIsStandalone(true);
    }

    public boolean isShowMountedServersOnDesktop() {
        return ShowMountedServersOnDesktop;
    }

    public void setShowMountedServersOnDesktop(boolean showMountedServersOnDesktop) {
        ShowMountedServersOnDesktop = showMountedServersOnDesktop;
        setFinderIsStandalone(true);
    }

    public boolean isWarnOnEmptyTrash() {
        return WarnOnEmptyTrash;
    }

    public void setWarnOnEmptyTrash(boolean warnOnEmptyTrash) {
        WarnOnEmptyTrash = warnOnEmptyTrash;
        setFinderIsStandalone(true);
    }

    public boolean isProhibitConnectTo() {
        return ProhibitConnectTo;
    }

    public void setProhibitConnectTo(boolean prohibitConnectTo) {
        ProhibitConnectTo = prohibitConnectTo;
        setFinderIsStandalone(true);
    }

    public boolean isProhibitEject() {
        return ProhibitEject;
    }

    public void setProhibitEject(boolean prohibitEject) {
        ProhibitEject = prohibitEject;
        setFinderIsStandalone(true);
    }

    public boolean isProhibitGoToFolder() {
        return ProhibitGoToFolder;
    }

    public void setProhibitGoToFolder(boolean prohibitGoToFolder) {
        ProhibitGoToFolder = prohibitGoToFolder;
        setFinderIsStandalone(true);
    }

    /**
     * Records the Finder payload as user configured in the metadata
     * when any Finder setting has been changed.
     *
     * @param metadata the profile metadata to add to
     */
    @Override
    public void buildMetaData(JAMFProfileMetadata metadata) {
        // Once a setter has marked the payload, the marker is added to the given metadata. The
        // metadata must not be null when the flag is set.
        if (finderIsStandalone) {
            metadata.addUserConfiguredPayload(PayloadType);
        }
    }

    public void setFinderIsStandalone(boolean finderIsStandalone) {
        this.finderIsStandalone = finderIsStandalone;
    }
}
