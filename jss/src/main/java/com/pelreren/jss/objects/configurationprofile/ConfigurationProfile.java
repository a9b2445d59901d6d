/*
 * Base type for configuration profiles of one device type, holding deployment settings and the
 * profile's payloads. The raw profile bytes are fetched through the helper by ID and parsed into a
 * Configuration the first time getPayloads runs. The payload lookups (by type, certificate
 * credentials, removal password, SCEP) all go through getPayloads. getPayloadContent returns the
 * stored bytes unchanged for a signed profile, and otherwise renders XML with substitutions and
 * the device certificate. Install deployment details from the event log are cached and counted
 * into dashboard metrics with links to filtered log pages.
 */
package com.pelreren.jss.objects.configurationprofile;

import com.pelreren.jss.deployment.DeploymentDetail;
import com.pelreren.jss.deployment.DeploymentStatus;
import com.pelreren.jss.events.EventLogHelper;
import com.pelreren.jss.events.EventLogStatus;
import com.pelreren.jss.events.EventLogType;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.fileupload.FileUploadListener;
import com.pelreren.jss.frontend.dashboard.DashboardContext;
import com.pelreren.jss.frontend.dashboard.DashboardWidget;
import com.pelreren.jss.frontend.selfservice.SelfServiceObject;
import com.pelreren.jss.mdm.ipcu.Payload;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.mdm.ipcu.payloads.SCEP;
import com.pelreren.jss.mdm.ipcu.payloads.Security;
import com.pelreren.jss.objects.AppleMDMCapable;
import com.pelreren.jss.objects.DeviceType;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.objects.mobiledevicemanagement.MDMCapableType;
import com.pelreren.jss.utils.EncodingUtils;
import com.pelreren.jss.utils.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;

import org.apache.commons.fileupload.FileItem;
import org.apache.log4j.Logger;

public abstract class ConfigurationProfile extends SelfServiceObject implements DashboardWidget, Cloneable {

  private static final Logger jamfLog = Logger.getLogger(ConfigurationProfile.class);
  private static final String DEFAULT_ICON_URI = "/ui/images/selfservice2/ConfigurationProfile.png";
  /**
   * Values for deploymentMethod; isSelfService and getDashboardData test only for
   * DEPLOY_VIA_SELF_SERVICE, so any other value acts as automatic.
   */
  public static final int DEPLOY_AUTOMATICALLY = 0;
  public static final int DEPLOY_VIA_SELF_SERVICE = 1;
  private DeviceType deviceType;
  private ConfigurationProfileHelper<? extends ConfigurationProfile> helper;
  private String payloadIdentifier;
  private String payloadUUID;

  private boolean deleted = false;
  private int deploymentMethod = DEPLOY_AUTOMATICALLY;
  private int redeployProfileBeforeCertificateExpiresInDays = 0; // no redeployment
  private String description = "";
  private boolean redployOnUpdate = false;
  /**
   * isSetToRedeploy is true only for values above zero, so both the default -1 and 0 mean no
   * redeployment.
   */
  private long redeploymentDuration = -1;
  /**
   * Stays null until getPayloads or initializePayloads builds it; contents holds the raw bytes it
   * was parsed from.
   */
  private Configuration payloads = null;
  private byte[] contents = null;
  private boolean signed = false;

  /**
   * Caches that stay null until first built, then are reused by getDeploymentDetails and
   * getDashboardData.
   */
  protected List<DeploymentDetail> deploymentDetails = null;
  protected Map<DashboardMetric, DashboardMetricData> dashboardData = null;

  protected ConfigurationProfile(ConfigurationProfileHelper<? extends ConfigurationProfile> helper, DeviceType deviceType) {
    this.deviceType = deviceType;
    this.helper = helper;
  }

  /**
   * Gets a list of all Jamf Objects that this configuration profile applies to
   *
   * @throws NamingException
   */
  public abstract List<? extends ManagementShell> getTargetDevices(DashboardContext dashboardContext) throws NamingException;

  /**
   * Passes a null context to the abstract overload.
   */
  public List<? extends ManagementShell> getTargetDevices() throws NamingException {
    return getTargetDevices(null);
  }

  /**
   * Get the supported extensions that this type of configuration profile allows the icon to have
   *
   * @return The list of supported file extensions
   */
  public abstract String[] getSupportedIconExtensions();

  /**
   * Gets the field name to use for the icon file for this type of configuration profile. This field name uniquely identifies
   * the icon upload file field if/when needing to reference it within the web resources
   *
   * @return The field name to use for the icon upload file field
   */
  public abstract String getIconFieldName();

  /**
   * Returns the MDM type capable that is for this type of configuration profile
   *
   * @return the MDMCapableType represented by this configuration profile
   */
  public abstract MDMCapableType getMDMCapableType();

  /**
   * All configuration profiles are considered managed objects
   *
   * @return false all the time
   */
  @Override
  public boolean isReconRequired() {
    return false;
  }

  @Override
  public String getDefaultIconURI() {
    return DEFAULT_ICON_URI;
  }

  /**
   * Sets contents only when none are held yet, so re-parsing other bytes later keeps the first
   * stored bytes. Null or empty input gives a Configuration with nothing parsed and leaves signed
   * unchanged. A failed helper validation throws ConfigurationProfileException. The return value
   * is true when the profile is editable, meaning not signed.
   */
  protected boolean initializePayloads(byte[] profileContents) throws ConfigurationProfileException, IOException {
    if (this.contents == null || this.contents.length == 0) {
      this.contents = profileContents;
    }
    // Assigned before parsing, so if initWithXML or validation throws, payloads is still non-null.
    payloads = new Configuration(deviceType);
    if (profileContents != null && profileContents.length != 0) {
      payloads.initWithXML(new ByteArrayInputStream(profileContents));
      signed = SecurityUtils.isCMSSignedData(profileContents);
    }
    payloadIdentifier = payloads.getPayloadIdentifier();
    payloadUUID = payloads.getPayloadUUID();
    if (!ConfigurationProfileHelper.validate(this)) {
      throw new ConfigurationProfileException("Profile UUID " + payloads.getPayloadUUID() + " is Reserved");
    }
    //if signed, payload is not editable and return false;
    return !signed;
  }

  public DeviceType getDeviceType() {
    return deviceType;
  }

  public String getPayloadIdentifier() {
    return payloadIdentifier;
  }

  public void setPayloadIdentifier(String payloadIdentifier) {
    this.payloadIdentifier = payloadIdentifier;
  }

  public String getPayloadUUID() {
    return payloadUUID;
  }

  public void setPayloadUUID(String payloadUUID) {
    this.payloadUUID = payloadUUID;
  }

  /**
   * Loads lazily: fillContents fetches the bytes by ID, then initializePayloads parses them. Parse
   * and validation failures are only logged at debug level. Because payloads was already assigned,
   * the load is not retried and the partly built Configuration is returned.
   */
  public Configuration getPayloads() {
    if (payloads == null) {
      try {
        fillContents();
        initializePayloads(contents);
      } catch (ConfigurationProfileException e) {
        jamfLog.debug(e,e);
      } catch (IOException e) {
        jamfLog.debug(e,e);
      }
    }
    return payloads;
  }

  /**
   * Returns the first payload whose type matches exactly, or null when none does.
   */
  public Payload getPayloadByType(String type) {
    Payload payload = null;
    for (Payload p : getPayloads().getPayloadContent()) {
      if (p.getPayloadType().equals(type)) {
        payload = p;
        break;
      }
    }
    return payload;
  }

  /**
   * For each credential UUID of PKCS1 or ROOT type, adds every payload with that UUID. Results
   * follow the UUID list's order; for example, UUIDs [a, b] add a's payload before b's.
   */
  public List<Payload> getCertificatePayloads() {
    List<Payload> certificates = new ArrayList<Payload>();
    Credentials.CredentialSecurityTypes[] typesToLookFor = {Credentials.CredentialSecurityTypes.PKCS1, Credentials.CredentialSecurityTypes.ROOT};
    List<String> uuids = getPayloads().getCredentialUUID(typesToLookFor);
    for (String uuid : uuids) {
      for (Payload cert : getPayloads().getPayloadContent()) {
        if (cert.getPayloadUUID().equals(uuid)) {
          certificates.add(cert);
        }
      }
    }
    return certificates;
  }

  /**
   * Same matching as getCertificatePayloads, restricted to PKCS1 credentials.
   */
  public List<Payload> getPKCS1CertificatePayloads() {
    List<Payload> certificates = new ArrayList<Payload>();
    Credentials.CredentialSecurityTypes[] typesToLookFor = {Credentials.CredentialSecurityTypes.PKCS1};
    List<String> uuids = getPayloads().getCredentialUUID(typesToLookFor);
    for (String uuid : uuids) {
      for (Payload cert : getPayloads().getPayloadContent()) {
        if (cert.getPayloadUUID().equals(uuid)) {
          certificates.add(cert);
        }
      }
    }
    return certificates;
  }

  /**
   * Reads the removal password from the first payload of that type, cast to Security; returns an
   * empty string when there is no such payload.
   */
  public String getRemovalPasscode() {
    String passHolder = "";
    List<Payload> securityList = getPayloads().getPayloadContentForType("com.apple.profileRemovalPassword");
    if (securityList.size() > 0) {
      passHolder = ((Security) securityList.get(0)).getRemovalPassword();
    }
    return passHolder;
  }

  /**
   * Fetches only when contents is null; an empty array already held is not fetched again.
   */
  private void fillContents() {
    if (contents == null) {
      contents = helper.getProfileContents(getID());
    }
  }

  public byte[] getContents() {
    return contents;
  }

  public boolean isSigned() {
    return signed;
  }

  public void setSigned(boolean signed) {
    this.signed = signed;
  }

  /**
   * On any parse error, logs it and keeps the previous payloads; contents and signed are not
   * touched.
   */
  public void setPayloads(String xmlContents) {
    try {
      Configuration config = new Configuration(deviceType);
      config.initWithXML(xmlContents);
      payloads = config;
    } catch (Exception e) {
      jamfLog.debug("setPayloads exception: " + e, e);
    }
  }

  /**
   * Gets the configuration profile content as bytes which is used as the xml file sent to the mobile device when it accepts
   * a configuration profile
   *
   * @param findAndReplace a key value pair of strings that should be found and replaced. Example would be regular fields
   *                       like $DEVICENAME
   * @return the configuration profile content as a byte array
   */
  public byte[] getPayloadContent(Map<String, String> findAndReplace, final AppleMDMCapable device) throws ConfigurationProfileException {
    return getPayloadContent(findAndReplace, device, false);
  }

  /**
   * Gets the configuration profile content as bytes which is used as the xml file sent to the mobile device when it accepts
   * a configuration profile
   *
   * @param findAndReplace a key value pair of strings that should be found and replaced. Example would be regular fields
   *                       like $DEVICENAME
   * @param forDB          a flag used for formatting the configuration profile content such that strings are replaced differently.
   * @return the configuration profile content as a byte array
   */
  public byte[] getPayloadContent(Map<String, String> findAndReplace, final AppleMDMCapable device, boolean forDB) throws ConfigurationProfileException {
    // getPayloads is called for its side effect of loading contents. The raw bytes are then
    // returned unchanged, ignoring findAndReplace, device and forDB.
    if (isSigned()) {
      getPayloads();
      return contents;
    } else {
      if (jamfLog.isDebugEnabled() && getPayloadByType("com.apple.education") != null) {
        jamfLog.debug("Sending EDU Profile to device " + (device == null ? null : device.getID()) + " : " + getPayloads().toXML());
      }
      // With no device, the XML is rendered without a device certificate.
      X509Certificate deviceCert = device == null ? null : device.getMDMCertificate();
      return getPayloads().toXML(findAndReplace, deviceCert, device, forDB).getBytes(EncodingUtils.DEFAULT_CHARSET);
    }
  }

  /**
   * Re-renders the parsed payloads as plain XML and re-parses them, so signed is recomputed from
   * the new bytes. Because contents is already non-empty, it keeps the original bytes. Failures
   * are logged and leave the state as it was.
   */
  public void removeSignature(){
    if (isSigned()) {
      try {
        initializePayloads(getPayloads().toXML().getBytes(EncodingUtils.DEFAULT_CHARSET));
      } catch (Exception e) {
        jamfLog.error("Unable to remove signature", e);
      }
    }
  }

  @Override
  public boolean isAvailableToDashboard() {
    // Shown on the dashboard only when the parent class allows it and the profile is not marked
    // deleted.
    return super.isAvailableToDashboard() && !isDeleted();
  }

  @Override
  public boolean isDeleted() {
    return deleted;
  }

  @Override
  public void setDeleted(boolean deleted) {
    this.deleted = deleted;
  }

  public int getDeploymentMethod() {
    return deploymentMethod;
  }

  public void setDeploymentMethod(int deploymentMethod) {
    this.deploymentMethod = deploymentMethod;
  }

  public boolean isRedployOnUpdate() {
    return redployOnUpdate;
  }

  public void setRedployOnUpdate(boolean redployOnUpdate) {
    this.redployOnUpdate = redployOnUpdate;
  }

  public int getRedeployProfileBeforeCertificateExpiresInDays() {
    return redeployProfileBeforeCertificateExpiresInDays;
  }

  public void setRedeployProfileBeforeCertificateExpiresInDays(int redployProfileBeforeCertificateExpiresInDays) {
    this.redeployProfileBeforeCertificateExpiresInDays = redployProfileBeforeCertificateExpiresInDays;
  }

  public long getRedeploymentDuration() {
    return redeploymentDuration;
  }

  public void setRedeploymentDuration(long redeploymentDuration) {
    this.redeploymentDuration = redeploymentDuration;
  }

  public boolean isSetToRedeploy() {
    return redeploymentDuration > 0;
  }

  /**
   * True as soon as any SCEP payload's subject contains $PROFILE_IDENTIFIER; otherwise false.
   */
  public boolean isSCEPRefreshAvailable() {
    for (Payload p : getPayloads()) {
      if (p.getPayloadType().equals("com.apple.security.scep")) {
        SCEP scep = (SCEP) p;
        if (scep.getSubject().indexOf("$PROFILE_IDENTIFIER") != -1) {
          return true;
        }
      }
    }
    return false;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public boolean isUploadAllowed() {
    return true;
  }

  @Override
  public boolean isDependentOnUserMigration() {
    return false;
  }

  @Override
  public void uploadFile(String fileIdentifier, FileItem fileItem, FileUploadListener.FileUploadStats fileUploadInformation, Map<String, String> parameters) {
    jamfLog.debug("Uploading Configuration Profile - File Identifier: " + fileIdentifier + ", File Item Name: " + fileItem.getName());
    // The icon field name sends the file to the icon upload. Any other identifier is read as a
    // payload index taken from after its last underscore, e.g. "payload_2" gives index 2. With no
    // underscore, the whole identifier is parsed. A non-numeric suffix throws
    // NumberFormatException and an index past the payload list throws IndexOutOfBoundsException.
    if (fileIdentifier.equals(getIconFieldName())) {
      uploadIcon(fileIdentifier, fileItem, fileUploadInformation);
    } else {
      int payloadIndex = Integer.parseInt(fileIdentifier.substring(fileIdentifier.lastIndexOf("_") + 1));
      Payload payload = getPayloads().getPayloadContent().get(payloadIndex);
      jamfLog.debug("Payload Index: " + payloadIndex + ", Payload Type: " + payload.getPayloadType());
      PayloadFileConsumer.consume(payload, this, payloadIndex, fileIdentifier, fileItem, fileUploadInformation, parameters);
    }
  }

  protected abstract String getRespondToUri();

  protected String getLoggingPageWithDeployentStatus(DeploymentStatus deploymentStatus) {
    // For id 7 this gives the respond-to URI followed by ?id=7&o=l&deploymentStatus= and the
    // status description.
    return new StringBuilder().append(getRespondToUri()).append("?id=").append(id).append("&o=l&")
        .append("deploymentStatus").append("=").append(deploymentStatus.getDescription()).toString();
  }

  /**
   * Both REMAINING and PENDING map to "remaining", and metrics not listed map to "unknown".
   */
  public String getDeploymentStatus(DashboardMetric metric) {
    if (metric == DashboardMetric.COMPLETED) {
      return EventLogStatus.Completed.name();
    } else if (metric == DashboardMetric.FAILED) {
      return EventLogStatus.Failed.name();
    } else if (metric == DashboardMetric.REMAINING || metric == DashboardMetric.PENDING) {
      return "remaining";
    }
    return "unknown";
  }

  /**
   * Queries install events for this object once; later calls return the cached list.
   */
  public List<DeploymentDetail> getDeploymentDetails() {
    if (deploymentDetails == null) {
      deploymentDetails = EventLogHelper.getInstance().getDeploymentDetails(getObjectID(), getID(), EventLogType.Install);
    }
    return deploymentDetails;
  }

  @Override
  public Map<DashboardMetric, DashboardMetricData> getDashboardData(DashboardContext dashboardContext) {
    // Computed once and returned from the cache afterwards, so later deployment changes are not
    // reflected.
    if (dashboardData != null) {
      return dashboardData;
    }
    List<DeploymentDetail> deploymentDetails = getDeploymentDetails();
    int completed = 0;
    int remaining = 0;
    int failed = 0;
    // Statuses other than the three counted ones are skipped; for example, COMPLETED, COMPLETED,
    // FAILED gives completed 2, remaining 0, failed 1.
    for (DeploymentDetail deploymentDetail : deploymentDetails) {
      if (deploymentDetail.getDeploymentStatus() == DeploymentStatus.COMPLETED) {
        completed++;
      } else if (deploymentDetail.getDeploymentStatus() == DeploymentStatus.PENDING) {
        remaining++;
      } else if (deploymentDetail.getDeploymentStatus() == DeploymentStatus.FAILED) {
        failed++;
      }
    }

    // LinkedHashMap keeps the metrics in insertion order: completed, remaining, failed.
    dashboardData = new LinkedHashMap<DashboardMetric, DashboardMetricData>();
    dashboardData.put(DashboardMetric.COMPLETED, new DashboardMetricData(completed, null, getLoggingPageWithDeployentStatus(DeploymentStatus.COMPLETED)));
    // Self Service profiles show the remaining count with "N/A" and no log link, since pending
    // installs there depend on users.
    if (getDeploymentMethod() == ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE) {
      dashboardData.put(DashboardMetric.REMAINING, new DashboardMetricData(remaining, "N/A", null, null));
    } else {
      dashboardData.put(DashboardMetric.REMAINING, new DashboardMetricData(remaining, null, getLoggingPageWithDeployentStatus(DeploymentStatus.PENDING)));
    }
    dashboardData.put(DashboardMetric.FAILED, new DashboardMetricData(failed, null, getLoggingPageWithDeployentStatus(DeploymentStatus.FAILED)));
    return dashboardData;
  }

  @Override
  public boolean isEnabled() {
    return true;
  }

  @Override
  public boolean isSelfService() {
    return getDeploymentMethod() == ConfigurationProfile.DEPLOY_VIA_SELF_SERVICE;
  }
}
