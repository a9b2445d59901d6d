package com.pelreren.jss.objects;

import com.pelreren.jss.objects.inventory.PurchasingInformation;

/**
 * Container to elements that have purchasing information in their Inventory Collection
 *
 */
public interface Purchasable {

    /**
     * Get Purchasing Information object
     */
    PurchasingInformation getPurchasingInformation();

    /**
     * Set the Purchasing Information object
     * @param purchasingInformation
     */
    void setPurchasingInformation(PurchasingInformation purchasingInformation);

}
