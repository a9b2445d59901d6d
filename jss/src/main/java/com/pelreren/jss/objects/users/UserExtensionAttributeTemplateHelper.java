/*
 * Loads extension attribute templates from the XML files in one directory into two static caches
 * shared by every helper instance. One cache is a list in which each template's ID is its index,
 * and the other maps each category to a name-sorted list. refresh builds both into temporaries and
 * assigns them only after the whole directory has been read. Until the first refresh, both fields
 * are null.
 */
package com.pelreren.jss.objects.users;

import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;
import com.pelreren.jss.utils.ServerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class UserExtensionAttributeTemplateHelper extends CRUDHelper<UserExtensionAttributeTemplate> {

    private static Logger jamfLog = Logger.getLogger(UserExtensionAttributeTemplateHelper.class);
    /**
     * A template's position in this list is its ID.
     */
    private static List<UserExtensionAttributeTemplate> extensionAttributeTemplates = null;
    /**
     * Assigned a TreeMap in refresh, so categories iterate in sorted key order.
     */
    private static Map<String, List<UserExtensionAttributeTemplate>> templateMap = null;

    public UserExtensionAttributeTemplateHelper() {
        super(new UserExtensionAttributeTemplate());
    }

    @Override
    protected boolean create(UserExtensionAttributeTemplate object) {
        return false;
    }

    @Override
    protected UserExtensionAttributeTemplate read(int id) {
        // The id is a list index, valid from 0 to size-1, and any other value throws
        // IndexOutOfBoundsException.
        return extensionAttributeTemplates.get(id);
    }

    @Override
    protected boolean update(UserExtensionAttributeTemplate object) {
        return false;
    }

    @Override
    protected boolean delete(UserExtensionAttributeTemplate object) {
        return false;
    }

    @Override
    public void refresh() {

        List<UserExtensionAttributeTemplate> extensionAttributeTemplatesTmp = new ArrayList<UserExtensionAttributeTemplate>();
        TreeMap<String, List<UserExtensionAttributeTemplate>> templateMapTmp = new TreeMap<String, List<UserExtensionAttributeTemplate>>();

        File templatesDirectory = new File(ServerUtils.getPathOfFile("WEB-INF/xml/extensionAttributeTemplates"));
        File[] templates = templatesDirectory.listFiles();

        for (File template : templates) {
            // Only files ending in ".xml" are loaded, and everything else in the directory is
            // ignored.
            if (template.getName().endsWith(".xml")) {
                try {
                    UserExtensionAttributeTemplate ceat = new UserExtensionAttributeTemplate();
                    // Each file is parsed here only to read its name and category. The template
                    // keeps just the File and parses it again when asked.
                    UserExtensionAttribute cea = UserExtensionAttributeHelper.createFromXML(new FileInputStream(template));
                    // The ID is the position the template is about to take, so IDs follow load
                    // order. For example, if A loads, B fails to parse and C loads, A gets 0 and C
                    // gets 1.
                    ceat.setID(extensionAttributeTemplatesTmp.size());
                    ceat.setName(cea.getName());
                    ceat.setTemplate(template);

                    extensionAttributeTemplatesTmp.add(ceat);

                    // Templates are grouped by category, and a list is created the first time a
                    // category appears.
                    String key = cea.getTemplateCategory();
                    if (!templateMapTmp.containsKey(key)) {
                        templateMapTmp.put(key, new ArrayList<UserExtensionAttributeTemplate>());
                    }
                    templateMapTmp.get(key).add(ceat);

                } catch (Exception e) {
                    jamfLog.error("Exception: ", e);
                }
            }
        }

        for (String key : templateMapTmp.keySet()) {
            // Each category list is sorted by name with String.compareTo, which is case-sensitive,
            // so "Zeta" sorts before "alpha". The ID list keeps the order that listFiles returned.
            java.util.Collections.sort(templateMapTmp.get(key), new Comparator<UserExtensionAttributeTemplate>() {
                @Override
                public int compare(UserExtensionAttributeTemplate o1, UserExtensionAttributeTemplate o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }

        extensionAttributeTemplates = extensionAttributeTemplatesTmp;
        templateMap = templateMapTmp;
        // The base refresh runs only after both caches have been replaced.
        super.refresh();
    }

    public static Map<String, List<UserExtensionAttributeTemplate>> getUserExtensionAttributeTemplates() {
        // Returns the shared static map itself, which the list view copies with putAll.
        return templateMap;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }

}
