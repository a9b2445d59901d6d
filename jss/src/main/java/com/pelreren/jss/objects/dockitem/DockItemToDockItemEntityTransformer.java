/*
 * Converts a DockItem into an entity for the repository, copying type, name, path and contents as
 * they are. An unsaved item's id of -1 becomes a null entity id, after which DockItemHelper.create
 * reads the id back from the saved entity.
 */
package com.pelreren.jss.objects.dockitem;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.DockItemEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class DockItemToDockItemEntityTransformer implements Function<DockItem, DockItemEntity> {
    @Override
    @Nullable
    public DockItemEntity apply(DockItem dockItem) {
        if (dockItem == null) {
            return null;
        }
        DockItemEntity dockItemEntity = new DockItemEntity();
        Integer id = dockItem.getID();
        dockItemEntity.setId(id == -1 ? null : id);
        dockItemEntity.setType(dockItem.getType());
        dockItemEntity.setName(dockItem.getName());
        dockItemEntity.setPath(dockItem.getPath());
        dockItemEntity.setContents(dockItem.getContents());
        return dockItemEntity;
    }
}
