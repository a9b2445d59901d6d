/*
 * Stores and loads dock items through a repository, converting between DockItem and DockItemEntity
 * with the two injected transformers. Create and update first regenerate an item's plist contents
 * from its name, type and path, so the saved contents always follow those three fields. Lookup
 * helpers return null for unknown ids, nameExists drives duplicate-name checks, and the nested
 * enum lists the allowed item types.
 */
package com.pelreren.jss.objects.dockitem;

import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.pelreren.jss.dal.entity.DockItemEntity;
import com.pelreren.jss.dal.repository.DockItemRepository;
import com.pelreren.jss.frontend.InputField;
import com.pelreren.jss.objects.CRUDHelper;
import com.pelreren.jss.objects.metrics.FreqWrapper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nonnull;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class DockItemHelper extends CRUDHelper<DockItem> {

    @Autowired
    private DockItemRepository dockItemRepository;

    @Autowired
    private DockItemToDockItemEntityTransformer CRUDObjectToEntityTransformer;

    @Autowired
    private DockItemEntityToDockItemTransformer entityToCRUDObjectTransformer;

    private DockItemHelper() {
        super(new DockItem());
    }

    /**
     * The saved entity carries the id the repository assigned, which is copied back so the
     * caller's item is no longer at -1.
     */
    @Override
    protected boolean create(DockItem dockItem) {
        String name = dockItem.getName();
        String path = dockItem.getPath();
        String type = dockItem.getType();
        dockItem.setContents(name, type, path);
        DockItemEntity savedDockItemEntity = dockItemRepository.save(CRUDObjectToEntityTransformer.apply(dockItem));
        dockItem.setID(savedDockItemEntity.getId());
        return true;
    }

    @Override
    protected DockItem read(int id) {
        // A missing row gives null from findOne, and the transformer passes that through as null.
        return entityToCRUDObjectTransformer.apply(dockItemRepository.findOne(Integer.valueOf(id)));
    }

    @Override
    protected boolean update(DockItem dockItem) {
        String name = dockItem.getName();
        String path = dockItem.getPath();
        String type = dockItem.getType();
        dockItem.setContents(name, type, path);
        dockItemRepository.save(CRUDObjectToEntityTransformer.apply(dockItem));
        return true;
    }

    @Override
    @Transactional
    protected boolean delete(DockItem dockItem) {
        dockItemRepository.delete(Integer.valueOf(dockItem.getID()));
        return true;
    }

    /**
     * Collections2.transform returns a lazy view, so each item is converted only when the
     * repository iterates over it.
     */
    public void batchSave(@Nonnull Collection<DockItem> dockItems) {
        Collection<DockItemEntity> dockItemEntities = Collections2.transform(dockItems, CRUDObjectToEntityTransformer);
        dockItemRepository.batchSave(dockItemEntities);
    }

    /**
     * Lists.transform returns a lazy view: each read of an element builds a fresh DockItem, so
     * changes made to an element are not kept in the list.
     */
    public synchronized List<DockItem> getDockItems() {
        return Lists.transform(dockItemRepository.findAll(), entityToCRUDObjectTransformer);
    }

    /**
     * Skips ids that match no item, so the result can be shorter than the input.
     */
    @SuppressWarnings("rawtypes")
    public synchronized List<DockItem> getDockItems(Collection<Integer> dockItemIDs) {
        List<DockItem> dockItems = new ArrayList();
        for (Integer id : dockItemIDs) {
            DockItem d = getDockItemByID(id.intValue());
            if (d != null) {
                dockItems.add(d);
            }
        }
        return sortByName(dockItems);
    }

    /**
     * -1, the unsaved-item id, returns null without running a query.
     */
    public DockItem getDockItemByID(int id) {
        if (id == -1) {
            return null;
        } else {
            return entityToCRUDObjectTransformer.apply(dockItemRepository.findOne(Integer.valueOf(id)));
        }
    }

    /**
     * Text that is not an integer, such as 12a, falls back to -1 and so returns null.
     */
    public DockItem getDockItemByID(String StringID) {
        int id = -1;
        try {
            id = Integer.parseInt(StringID);
        } catch (NumberFormatException e) {
            // leave id to be -1
        }
        return getDockItemByID(id);
    }

    public DockItem getDockItemByName(String name) {
        return entityToCRUDObjectTransformer.apply(dockItemRepository.findByName(name));
    }

    /**
     * True only when another item already has this name; an item that keeps its own name while
     * being edited finds itself, with the same id, and gets false.
     */
    public boolean nameExists(DockItem dockItem) {
        DockItem existing = getDockItemByName(dockItem.getName());
        return existing != null && existing.getID() != dockItem.getID();
    }

    /**
     * Each option's key and value are the same text; getOptions passes both to the select list.
     */
    public enum DockItemTypeOptions {
        APP("App", "App"),
        FILE("File", "File"),
        FOLDER("Folder", "Folder");
        private String key, value;

        DockItemTypeOptions(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String toString() {
            return key;
        }

        public String toValue() {
            return value;
        }

        public static InputField.SelectOptions getOptions() {
            InputField.SelectOptions options = new InputField.SelectOptions();
            for (DockItemTypeOptions o : DockItemTypeOptions.values()) {
                options.addOption(o.toValue(), o.toString());
            }
            return options;
        }

        /**
         * Matches the key ignoring case and returns the value, or an empty string when nothing
         * matches; the argument must be non-null.
         */
        public static String getDockItemValue(String compareTo) {
            String s = "";
            DockItemTypeOptions[] options = DockItemTypeOptions.values();
            for (int i = 0; i < options.length; i++) {
                if (compareTo.equalsIgnoreCase(options[i].toString())) {
                    s = options[i].value;
                    break;
                }
            }
            return s;
        }
    }

    /**
     * Each repository row holds a subtype and a count; a row of File and 3 becomes a FreqWrapper
     * of DockItem, File and 3.
     */
    @Override
    public List<FreqWrapper> getFrequencyDistributionMetric() {
        String dockItemMainType = DockItem.class.getSimpleName();
        List<FreqWrapper> dockItemFreqWrappers = new ArrayList<FreqWrapper>();
        List<Object[]> dockItemFrequency = this.dockItemRepository.findFrequencyDistributionMetrics();
        for (Object[] objects : dockItemFrequency) {
            String dockItemSubType = objects[0].toString();
            int dockItemCount = Integer.parseInt(objects[1].toString());
            FreqWrapper freqWrapper = new FreqWrapper(dockItemMainType, dockItemSubType, dockItemCount);
            dockItemFreqWrappers.add(freqWrapper);
        }
        return dockItemFreqWrappers;
    }
}
