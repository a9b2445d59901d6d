/*
 * Contract for endpoints that list installed configuration profiles and report whether, and under
 * what policy, their MDM profile may be removed.
 */
package com.pelreren.jss.objects.configurationprofile;

import com.pelreren.jss.mdm.enrollment.MDMProfileHelper;

import java.util.List;

public interface ConfigurationProfileEndpoint {

  List<? extends InstalledProfile> getInstalledConfigurationProfiles();
  boolean isMDMProfileUserRemovable();

  boolean isMDMProfileMDMRemovable();

  MDMProfileHelper.MDMProfileRemovalPolicy getMDMProfileRemovalPolicy();
}
