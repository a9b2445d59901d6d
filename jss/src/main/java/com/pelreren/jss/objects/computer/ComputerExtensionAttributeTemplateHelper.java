/*
 * Loads templates from the XML files in WEB-INF/xml/extensionAttributeTemplates into two static
 * collections shared by all instances. One is a flat list in which each template's id is its
 * index; the other maps category to templates, with categories in key order and templates sorted
 * by name. refresh must run before read or getComputerExtensionAttributeTemplates, which otherwise
 * see null. Create, update and delete return false.
 */
package com.pelreren.jss.objects.computer;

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

public class ComputerExtensionAttributeTemplateHelper extends CRUDHelper<ComputerExtensionAttributeTemplate> {
    private static Logger jamfLog = Logger.getLogger(ComputerExtensionAttributeTemplateHelper.class);
    private static List<ComputerExtensionAttributeTemplate> extensionAttributeTemplates = null;
    private static Map<String, List<ComputerExtensionAttributeTemplate>> templateMap = null;

    public ComputerExtensionAttributeTemplateHelper() {
        super(new ComputerExtensionAttributeTemplate());
    }

    @Override
    protected boolean create(ComputerExtensionAttributeTemplate object) {
        return false;
    }

    @Override
    protected ComputerExtensionAttributeTemplate read(int id) {
        // The id is the list index assigned in refresh.
        return extensionAttributeTemplates.get(id);
    }

    @Override
    protected boolean update(ComputerExtensionAttributeTemplate object) {
        return false;
    }

    @Override
    protected boolean delete(ComputerExtensionAttributeTemplate object) {
        return false;
    }

    @Override
    public void refresh() {
        List<ComputerExtensionAttributeTemplate> extensionAttributeTemplatesTmp = new ArrayList<>();
        TreeMap<String, List<ComputerExtensionAttributeTemplate>> templateMapTmp = new TreeMap<>();
        File templatesDirectory = new File(ServerUtils.getPathOfFile("WEB-INF/xml/extensionAttributeTemplates"));
        File[] templates = templatesDirectory.listFiles();
        for (File template : templates) {
            // Only .xml files are read; one that fails to parse is logged and skipped.
            if (template.getName().endsWith(".xml")) {
                try {
                    ComputerExtensionAttributeTemplate ceat = new ComputerExtensionAttributeTemplate();
                    ComputerExtensionAttribute cea = ComputerExtensionAttributeHelper.createFromXML(new FileInputStream(template));
                    // A file that fails to parse throws before this line, so it uses no id; the
                    // ids stay dense, for example 0, 1, 2 for three valid files.
                    ceat.setID(extensionAttributeTemplatesTmp.size());
                    ceat.setName(cea.getName());
                    ceat.setTemplate(template);
                    extensionAttributeTemplatesTmp.add(ceat);
                    // Templates whose parsed attributes share a category end up in the same list.
                    String key = cea.getTemplateCategory();
                    if (!templateMapTmp.containsKey(key)) {
                        templateMapTmp.put(key, new ArrayList<ComputerExtensionAttributeTemplate>());
                    }
                    templateMapTmp.get(key).add(ceat);
                } catch (Exception e) {
                    jamfLog.error("Exception: ", e);
                }
            }
        }
        for (String key : templateMapTmp.keySet()) {
            // Sorting reorders each category list by name but leaves ids unchanged, so read still
            // finds each template at its original index.
            Collections.sort(templateMapTmp.get(key), new Comparator<ComputerExtensionAttributeTemplate>() {
                @Override
                public int compare(ComputerExtensionAttributeTemplate o1, ComputerExtensionAttributeTemplate o2) {
                    return o1.getName().compareTo(o2.getName());
                }
            });
        }
        // The new collections replace the old ones only once fully built, so a reader sees either
        // the previous set or the complete new one.
        extensionAttributeTemplates = extensionAttributeTemplatesTmp;
        templateMap = templateMapTmp;
        super.refresh();
    }

    public static Map<String, List<ComputerExtensionAttributeTemplate>> getComputerExtensionAttributeTemplates() {
        return templateMap;
    }

    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        return null;
    }
}
