/*
 * Models Time Machine backup settings as a configuration-profile payload that is written into an
 * XML DOM and read back from one. Both constructors run setDefaults, which creates the two path
 * lists, so the add, remove and Node-based setters rely on that call having happened first.
 * appendXML writes the fields under fixed keys after the base-class content, while fromXML hands
 * the node to the inherited Payload.fromXML with this object as the target. Paths added one at a
 * time are kept free of duplicates.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class TimeMachine extends Payload {

    /**
     * Payload type identifier passed to the base constructor; as a public static constant it can
     * be read without an instance.
     */
    public static final String PayloadType = "com.apple.MCX.TimeMachine";

    private String BackupDestURL;
    private boolean BackupAllVolumes;
    private boolean BackupSkipSys;
    private boolean AutoBackup;
    private boolean MobileBackups;
    private int BackupSizeMB;
    private List<String> BasePaths;
    private List<String> SkipPaths;

    public TimeMachine() {
        super(PayloadType, "Time Machine", "");
        this.setDefaults();
    }

    public TimeMachine(String description) {
        super(PayloadType, "Time Machine", description);
        this.setDefaults();
    }

    /**
     * Of the scalar fields only BackupSkipSys starts true; the other booleans stay false and
     * BackupSizeMB stays 0 from Java field defaults. Because the method is public and replaces
     * both lists, calling it again discards any paths added before.
     */
    public void setDefaults() {
        PayloadTypes.initializeStrings(this);

        this.BackupSkipSys = true;

        this.BasePaths = new ArrayList<String>();
        this.SkipPaths = new ArrayList<String>();
    }

    /**
     * The base class appends its own content to parent first, then each field is written under its
     * key in declaration order; a null URL or list is handed to XMLFormatUtility as it is.
     */
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) throws ConfigurationProfileException {
        super.appendXMLParent(doc, parent);

        XMLFormatUtility.appendValue(this.BackupDestURL, "BackupDestURL", doc, parent);
        XMLFormatUtility.appendValue(this.BackupAllVolumes, "BackupAllVolumes", doc, parent);
        XMLFormatUtility.appendValue(this.BackupSkipSys, "BackupSkipSys", doc, parent);
        XMLFormatUtility.appendValue(this.AutoBackup, "AutoBackup", doc, parent);
        XMLFormatUtility.appendValue(this.MobileBackups, "MobileBackups", doc, parent);
        XMLFormatUtility.appendValue(this.BackupSizeMB, "BackupSizeMB", doc, parent);
        XMLFormatUtility.appendValue(BasePaths, "BasePaths", doc, parent);
        XMLFormatUtility.appendValue(SkipPaths, "SkipPaths", doc, parent);
    }

    public void fromXML(Node parent) {
        super.fromXML(parent, this);
    }

    @Override
    public boolean isAllowMultiplePayloads() {
        return false;
    }

    public String getBackupDestURL() {
        return BackupDestURL;
    }

    public void setBackupDestURL(String backupDestURL) {
        BackupDestURL = backupDestURL;
    }

    public boolean isBackupAllVolumes() {
        return BackupAllVolumes;
    }

    public void setBackupAllVolumes(boolean backupAllVolumes) {
        BackupAllVolumes = backupAllVolumes;
    }

    public boolean isBackupSkipSys() {
        return BackupSkipSys;
    }

    public void setBackupSkipSys(boolean backupSkipSys) {
        BackupSkipSys = backupSkipSys;
    }

    public boolean isAutoBackup() {
        return AutoBackup;
    }

    public void setAutoBackup(boolean autoBackup) {
        AutoBackup = autoBackup;
    }

    public boolean isMobileBackups() {
        return MobileBackups;
    }

    public void setMobileBackups(boolean mobileBackups) {
        MobileBackups = mobileBackups;
    }

    public int getBackupSizeMB() {
        return BackupSizeMB;
    }

    public void setBackupSizeMB(int backupSizeMB) {
        BackupSizeMB = backupSizeMB;
    }

    public List<String> getBasePaths() {
        return BasePaths;
    }

    /**
     * Stores the caller's list itself, not a copy, so later changes on either side are shared; it
     * must not be null because the add and remove methods call contains on it, and duplicates are
     * not checked here.
     */
    public void setBasePaths(List<String> basePaths) {
        BasePaths = basePaths;
    }

    /**
     * An item already present is ignored, so repeated calls with the same path leave a single
     * entry.
     */
    public void addBasePaths(String item) {
        if (!this.BasePaths.contains(item)) {
            this.BasePaths.add(item);
        }
    }

    /**
     * Appends the text content of every element child through addBasePaths. Existing entries are kept
     * rather than cleared, and repeated text collapses to one entry. The loop stops when item(i)
     * returns null, which happens once i reaches the child count.
     */
    public void setBasePaths(Node n) {
        NodeList nl = n.getChildNodes();
        int i = 0;
        for (Node childNode = nl.item(i); childNode != null; childNode = nl.item(i)) {
            if (childNode.getNodeType() == Node.ELEMENT_NODE)
                this.addBasePaths((childNode.getTextContent()));
            i++;
        }
    }

    /**
     * List.remove(Object) drops only the first equal entry, which removes the path fully when it
     * was added through addBasePaths.
     */
    public void removeBasePaths(String item) {
        if (this.BasePaths.contains(item)) {
            this.BasePaths.remove(item);
        }
    }

    public List<String> getSkipPaths() {
        return SkipPaths;
    }

    public void setSkipPaths(List<String> skipPaths) {
        SkipPaths = skipPaths;
    }

    public void addSkipPaths(String item) {
        if (!this.SkipPaths.contains(item)) {
            this.SkipPaths.add(item);
        }
    }

    /**
     * Same child-element walk as setBasePaths(Node), feeding addSkipPaths, so existing skip paths
     * are kept and repeated text is added once.
     */
    public void setSkipPaths(Node n) {
        NodeList nl = n.getChildNodes();
        int i = 0;
        for (Node childNode = nl.item(i); childNode != null; childNode = nl.item(i)) {
            if (childNode.getNodeType() == Node.ELEMENT_NODE)
                this.addSkipPaths((childNode.getTextContent()));
            i++;
        }
    }

    public void removeSkipPaths(String item) {
        if (this.SkipPaths.contains(item)) {
            this.SkipPaths.remove(item);
        }
    }
}
