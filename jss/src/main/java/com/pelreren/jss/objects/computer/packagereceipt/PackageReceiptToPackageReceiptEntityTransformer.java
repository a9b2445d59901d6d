/*
 * Builds a PackageReceiptEntity from a PackageReceipt domain object, the reverse of the
 * entity-to-object transformer, copying ID, computer ID, package name and type; a null input gives
 * null.
 */
package com.pelreren.jss.objects.computer.packagereceipt;

import com.google.common.base.Function;
import com.pelreren.jss.dal.entity.PackageReceiptEntity;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component
public class PackageReceiptToPackageReceiptEntityTransformer implements Function<PackageReceipt, PackageReceiptEntity> {

    @Nullable
    @Override
    public PackageReceiptEntity apply(PackageReceipt packageReceipt) {
        if(packageReceipt == null) {
            return null;
        }

        PackageReceiptEntity packageReceiptEntity = new PackageReceiptEntity();

        final Integer id = packageReceipt.getId();
        // An ID of -1 becomes a null entity ID, and every other ID is copied unchanged, so 7 stays
        // 7.
        packageReceiptEntity.setId(id == -1 ? null : id);
        packageReceiptEntity.setComputerId(packageReceipt.getComputerId());
        packageReceiptEntity.setPackageName(packageReceipt.getPackageReceiptName());
        packageReceiptEntity.setType(packageReceipt.getType());

        return packageReceiptEntity;
    }
}
