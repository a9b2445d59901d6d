/*
 * Models a parental-control web content filter payload that holds three URL lists and two flags
 * and writes them into the profile XML. Both constructors call setDefaults after the superclass
 * call, and it gives each list a fresh empty ArrayList, so the add and remove helpers work on a
 * new instance. appendXML writes the flags and lists in a fixed order. It turns the site whitelist
 * strings into dictionaries and derives useContentFilter from whiteListEnabled. The Node setters
 * go the other way, collecting entries from child elements into the lists.
 */
package com.pelreren.jss.mdm.ipcu.payloads.parentalcontrol;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.PayloadTypes;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.objects.AppleMDMCapable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ParentalControlContentFilter extends Payload {

    public static final String PayloadType = "com.apple.familycontrols.contentfilter"; //The payload type associated with this Payload



    /**
     * The three lists hold plain URL strings, and duplicates can occur because the add helpers
     * append without checking.
     */
    private List<String> filterBlacklist;
    private List<String> filterWhitelist;
    private List<String> siteWhitelist;
    /**
     * Neither flag is assigned in setDefaults, so both start as false, the Java default for
     * boolean fields.
     */
    private boolean restrictWeb;
    private boolean whiteListEnabled;



    /**
     * Superclass Constructor, use another constructor to alter defaults
     */
    public ParentalControlContentFilter(){
        super(PayloadType,"Parental Controls: Content Filter","");
        setDefaults();
    }

    /**
     * Superclass Constructor that also sets the payload description
     */
    public ParentalControlContentFilter(String description){
        super(PayloadType,"Parental Controls: Content Filter",description);
        setDefaults();
    }

    @Override
    public void setDefaults() {
        PayloadTypes.initializeStrings(this);

        filterBlacklist = new ArrayList<String>();
        filterWhitelist = new ArrayList<String>();
        siteWhitelist = new ArrayList<String>();



    }

    @Override
    public void appendXML(Document doc, Node parent, AppleMDMCapable device, Configuration configuration) {

        super.appendXMLParent(doc, parent);


        XMLFormatUtility.appendValue(restrictWeb,"restrictWeb",doc,parent);
        // The element key is spelled whitelistEnabled, which differs in case from the field name.
        XMLFormatUtility.appendValue(whiteListEnabled,"whitelistEnabled",doc,parent,false);
        XMLFormatUtility.appendValue(filterBlacklist,"filterBlacklist",doc,parent,true);
        XMLFormatUtility.appendValue(filterWhitelist,"filterWhitelist",doc,parent,true);
        XMLFormatUtility.appendValue(convertSiteWhiteList(siteWhitelist),"siteWhitelist",doc,parent,true);
        // useContentFilter is never stored, because it is always the opposite of whiteListEnabled:
        // enabling the whitelist writes false here, and disabling it writes true.
        XMLFormatUtility.appendValue(!whiteListEnabled,"useContentFilter",doc,parent,false);




    }

    @Override
    public void fromXML(Node parent) {
        super.fromXML(parent, this);

    }

    public void addFilterBlacklistURL(String url){
        filterBlacklist.add(url);
    }

    /**
     * Removes only the first entry that matches by equals, and an absent URL leaves the list
     * unchanged.
     */
    public void removeFilterBlacklistURL(String url){
        filterBlacklist.remove(url);
    }

    public void addFilterWhitelistURL(String url){
        filterWhitelist.add(url);
    }

    public void removeFilterWhitelistURL(String url){
        filterWhitelist.remove(url);
    }

    public void addSiteWhitelistURL(String url){
        siteWhitelist.add(url);
    }

    public void removeSiteWhitelistURL(String url){
        siteWhitelist.remove(url);
    }





    /**
     * Returns the live list, so changes the caller makes alter what appendXML later writes.
     */
    public List<String> getFilterBlacklist() {
        return filterBlacklist;
    }

    /**
     * Stores the given reference rather than a copy, and passing null makes later add and remove
     * calls throw NullPointerException.
     */
    public void setFilterBlacklist(List<String> filterBlacklist) {
        this.filterBlacklist = filterBlacklist;
    }

    /**
     * Appends the text of each child element to the current list instead of replacing it, skipping
     * text and other non-element nodes, so calling it twice duplicates entries.
     */
    public void setFilterBlacklist(Node n) {
        NodeList nl = n.getChildNodes();

        for(int i=0;i<nl.getLength();i++){
            if(nl.item(i).getNodeType() == Node.ELEMENT_NODE){
                addFilterBlacklistURL(nl.item(i).getTextContent());
            }
        }
    }

    public List<String> getFilterWhitelist() {
        return filterWhitelist;
    }

    public void setFilterWhitelist(List<String> filterWhitelist) {
        this.filterWhitelist = filterWhitelist;
    }

    public void setFilterWhitelist(Node n) {
        NodeList nl = n.getChildNodes();

        for(int i=0;i<nl.getLength();i++){
            if(nl.item(i).getNodeType() == Node.ELEMENT_NODE){
                addFilterWhitelistURL(nl.item(i).getTextContent());
            }
        }
    }

    public boolean isRestrictWeb() {
        return restrictWeb;
    }

    public void setRestrictWeb(boolean restrictWeb) {
        this.restrictWeb = restrictWeb;
    }

    public boolean isWhiteListEnabled() {
        return whiteListEnabled;
    }

    public void setWhiteListEnabled(boolean whiteListEnabled) {
        this.whiteListEnabled = whiteListEnabled;
    }

    public List<String> getSiteWhitelist() {
        return siteWhitelist;
    }

    public void setSiteWhitelist(List<String> siteWhitelist) {
        this.siteWhitelist = siteWhitelist;
    }

    /**
     * Accepts two child shapes. An element whose DefaultData has no keys is read as a bare URL
     * from its text, while one with keys contributes its address entry, and blank values are
     * skipped in either case.
     */
    public void setSiteWhitelist(Node n) {
        NodeList nl = n.getChildNodes();

        for(int i=0;i<nl.getLength();i++){
            if(nl.item(i).getNodeType() == Node.ELEMENT_NODE){
                DefaultData d = new DefaultData(nl.item(i));

                if(d.keySet().isEmpty()){
                    if(StringUtils.isNotBlank(nl.item(i).getTextContent())){
                        addSiteWhitelistURL(nl.item(i).getTextContent());
                    }
                }else{
                    if(StringUtils.isNotBlank((String) d.get("address"))){
                        addSiteWhitelistURL((String) d.get("address"));
                    }
                }


            }
        }
    }

    private static List<DefaultData> convertSiteWhiteList(List<String> s){
        List<DefaultData> outputData = new ArrayList<DefaultData>();


        for(String site : s){
            if(StringUtils.isNotBlank(site)){
                DefaultData data = new DefaultData();
                data.put("address",site);
                data.put("bookmarkPath","/");
                String parsed = site.replace("https://","");
                parsed = parsed.replace("http://","");
                data.put("pageTitle",parsed);
                
                outputData.add(data);
            }
        }


        return outputData;
    }

}
