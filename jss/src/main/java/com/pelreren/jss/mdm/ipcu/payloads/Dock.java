/*
 * Models a Dock configuration payload of type com.apple.dock and writes it as plist-style key and
 * value elements under a parent node. It holds dock size, magnification, position, minimize
 * effect, animation and lock flags, plus lists of special folders, applications and other items.
 * Some accessors convert between percentages or enum constants and the raw values that are stored.
 * appendXML writes the scalar keys, then the special-folder array, then the static-apps and
 * static-others arrays, which two private helpers build as nested dict tiles. The Node-taking
 * setters rebuild those lists from the same tile-data and file-data nesting that the helpers
 * write.
 */
package com.pelreren.jss.mdm.ipcu.payloads;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class Dock extends Payload {

    /**
     * Type identifier that both constructors pass to the Payload constructor.
     */
    public static final String PayloadType = "com.apple.dock";

    /**
     * Magnified size on the same 0–128 scale as tilesize. setMagnificationSize clamps to that
     * range, but setLargesize stores any int, so getMagnificationSize can then read above 100 or
     * below 0.
     */
    private int largesize;
    /**
     * Raw dock size on a 0–128 scale, converted to and from a percentage by setDockSize and
     * getDockSize.
     */
    private int tilesize;
    private boolean magnification;
    /**
     * Holds a lowercase DockOrientation value. An unmatched setDockPosition(String) leaves it
     * empty, and getDockPosition then returns null.
     */
    private String orientation;
    /**
     * Holds a DockMinimizationEffect value such as genie. setDockMinimizationEffect(String) stores
     * the empty string when its argument matches no value.
     */
    private String mineffect;
    private boolean minimize_to_application;
    private boolean launchanim;
    private boolean autohide;
    private boolean show_process_indicators;
    /**
     * contents_immutable and static_only are switched together by setAllowMergeWithUsersDock.
     * Setting only one of them through its own setter makes getAllowMergeWithUsersDock report
     * false.
     */
    private boolean contents_immutable;
    private boolean static_only;
    /**
     * Special folders kept in insertion order and free of duplicates by addOtherFolder. appendXML
     * writes their toValue identifiers, not their labels.
     */
    private List<MCXDockSpecialFolderValues> MCXDockSpecialFolders;
    private List<String> DockApplications; // static-apps, array
    /**
     * Paths written under static-others. appendFolders decides at write time, from the .app
     * suffix, whether each one becomes a file tile or a directory tile.
     */
    private List<String> DockItems;
    /**
     * Each immutable flag is written under its setting's hyphenated key with -immutable appended.
     */
    private boolean launchanim_immutable;
    private boolean magnify_immutable;
    private boolean magsize_immutable;
    private boolean mineffect_immutable;
    private boolean minimize_to_application_immutable;
    private boolean position_immutable;
    private boolean show_process_indicators_immutable;
    private boolean size_immutable;



    /**
     * toString gives the display label and toValue gives the lowercase string that is stored and
     * written. For example, BOTTOM shows as Bottom and is stored as bottom.
     */
    public enum DockOrientation {
        LEFT("Left", "left"),
        BOTTOM("Bottom","bottom"),
        RIGHT("Right","right");

        private String string;
        private String value;
        DockOrientation(String s, String v) {
            this.string = s;
            this.value = v;
        }
        @Override
        public String toString() {
            return string;
        }
        public String toValue() {
            return value;
        }
    }

    /**
     * Same split as DockOrientation: GENIE displays as Genie Effect and is stored as genie.
     */
    public enum DockMinimizationEffect {
        SCALE("Scale Effect","scale"),
        GENIE("Genie Effect","genie");

        private String string;
        private String value;
        DockMinimizationEffect(String s, String v) {
            this.string = s;
            this.value = v;
        }
        @Override
        public String toString() {
            return string;
        }
        public String toValue() {
            return value;
        }
    }

    /**
     * toString returns the label. toValue returns the identifier written into the
     * MCXDockSpecialFolders array, which setMCXDockSpecialFolders matches case-insensitively on
     * read.
     */
    public enum MCXDockSpecialFolderValues {
        MYAPPLICATIONS("My Applications", "AddDockMCXMyApplicationsFolder"),
        DOCUMENTS("Documents", "AddDockMCXDocumentsFolder"),
        NETWORKHOMES("Network", "AddDockMCXOriginalNetworkHomeFolder");

        private String key;
        private String value;
        MCXDockSpecialFolderValues(String s, String v) {
            this.key = s;
            this.value = v;
        }
        @Override
        public String toString() {
            return key;
        }
        public String toValue() {
            return value;
        }
    }

    /**
     * Build the default Dock Payload
     */
    public Dock() {
        super(PayloadType, "Dock", "");
        this.setDefaults();
    }

    public Dock(String description) {
        super(PayloadType, "Dock", description);
        this.setDefaults();
    }

    @Override
    public void setDefaults() {
        PayloadTypes.initializeStrings(this);
        // tilesize 68 reads back through getDockSize as 53.125%; largesize 0 reads back
        // through getMagnificationSize as 0%.
        tilesize = 68;
        largesize = 0;
        magnification = false;
        // Stores the value string bottom, not the label Bottom.
        orientation = DockOrientation.BOTTOM.toValue();
        mineffect = DockMinimizationEffect.GENIE.toValue();
        minimize_to_application = false;
        launchanim = false;
        autohide = false;
        show_process_indicators = false;
        // This sets both merge locks true for now. The setAllowMergeWithUsersDock(true) call near
        // the end reverses them, so the net default allows merging.
        setAllowMergeWithUsersDock(false);
        // Fresh lists are made on each call, so calling setDefaults again discards folders,
        // applications and items added earlier.
        MCXDockSpecialFolders = new ArrayList<MCXDockSpecialFolderValues>();
        DockApplications = new ArrayList<String>();
        DockItems = new ArrayList<String>();
        launchanim_immutable = true;
        magnify_immutable = true;
        magsize_immutable = true;
        mineffect_immutable = true;
        minimize_to_application_immutable = true;
        position_immutable = true;
        show_process_indicators_immutable = true;
        size_immutable = true;

        // These three calls override the assignments above. launchanim ends true, both merge locks
        // end false and minimize_to_application_immutable ends false, while the other seven
        // immutable flags stay true.
        setAnimateLaunch(true);
        setAllowMergeWithUsersDock(true);
        setMinimize_to_application_immutable(false);
    }

    @Override
    public boolean isAllowMultiplePayloads() {
        // Reports false for every Dock instance.
        return false;
    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {
        // Parent fields are appended before any Dock key.
        super.appendXMLParent(doc, parent);
        // tilesize and largesize go out as raw integers, not as the percentages used by the
        // accessors.
        XMLFormatUtility.appendValue(Integer.valueOf(tilesize), "tilesize", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(magnification), "magnification", doc, parent);
        XMLFormatUtility.appendValue(Integer.valueOf(largesize), "largesize", doc, parent);
        XMLFormatUtility.appendValue(orientation, "orientation", doc, parent);
        XMLFormatUtility.appendValue(mineffect, "mineffect", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(minimize_to_application), "minimize-to-application", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(launchanim), "launchanim", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(autohide), "autohide", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(show_process_indicators), "show-process-indicators", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(contents_immutable), "contents-immutable", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(static_only), "static-only", doc, parent);
        // Converts the folders to their identifier strings in list order, because
        // setMCXDockSpecialFolders matches these strings when reading back.
        List<String> tempSpecialFolders = new ArrayList<String>();
        for(MCXDockSpecialFolderValues item : MCXDockSpecialFolders) {
            tempSpecialFolders.add(item.toValue());
        }
        XMLFormatUtility.appendValue(tempSpecialFolders, "MCXDockSpecialFolders", doc, parent, true);
        XMLFormatUtility.appendValue(Boolean.valueOf(launchanim_immutable), "launchanim-immutable", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(magnify_immutable), "magnify-immutable", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(magsize_immutable), "magsize-immutable", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(mineffect_immutable), "mineffect-immutable", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(minimize_to_application_immutable), "minimize-to-application-immutable", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(position_immutable), "position-immutable", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(show_process_indicators_immutable), "show-process-indicators-immutable", doc, parent);
        XMLFormatUtility.appendValue(Boolean.valueOf(size_immutable), "size-immutable", doc, parent);
        // The two tile arrays come last. Each helper appends its key and array even when its list
        // is empty.
        appendApplications(doc, parent);
        appendFolders(doc, parent);

    }

    @Override
    public void fromXML(Node parent) {
        // Reading is handed to Payload.fromXML with this instance as target. The Node-taking
        // setters further down parse the array forms of the folder, application and item lists.
        super.fromXML(parent, this);
    }


    ///////
    // Dock Settings Accessors
    ///////

    /**
     * Set the dock size as a percentage of 128, clamped to 0-128
     * @param percentage
     */
    public void setDockSize(float percentage) {
        // The cast truncates toward zero before clamping. 50 gives 64; 53.1 gives 67.968, stored
        // as 67; 150 gives 192, clamped to 128; -10 gives -12.8, truncated to -12, then clamped to
        // 0.
        tilesize = (int) ((percentage / 100.0) * 128.0);
        if (tilesize > 128)
            tilesize = 128;
        else if (tilesize < 0)
            tilesize = 0;
    }

    /**
     * Get the dock size as a percentage of 128
     */
    public float getDockSize() {
        // Integer truncation in the setter is lossy, so set-then-get can return slightly less than
        // the input: 53.1 stores 67 and reads back 52.34375. A tilesize given through setTilesize
        // outside 0–128 reads outside 0–100.
        return (float) (((float) tilesize / 128.0) * 100.0);
    }

    /**
     * Set the magnification size as a percentage of 128, clamped to 0-128
     * @param percentage
     */
    public void setMagnificationSize(float percentage) {
        // Same scaling and clamping as setDockSize, but it writes largesize, while setDockSize
        // writes tilesize.
        largesize = (int) ((percentage / 100.0) * 128.0);
        if (largesize > 128)
            largesize = 128;
        else if (largesize < 0)
            largesize = 0;
    }

    /**
     * Get the magnification size as a percentage of 128
     */
    public float getMagnificationSize() {
        // Same formula applied to largesize: 64 reads 50.0 and 128 reads 100.0.
        return (float) (((float) largesize / 128.0) * 100.0);
    }

    public DockOrientation getDockPosition () {
        for (DockOrientation o : DockOrientation.values()) {
            // Lowercases the stored string first, so Left still maps to LEFT. It returns null when
            // nothing matches, including the empty string.
            if (o.toValue().equals(orientation.toLowerCase())) {
                return o;
            }
        }
        return null;
    }

    public void setDockPosition (DockOrientation o) {
        // A null argument throws NullPointerException.
        orientation = o.toValue().toLowerCase();
    }

    public void setDockPosition (String dor) {
        String orion = "";
        for(DockOrientation o: DockOrientation.values()) {
            // Exact, case-sensitive match: left is stored, but Left or an unknown string stores
            // the empty string instead of keeping the old value, unlike setOrientation.
            if (dor.equals(o.toValue()))
                orion = o.toValue();
        }
        orientation = orion;
    }

    public DockMinimizationEffect getDockMinimizationEffect() {
        for (DockMinimizationEffect e : DockMinimizationEffect.values()) {
            // Compares case-sensitively, unlike getDockPosition. It returns null for the empty
            // string left by an unmatched setDockMinimizationEffect(String).
            if (e.toValue().equals(mineffect)) {
                return e;
            }
        }
        return null;
    }

    public void setDockMinimizationEffect(DockMinimizationEffect dme) {
        mineffect = dme.toValue().toLowerCase();
    }

    public void setDockMinimizationEffect(String dme) {
        String mineff = "";
        for (DockMinimizationEffect o : DockMinimizationEffect.values()) {
            // Same rule as setDockPosition(String): only an exact lowercase value such as scale is
            // kept, and anything else clears mineffect to the empty string.
            if ( dme.equals(o.toValue()) )
                mineff = o.toValue();
        }
        mineffect = mineff;
    }

    public void setAnimateLaunch(boolean b) {
        // Alias for the launchanim flag; setDefaults uses it to turn launch animation on.
        setLaunchanim(b);
    }

    public boolean getAnimateLaunch() {
        return isLaunchanim();
    }

    public boolean getShowIndicatorLights() {
        return isShow_process_indicators();
    }

    public void setShowIndicatorLights(boolean b) {
        setShow_process_indicators(b);
    }

    public void setAllowMergeWithUsersDock(boolean b) {
        // Merging allowed means both locks are off: true clears contents_immutable and
        // static_only, and false sets both.
        setContents_immutable(!b);
        setStatic_only(!b);
    }

    public boolean getAllowMergeWithUsersDock() {
        // True only when both flags are false, so a mixed state left by the individual setters
        // reads as not mergeable.
        return (!this.isContents_immutable() && !this.isStatic_only());
    }

    public void addOtherFolder(MCXDockSpecialFolderValues v) {
        // Repeat adds are ignored. List order is the order of first addition, which is the order
        // appendXML writes.
        if (!MCXDockSpecialFolders.contains(v))
            MCXDockSpecialFolders.add(v);
    }

    public void removeOtherFolder(MCXDockSpecialFolderValues v) {
        // Removes the one matching entry; a value that is absent is a no-op.
        if (MCXDockSpecialFolders.contains(v))
            MCXDockSpecialFolders.remove(v);
    }

    public List<MCXDockSpecialFolderValues> getOtherFolders() {
        // Returns the live list, so changes made through it skip addOtherFolder's duplicate check
        // and show up in the next appendXML.
        return MCXDockSpecialFolders;
    }

    public void includeOtherFolderApplications(boolean b) {
        // Toggles MYAPPLICATIONS membership; the next two methods do the same for DOCUMENTS and
        // NETWORKHOMES.
        if (b)
            addOtherFolder(MCXDockSpecialFolderValues.MYAPPLICATIONS);
        else
            removeOtherFolder(MCXDockSpecialFolderValues.MYAPPLICATIONS);
    }

    public void includeOtherFolderDocuments(boolean b) {
        if (b)
            addOtherFolder(MCXDockSpecialFolderValues.DOCUMENTS);
        else
            removeOtherFolder(MCXDockSpecialFolderValues.DOCUMENTS);
    }

    public void includeOtherFolderNetworkHome(boolean b) {
        if (b)
            addOtherFolder(MCXDockSpecialFolderValues.NETWORKHOMES);
        else
            removeOtherFolder(MCXDockSpecialFolderValues.NETWORKHOMES);
    }

    public boolean includesOtherFolderApplications() {
        // These membership tests pair with the include methods above.
        return MCXDockSpecialFolders.contains(MCXDockSpecialFolderValues.MYAPPLICATIONS);
    }

    public boolean includesOtherFolderDocuments() {
        return MCXDockSpecialFolders.contains(MCXDockSpecialFolderValues.DOCUMENTS);
    }

    public boolean includesOtherFolderNetworkHomes() {
        return MCXDockSpecialFolders.contains(MCXDockSpecialFolderValues.NETWORKHOMES);
    }

    public void addDockApplication(String application) {
        // Equality is by string content, so the same path added twice yields a single static-apps
        // tile.
        if ( !DockApplications.contains(application) )
            DockApplications.add(application);
    }

    public void addDockItem(String item) {
        // As with addDockApplication, repeats are dropped; the path's suffix later decides its
        // tile kind in appendFolders.
        if ( !DockItems.contains(item) )
            DockItems.add(item);
    }

    public void removeDockApplication(String application) {
        // Removes one occurrence; paths that are not present are ignored.
        if ( DockApplications.contains(application) )
            DockApplications.remove(application);
    }

    public void removeDockItem(String item) {
        if ( DockItems.contains(item) )
            DockItems.remove(item);
    }


    ///////
    // Getters / Setters
    ///////

    public int getLargesize() {
        return largesize;
    }

    public void setLargesize(int largesize) {
        // Stores the raw value without the 0–128 clamp that setMagnificationSize applies.
        this.largesize = largesize;
    }

    public int getTilesize() {
        return tilesize;
    }

    public void setTilesize(int tilesize) {
        // Stores the raw value without the 0–128 clamp that setDockSize applies.
        this.tilesize = tilesize;
    }

    public boolean isMagnification() {
        return magnification;
    }

    public void setMagnification(boolean magnification) {
        this.magnification = magnification;
    }

    public String getOrientation() {
        return orientation;
    }

    public void setOrientation(String orientation) {
        // Lowercases first, so LEFT is stored as left. A value that matches no DockOrientation,
        // such as top, leaves the current orientation unchanged, and a null argument throws.
        orientation = orientation.toLowerCase();
        boolean validOrientationString = false;
        for(DockOrientation dor : DockOrientation.values()) {
            if (orientation.equals(dor.toValue())) {
                validOrientationString = true;
            }
        }
        if (validOrientationString)
            this.orientation = orientation;
    }

    public String getMineffect() {
        return mineffect;
    }

    public void setMineffect(String mineffect) {
        // Same rule as setOrientation: GENIE is stored as genie, and an unknown effect is ignored.
        mineffect = mineffect.toLowerCase();
        boolean validString = false;
        for(DockMinimizationEffect effect : DockMinimizationEffect.values()) {
            if (mineffect.equals(effect.toValue())) {
                validString = true;
            }
        }
        if (validString) {
            this.mineffect = mineffect;
        }
    }

    public boolean getMinimize_to_application() {
        return minimize_to_application;
    }

    public void setMinimize_to_application(boolean minimize_to_application) {
        this.minimize_to_application = minimize_to_application;
    }

    public boolean isLaunchanim() {
        return launchanim;
    }

    public void setLaunchanim(boolean launchanim) {
        this.launchanim = launchanim;
    }

    public boolean isAutohide() {
        return autohide;
    }

    public void setAutohide(boolean autohide) {
        this.autohide = autohide;
    }

    public boolean isShow_process_indicators() {
        return show_process_indicators;
    }

    public void setShow_process_indicators(boolean show_process_indicators) {
        this.show_process_indicators = show_process_indicators;
    }

    public boolean isContents_immutable() {
        return contents_immutable;
    }

    public void setContents_immutable(boolean contents_immutable) {
        this.contents_immutable = contents_immutable;
    }

    public boolean isStatic_only() {
        return static_only;
    }

    public void setStatic_only(boolean static_only) {
        this.static_only = static_only;
    }

    public void setMCXDockSpecialFolders(Node n) {
        // Adds to the current list rather than replacing it. Each child's text is compared
        // case-insensitively with every identifier, so ADDDOCKMCXDOCUMENTSFOLDER maps to
        // DOCUMENTS. Whitespace text between elements matches none and adds nothing, and
        // duplicates are dropped by addOtherFolder.
        NodeList nl = n.getChildNodes();
        for (int i = 0 ; i < nl.getLength(); i ++) {
            for (MCXDockSpecialFolderValues sfc : MCXDockSpecialFolderValues.values()) {
                if (nl.item(i).getTextContent().toLowerCase().equals(sfc.toValue().toLowerCase()))
                    addOtherFolder(sfc);
            }
        }
    }

    /**
     * Live list, as with getOtherFolders.
     */
    public List<String> getDockApplications() { return DockApplications; }

    public void setStatic_apps(Node n) {
        // A child contributes only if its DefaultData has a tile-data entry. The path is read from
        // tile-data, then file-data, then _CFURLString, the nesting that appendApplications
        // writes. Paths go through addDockApplication, so the list is extended, not replaced, and
        // repeats are dropped.
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            DefaultData d = new DefaultData(nl.item(i));
            DefaultData tile = (DefaultData) d.get("tile-data");

            if (tile != null) {
                DefaultData fe = (DefaultData)tile.get("file-data");
                String applicationPath = (String) fe.get("_CFURLString");
                addDockApplication(applicationPath);
            }
        }
    }

    public List<String> getDockItems() {
        return DockItems;
    }

    public void setStatic_others(Node n) {
        // Same walk as setStatic_apps, but into DockItems. The tile-type and labels are not read
        // back, because appendFolders recomputes the tile kind from the path suffix on the next
        // write.
        NodeList nl = n.getChildNodes();
        for (int i = 0; i < nl.getLength(); i++) {
            DefaultData d = new DefaultData(nl.item(i));
            DefaultData tile = (DefaultData) d.get("tile-data");

            if (tile != null) {
                DefaultData fe = (DefaultData)tile.get("file-data");
                String applicationPath = (String) fe.get("_CFURLString");
                addDockItem(applicationPath);
            }
        }
    }

    private void appendApplications(Document doc, Node parent) {

        // Key and array are built detached and attached to parent only at the end, so the key
        // element sits directly before its array.
        Element key = doc.createElement("key");     // <key>

        Text text = doc.createTextNode("static-apps"); // text
        key.appendChild(text);

        Element valueElement = doc.createElement("array");   // <array>

        for (String application : DockApplications) {

           //  <dict>
           Element dict = doc.createElement("dict");
           valueElement.appendChild(dict);

           // Each application becomes a dict with mcx_typehint 1 and tile-type file-tile. Its
           // tile-data dict holds the shortened label and a file-data dict with the full path and
           // _CFURLStringType 0.
           XMLFormatUtility.appendValue(Integer.valueOf(1), "mcx_typehint", doc, dict);
           XMLFormatUtility.appendValue("file-tile", "tile-type", doc, dict);

            Element key2 = doc.createElement("key");     // <key>

            Text text2 = doc.createTextNode("tile-data"); // text
            key2.appendChild(text2);

            dict.appendChild(key2);

            Element dict2 = doc.createElement("dict");
            dict.appendChild(dict2);

            // The label drops the directories and the .app suffix: /Applications/Example.app gives
            // Example.
            XMLFormatUtility.appendValue(getFileNameFromApplicationPath(application), "file-label", doc, dict2);

            Element key3 = doc.createElement("key");     // <key>

            Text text3 = doc.createTextNode("file-data"); // text
            key3.appendChild(text3);

            dict2.appendChild(key3);

            Element dict3 = doc.createElement("dict");
            dict2.appendChild(dict3);

            XMLFormatUtility.appendValue(application, "_CFURLString", doc, dict3);
            XMLFormatUtility.appendValue(Integer.valueOf(0), "_CFURLStringType", doc, dict3);

        }

        parent.appendChild(key);
        parent.appendChild(valueElement);
    }

    private void appendFolders(Document doc, Node parent) {
        //  <key>static-others</key>

        Element key = doc.createElement("key");     // <key>

        Text text = doc.createTextNode("static-others"); // text
        key.appendChild(text);

        // <array>
        Element valueElement = doc.createElement("array");

        // Tile kind is chosen per item by suffix. A path ending in .app becomes a file tile with
        // mcx_typehint 3; anything else becomes a directory tile with mcx_typehint 2 and file-type
        // 2.
        for (String application : DockItems) {

            if (application != null && application.endsWith(".app")) {

                //  <dict>
                Element dict = doc.createElement("dict");
                valueElement.appendChild(dict);

                XMLFormatUtility.appendValue(Integer.valueOf(3), "mcx_typehint", doc, dict);
                XMLFormatUtility.appendValue("file-tile", "tile-type", doc, dict);

                Element key2 = doc.createElement("key");     // <key>

                Text text2 = doc.createTextNode("tile-data"); // text
                key2.appendChild(text2);

                dict.appendChild(key2);

                Element dict2 = doc.createElement("dict");
                dict.appendChild(dict2); 

                // In this branch the label is the whole path, such as /Applications/Example.app,
                // not the shortened name used for static-apps.
                XMLFormatUtility.appendValue(application, "file-label", doc, dict2);

                Element key3 = doc.createElement("key");     // <key>

                Text text3 = doc.createTextNode("file-data"); // text
                key3.appendChild(text3);

                dict2.appendChild(key3);

                Element dict3 = doc.createElement("dict");
                dict2.appendChild(dict3);

                XMLFormatUtility.appendValue(application, "_CFURLString", doc, dict3);
                XMLFormatUtility.appendValue(Integer.valueOf(0), "_CFURLStringType", doc, dict3);
            } else {
                //  <dict>
                Element dict = doc.createElement("dict");
                valueElement.appendChild(dict);

                XMLFormatUtility.appendValue(Integer.valueOf(2), "mcx_typehint", doc, dict);
                XMLFormatUtility.appendValue("directory-tile", "tile-type", doc, dict);

                Element key2 = doc.createElement("key");     // <key>

                Text text2 = doc.createTextNode("tile-data"); // text
                key2.appendChild(text2);

                dict.appendChild(key2);

                Element dict2 = doc.createElement("dict");
                dict.appendChild(dict2);

                // Directory labels use the last path segment: /Users/Shared/ gives Shared, because
                // split drops the trailing empty piece.
                XMLFormatUtility.appendValue(getFileNameFromApplicationPath(application), "file-label", doc, dict2);
                XMLFormatUtility.appendValue(Integer.valueOf(2), "file-type", doc, dict2);

                Element key3 = doc.createElement("key");     // <key>

                Text text3 = doc.createTextNode("file-data"); // text
                key3.appendChild(text3);

                dict2.appendChild(key3);

                Element dict3 = doc.createElement("dict");
                dict2.appendChild(dict3);

                XMLFormatUtility.appendValue(application, "_CFURLString", doc, dict3);
                XMLFormatUtility.appendValue(Integer.valueOf(0), "_CFURLStringType", doc, dict3);
            }

        }

        parent.appendChild(key);
        parent.appendChild(valueElement);
    }

    private String getFileNameFromApplicationPath(String application) {
        // Takes the last slash-separated segment and cuts it at the first .app found after
        // position 0. /Applications/Example.app gives Example and Tool.application gives Tool.
        // .apprc is kept whole because its match is at index 0, and a string with no slash is
        // returned as it is.
        String[] parts = application.split("/");
        String appName = parts[parts.length - 1];
        int appIndex = appName.indexOf(".app");
        if (appIndex > 0)
            appName = appName.substring(0,appName.indexOf(".app"));
        return appName;
    }

    ////
    //  Accessors
    ////


    public boolean isLaunchanim_immutable() {
        return launchanim_immutable;
    }

    /**
     * This setter and the ones after it only store their flag; appendXML writes each under its
     * -immutable key.
     */
    public void setLaunchanim_immutable(boolean launchanim_immutable) {
        this.launchanim_immutable = launchanim_immutable;
    }

    public boolean isMagnify_immutable() {
        return magnify_immutable;
    }

    public void setMagnify_immutable(boolean magnify_immutable) {
        this.magnify_immutable = magnify_immutable;
    }

    public boolean isMagsize_immutable() {
        return magsize_immutable;
    }

    public void setMagsize_immutable(boolean magsize_immutable) {
        this.magsize_immutable = magsize_immutable;
    }

    public boolean isMineffect_immutable() {
        return mineffect_immutable;
    }

    public void setMineffect_immutable(boolean mineffect_immutable) {
        this.mineffect_immutable = mineffect_immutable;
    }

    public boolean isMinimize_to_application_immutable() {
        return minimize_to_application_immutable;
    }

    public void setMinimize_to_application_immutable(boolean minimize_to_application_immutable) {
        // setDefaults leaves this flag false while the other seven immutable flags default to
        // true.
        this.minimize_to_application_immutable = minimize_to_application_immutable;
    }

    public boolean isPosition_immutable() {
        return position_immutable;
    }

    public void setPosition_immutable(boolean position_immutable) {
        this.position_immutable = position_immutable;
    }

    public boolean isShow_process_indicators_immutable() {
        return show_process_indicators_immutable;
    }

    public void setShow_process_indicators_immutable(boolean show_process_indicators_immutable) {
        this.show_process_indicators_immutable = show_process_indicators_immutable;
    }

    public boolean isSize_immutable() {
        return size_immutable;
    }

    public void setSize_immutable(boolean size_immutable) {
        this.size_immutable = size_immutable;
    }

} // class Dock
