/*
 * Builds a PackageReceipt domain object from a PackageReceiptEntity by copying its ID, computer
 * ID, package name and type; a null entity gives null.
 */
package com.pelreren.jss.objects.computer.packagereceipt;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.PackageReceiptEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class PackageReceiptEntityToPackageReceiptTransformer implements Function<PackageReceiptEntity, PackageReceipt> {

    @Nullable
    @Override
    public PackageReceipt apply(PackageReceiptEntity entity) {
        if(entity == null) {
            return null;
        }

        PackageReceipt object = new PackageReceipt();

        final Integer id = entity.getId();
        // A null entity ID is not copied, so the new object keeps whatever ID it starts with.
        if(id != null) {
            object.setId(id);
        }

        object.setComputerId(entity.getComputerId());
        object.setPackageReceiptName(entity.getPackageName());
        object.setType(entity.getType());

        return object;
    }
}
