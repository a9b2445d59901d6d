/*
 * Answers a client's version-info request with the app versions the server knows, filtered by the
 * client's OS version. That OS version is read from the User-Agent header. processContent builds
 * the response body through translateVersions. prepareResponse then writes the command type and
 * data onto the response content from the base class and returns that same object. No signature is
 * required and there is no request content to check.
 */
package com.pelreren.jss.client.communication.actions;

import com.pelreren.communication.beans.AppVersion;
import com.pelreren.communication.beans.AppVersions;
import com.pelreren.communication.beans.CommandType;
import com.pelreren.communication.beans.ResponseCommandData;
import com.pelreren.communication.beans.ResponseContent;
import com.pelreren.communication.beans.VersionInfoResponse;
import com.pelreren.jss.client.communication.mapping.ActionMapping;
import com.pelreren.jss.exceptions.JSSCommunicationException;
import com.pelreren.jss.jamfversion.VersionedApp;
import com.pelreren.jss.objects.computermanagementframework.selfservice.SelfServiceHelper;
import com.pelreren.jss.server.ArtifactVersionManager;
import com.pelreren.jss.server.Versions;
import com.pelreren.jss.server.bin.OSXVersionDetector;

import java.util.Arrays;
import java.util.List;

@ActionMapping(command = "com.pelreren.jamf.versioninforequest")
public class VersionInfoAction extends ClientCommunicationAction {

  /**
   * App names that start with this prefix are sent only to clients on a legacy OS version, and the
   * prefix is removed from the name sent back.
   */
  public final static String LEGACY_PREFIX = "legacy-";

  @Override
  public List<ResponseContent> processContent() throws JSSCommunicationException {

    final VersionInfoResponse versionResponse = new VersionInfoResponse();

    versionResponse.setAppVersions(translateVersions());

    return Arrays.asList(prepareResponse(versionResponse));
  }

  private AppVersions translateVersions() {
    AppVersions versionList = new AppVersions();
    // Reused across loop passes; each included app gets a fresh object, so nothing leaks between
    // entries.
    AppVersion beanApp = null;

    String clientOSVersion =
        new OSXVersionDetector().osxVersionFromUserAgentString(getUserAgentHeader());

    for (final VersionedApp app : Versions.getVersions().getAppVersions()) {

      if (shouldIncludeForOSXVersion(app.getAppname(), clientOSVersion)) {

        beanApp = new AppVersion();
        // replace removes every occurrence of the prefix, not only a leading one;
        // "legacy-selfService" becomes "selfService".
        beanApp.setName(app.getAppname().replace(LEGACY_PREFIX, ""));
        beanApp.setChecksum(app.getChecksum());
        beanApp.setVersion(app.getVersion());

        // The prefix is already stripped at this point, so legacy and current Self Service entries
        // both get the install path and auto-install flag.
        if (beanApp.getName().equals("selfService")) {
          beanApp.setPath(SelfServiceHelper.getSelfService().getInstallLocation());
          beanApp.setInstallAutomatically(SelfServiceHelper.getSelfService().isInstallAutomatically());
        }

        versionList.getAppVersions().add(beanApp);
      }
    }

    return versionList;
  }

  private boolean shouldIncludeForOSXVersion(String name, String clientOSVersion) {
    boolean isLegacyArtifact = name.startsWith(LEGACY_PREFIX);
    boolean isLegacyOSVersion = false;

    // With an empty OS string, isLegacyOSVersion stays false, so only non-legacy artifacts are
    // included.
    if (!clientOSVersion.isEmpty()) {
      isLegacyOSVersion = ArtifactVersionManager.isLegacyVersion(clientOSVersion);
    }

    // An artifact is included only when both flags agree. For example, "legacy-x" on a legacy
    // client gives true == true and is kept; on a current client it gives false != true and is
    // dropped.
    return isLegacyOSVersion == isLegacyArtifact;
  }

  @Override
  public boolean isValidSignatureRequired() {
    return false;
  }

  @Override
  public void verifyContent(boolean isSignatureValid) throws JSSCommunicationException {
    // No content to verify
  }

  /**
   * Overwrites any existing command data on the shared response content and returns that same
   * instance.
   */
  ResponseContent prepareResponse(VersionInfoResponse response) {
    getResponseContent().setCommandType(CommandType.COM_PELREREN_JAMF_VERSIONINFORESPONSE);

    getResponseContent().setCommandData(new ResponseCommandData());
    getResponseContent().getCommandData().setVersionInfo(response);

    return getResponseContent();

  }
}
