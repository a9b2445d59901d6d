/*
 * Converts a stored dock item entity into a DockItem, copying type, name, path and contents. A
 * null entity yields null, and a null entity id leaves the item's id at -1, the value the reverse
 * transformer turns back into a null id.
 */
package com.pelreren.jss.objects.dockitem;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.DockItemEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class DockItemEntityToDockItemTransformer implements Function<DockItemEntity, DockItem> {
    @Override
    @Nullable
    public DockItem apply(DockItemEntity dockItemEntity) {
        if (dockItemEntity == null) {
            return null;
        }
        DockItem dockItem = new DockItem();
        Integer id = dockItemEntity.getId();
        if (id != null) {
            dockItem.setID(id);
        }
        dockItem.setType(dockItemEntity.getType());
        dockItem.setName(dockItemEntity.getName());
        dockItem.setPath(dockItemEntity.getPath());
        dockItem.setContents(dockItemEntity.getContents());
        return dockItem;
    }
}
