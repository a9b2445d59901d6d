/*
 * Contract for objects that carry inventory reports: last report date, report ID, OS build and
 * version, model identifier and serial number. It also covers which inventory sections to display
 * and each section's description.
 */
package com.pelreren.jss.objects;

import com.pelreren.jss.objects.inventory.InventoryItemSection;

import java.util.GregorianCalendar;
import java.util.List;

public interface InventoryCapable {
 GregorianCalendar getLastReportDate();
 String getOperatingSystemBuild();
 String getOperatingSystemVersion();
 int getReportID();
 void setModelIdentifier(String ModelIdentifier);
 String getModelIdentifier();
 void setSerialNumber(String serialNumber);
 String getSerialNumber();
 void setOperatingSystemBuild(String OSBuild);
 List<InventoryItemSection> getInventoryItemSections();
 boolean isInventorySectionDisplay(InventoryItemSection inventorySection);
 String getInventorySectionDescription(InventoryItemSection iis);
}
