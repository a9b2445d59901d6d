/*
 * Combines the MDM, inventory, location, attachment, purchasing and configuration-profile endpoint
 * capabilities into one enrollable device type. It adds two methods: a list of management sections
 * visible to an account, and a description for each section.
 */
package com.pelreren.jss.frontend.enrollment;

import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.Attachable;
import com.pelreren.jss.objects.InventoryCapable;
import com.pelreren.jss.objects.LocationCapable;
import com.pelreren.jss.objects.Purchasable;
import com.pelreren.jss.objects.configurationprofile.ConfigurationProfileEndpoint;
import com.pelreren.jss.objects.user.Account;

import java.util.List;

public interface MDMEnrollable extends AppleMDMCapable, InventoryCapable, LocationCapable, Attachable, Purchasable, ConfigurationProfileEndpoint {
    abstract List<ManagementSection> getManagementSections(Account account);

    abstract String getManagementSectionDescription(ManagementSection managementSection);
}
