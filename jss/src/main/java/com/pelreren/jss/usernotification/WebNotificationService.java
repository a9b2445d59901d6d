/*
 * Builds the list of alerts shown to one account on one site by polling several subsystems, each
 * in its own private method that returns a fresh list. getNotifications concatenates these lists
 * in a fixed order. Certificate, token and keystore checks report either an expired type without a
 * countdown or a will-expire type carrying "days" or "hours". Privilege checks and the account's
 * preference decide whether the binary-path, patch-update and inventory-policy alerts are
 * included. The GSX check also clears and re-saves a stored UI notification on every call.
 * deleteNotification removes entries only through PatchNotificationHelper.
 */
package com.pelreren.jss.usernotification;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.pelreren.jss.core.exception.ReasonCode;
import com.pelreren.jss.core.exception.ValidationException;
import com.pelreren.jss.core.objects.Account;
import com.pelreren.jss.core.objects.Site;
import com.pelreren.jss.core.objects.WebNotification;
import com.pelreren.jss.core.objects.WebNotification.Type;
import com.pelreren.jss.core.service.NotificationService;
import com.pelreren.jss.frontend.notification.UINotification;
import com.pelreren.jss.frontend.notification.UINotificationHelper;
import com.pelreren.jss.frontend.notification.UINotificationType;
import com.pelreren.jss.objects.computer.ComputerExtensionAttribute;
import com.pelreren.jss.objects.keystores.JSSKeystoreException;
import com.pelreren.jss.objects.keystores.JSSKeystoreHelper;
import com.pelreren.jss.objects.keystores.KeystoreType;
import com.pelreren.jss.objects.policy.Policy;
import com.pelreren.jss.objects.policy.PolicyHelper;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystore;
import com.pelreren.jss.objects.pushnotification.PushNotificationKeystoreHelper;
import com.pelreren.jss.objects.pushproxy.PushProxySettingsHelper;
import com.pelreren.jss.objects.script.Script;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstance;
import com.pelreren.jss.objects.streamlinedenrollment.DeviceEnrollmentProgramInstanceHelper;
import com.pelreren.jss.objects.system.sso.SSOCertificateExpirationCalculator;
import com.pelreren.jss.objects.system.sso.SSOKeystoreHelper;
import com.pelreren.jss.objects.system.sso.SSOKeystoreType;
import com.pelreren.jss.objects.system.sso.SSOSettingsHelper;
import com.pelreren.jss.objects.system.tomcat.TomcatSettings;
import com.pelreren.jss.objects.system.tomcat.TomcatSettingsHelper;
import com.pelreren.jss.objects.user.AccountHelper;
import com.pelreren.jss.objects.userpreferences.notifications.UserNotifications;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccount;
import com.pelreren.jss.objects.volumepurchaseprogram.VPPAdminAccountHelper;
import com.pelreren.jss.patch.PatchNotification;
import com.pelreren.jss.patch.PatchNotificationHelper;
import com.pelreren.jss.patch.SoftwareTitle;
import com.pelreren.jss.patch.SoftwareTitleExtensionAttribute;
import com.pelreren.jss.patch.SoftwareTitleHelper;
import com.pelreren.jss.service.CoreServiceImpl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Service;

import static com.pelreren.jss.core.objects.WebNotification.Type.INVALID_REFERENCES_EXT_ATTR;
import static com.pelreren.jss.core.objects.WebNotification.Type.INVALID_REFERENCES_POLICIES;
import static com.pelreren.jss.core.objects.WebNotification.Type.INVALID_REFERENCES_SCRIPTS;
import static com.pelreren.jss.frontend.notification.UINotificationType.OLD_BINARY_PATH_IN_COMPUTER_EXT_ATTR;
import static com.pelreren.jss.frontend.notification.UINotificationType.OLD_BINARY_PATH_IN_POLICY;
import static com.pelreren.jss.frontend.notification.UINotificationType.OLD_BINARY_PATH_IN_SCRIPT;

@Service
public class WebNotificationService extends CoreServiceImpl implements NotificationService {
    /**
     * Used only to log keystore failures in the GSX check.
     */
    private static Logger log = Logger.getLogger(WebNotificationService.class);

    private WebNotificationService() {

    }

    @Override
    public List<WebNotification> getNotifications(Account account, Site coreSite) {
        List<WebNotification> webNotifications = Lists.newArrayList();
        com.pelreren.jss.objects.user.Account user = getAccount(account);
        com.pelreren.jss.objects.site.Site site = getSite(coreSite);

        webNotifications.addAll(getMdmNotifications());
        webNotifications.addAll(getGsxNotifications());
        webNotifications.addAll(getPushNotifications());
        webNotifications.addAll(getDepNotifications());
        webNotifications.addAll(getVppNotifications());
        webNotifications.addAll(getOldBinaryWarningNotifications(user, site));
        webNotifications.addAll(getCertificateExpiringNotification());
        webNotifications.addAll(getSsoExpiringNotification());
        webNotifications.addAll(getPatchManagementNotifications(user));
        // A fresh Policy is built only to read the privilege name that guards policy updates.
        if (user.isPrivileged(new Policy().getPrivilegeUpdate())){
            webNotifications.addAll(getPolicyInventoryWarningNotifications());
        }

        return webNotifications;
    }

    /**
     * Reports only when Tomcat says the certificate is expiring. Inside that case, an expired
     * certificate gets TOMCAT_SSL_CERT_EXPIRED with empty params; otherwise "days" holds
     * getDaysUntilCertificateExpired.
     */
    private List<? extends WebNotification> getCertificateExpiringNotification() {
        List<WebNotification> webNotifications = Lists.newArrayList();

        final TomcatSettings tomcatSettings = TomcatSettingsHelper.getTomcatSettings();
        if (tomcatSettings.isCertificateExpiring()) {
            Type type;
            int expireDays;
            Map<String, Object> params = new HashMap<>();
            if (tomcatSettings.isCertificateExpired()) {
                type = Type.TOMCAT_SSL_CERT_EXPIRED;
                webNotifications.add(new WebNotification(type, params));
            } else {
                expireDays = tomcatSettings.getDaysUntilCertificateExpired();
                type = Type.TOMCAT_SSL_CERT_WILL_EXPIRE;
                params.put("days", expireDays);
                webNotifications.add(new WebNotification(type, params));
            }
        }

        return webNotifications;
    }

    private List<? extends WebNotification> getSsoExpiringNotification() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        // The keystore type is checked against NONE before the expiration calculator is built on
        // the current SSO keystore. When SSO is disabled for the JSS, no SSO alert is produced.
        if (SSOSettingsHelper.isSsoEnabledForJss() && SSOSettingsHelper.getSsoSettings().getKeystore().getType() != SSOKeystoreType.NONE) {
            final SSOCertificateExpirationCalculator ssoCertExpireCalculator = new SSOCertificateExpirationCalculator(SSOKeystoreHelper.forCurrentKeystore());
            if (ssoCertExpireCalculator.isSSOCertificateExpiring()) {

                WebNotification.Type type;
                Map<String, Object> params = new HashMap<>();
                if (ssoCertExpireCalculator.isSSOCertificateExpired()) {
                    type = Type.SSO_CERT_EXPIRED;
                } else {
                    type = Type.SSO_CERT_WILL_EXPIRE;
                    // Only the will-expire case carries a day count; the expired alert has empty
                    // params.
                    params.put("days", ssoCertExpireCalculator.getDaysUntilSSOCertificateExpired());
                }
                webNotifications.add(new WebNotification(type, params));
            }
        }
        return webNotifications;
    }

    private List<WebNotification> getGsxNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList() ;
        // These two fixed ids key the stored UI notification. clearErrors and both
        // saveNotification calls must use the same pair so that each run removes the alert saved
        // by the previous one.
        int GSXinstanceId = 0;
        int GSXinstanceObjectId = 124;
        // Drop any earlier GSX certificate alert before checking the keystore again
        UINotificationHelper.clearErrors(UINotificationType.GSX_EXPIRED_CERTIFICATE, GSXinstanceObjectId, GSXinstanceId);

        // The cutoff is now plus 30 days in milliseconds, so any GSX certificate expiring before
        // that moment raises an alert. For example, a certificate expiring in 12 days gives
        // GSX_CERT_WILL_EXPIRE with days=12; one expiring in 40 days gives nothing.
        long gracePeriod = TimeUnit.DAYS.toMillis(30);
        long expiration = System.currentTimeMillis() + gracePeriod;
        try {
            if (JSSKeystoreHelper.getInstance().isExpiringBefore(KeystoreType.gsx, expiration)) {
                Map<String, Object> params = new HashMap<>() ;
                if (JSSKeystoreHelper.getInstance().isExpired(KeystoreType.gsx)) {
                    webNotifications.add(new WebNotification(Type.GSX_CERT_EXPIRED, params)) ;
                    // Both branches save under GSX_EXPIRED_CERTIFICATE and differ only in the
                    // stored text.
                    UINotificationHelper.saveNotification(new UINotification(UINotificationType.GSX_EXPIRED_CERTIFICATE, "GSX Certificate Expired") , GSXinstanceObjectId, GSXinstanceId);
                } else {
                    int days = JSSKeystoreHelper.getInstance().getDaysUntilExpires(KeystoreType.gsx);
                    params.put("days", days) ;
                    Type type = Type.GSX_CERT_WILL_EXPIRE;
                    webNotifications.add(new WebNotification(type, params)) ;
                    UINotificationHelper.saveNotification(new UINotification(UINotificationType.GSX_EXPIRED_CERTIFICATE, type.name()) , GSXinstanceObjectId, GSXinstanceId);
                }
            }
        } catch (JSSKeystoreException e) {
            log.error(e.getMessage(), e);
        }
        return webNotifications ;
    }

    private List<WebNotification> getOldBinaryWarningNotifications(com.pelreren.jss.objects.user.Account user, com.pelreren.jss.objects.site.Site currentSite) {
        List<WebNotification> webNotifications = Lists.newArrayList();
        // A null current site is replaced with a new default Site so the count lookup always gets
        // a site object.
        if (currentSite == null) {
            currentSite = new com.pelreren.jss.objects.site.Site();
        }
        Map<UINotificationType, Integer> notificationCounts = UINotificationHelper.getNotificationCountsByType(currentSite);
        // Each of the three warnings needs two things: read privilege on that kind of object, and
        // a positive count for the matching old-binary-path type on the site.
        if (user.isPrivileged(new Script().getPrivilegeRead()) && notificationCounts.get(OLD_BINARY_PATH_IN_SCRIPT) > 0) {
            webNotifications.add(new WebNotification(INVALID_REFERENCES_SCRIPTS));
        }
        if (user.isPrivileged(new ComputerExtensionAttribute().getPrivilegeRead()) && notificationCounts.get(OLD_BINARY_PATH_IN_COMPUTER_EXT_ATTR) > 0) {
            webNotifications.add(new WebNotification(INVALID_REFERENCES_EXT_ATTR));
        }
        if (user.isPrivileged(new Policy().getPrivilegeRead()) && notificationCounts.get(OLD_BINARY_PATH_IN_POLICY) > 0) {
            webNotifications.add(new WebNotification(INVALID_REFERENCES_POLICIES));
        }
        return webNotifications;
    }

    private List<WebNotification> getVppNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        // Every VPP admin account is checked, and id and name go into params up front. A revoked
        // token wins over any expiry check.
        for (VPPAdminAccount account : VPPAdminAccountHelper.getVppAdminAccounts()) {
            Type type = null;
            Map<String, Object> params = new HashMap<>();
            params.put("id", account.getID());
            params.put("name", account.getName());

            if (account.isTokenRevoked()) {
                type = Type.VPP_TOKEN_REVOKED;
            } else {
                long days = account.getDaysUntilTokenExpires();
                // For example, 31 days gives VPP_ACCOUNT_WILL_EXPIRE with days=31, 0 or fewer
                // gives VPP_ACCOUNT_EXPIRED, and 32 leaves type null so nothing is added.
                if (days <= 31) {
                    if (days <= 0) {
                        type = Type.VPP_ACCOUNT_EXPIRED;
                    } else {
                        type = Type.VPP_ACCOUNT_WILL_EXPIRE;
                        params.put("days", days);
                    }
                }
            }

            if (type != null) {
                webNotifications.add(new WebNotification(type, params));
            }
        }
        return webNotifications;
    }

    private List<WebNotification> getDepNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        for (DeviceEnrollmentProgramInstance instance : DeviceEnrollmentProgramInstanceHelper.getInstances()) {
            long days = instance.getDaysUntilAccessTokenExpires();
            // Uses the same 31-day window as VPP. Both cases carry id and name; only the
            // will-expire case adds "days".
            if (days <= 31) {
                WebNotification.Type type;
                Map<String, Object> params = new HashMap<>();
                params.put("id", instance.getID());
                if (days <= 0) {
                    type = Type.DEP_INSTANCE_EXPIRED;
                    params.put("name", instance.getName());
                } else {
                    type = Type.DEP_INSTANCE_WILL_EXPIRE;
                    params.put("name", instance.getName());
                    params.put("days", days);
                }
                webNotifications.add(new WebNotification(type, params));
            }
        }
        return webNotifications;
    }

    private List<WebNotification> getPushNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        if (PushNotificationKeystoreHelper.isExpiring(PushNotificationKeystore.PushNotificationKeystoreType.PROXY)) {
            WebNotification.Type type;
            // Hours remaining are computed from the push proxy's expiresOn minus now, and toHours
            // truncates. For example, 90 minutes left gives hours=1 and a will-expire alert; 30
            // minutes left gives 0 and is reported as expired.
            long hours = TimeUnit.MILLISECONDS.toHours(PushProxySettingsHelper.getPushProxySettings().getExpiresOn() - System.currentTimeMillis());
            Map<String, Object> params = new HashMap<>();
            if (hours <= 0) {
                type = Type.PUSH_PROXY_CERT_EXPIRED;
            } else {
                type = Type.PUSH_PROXY_CERT_WILL_EXPIRE;
                params.put("hours", hours);
            }
            webNotifications.add(new WebNotification(type, params));
        }
        return webNotifications;
    }

    private List<WebNotification> getMdmNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        if (PushNotificationKeystoreHelper.isExpiring(PushNotificationKeystore.PushNotificationKeystoreType.MDM)) {
            WebNotification.Type type;
            Map<String, Object> params = new HashMap<>();
            // Unlike the proxy check, the expired case here comes from the helper's isExpired, not
            // from the computed countdown.
            if (PushNotificationKeystoreHelper.isExpired(PushNotificationKeystore.PushNotificationKeystoreType.MDM)) {
                type = Type.PUSH_CERT_EXPIRED;
            } else {
                type = Type.PUSH_CERT_WILL_EXPIRE;
                int days = PushNotificationKeystoreHelper.getDaysUntilExpires();
                params.put("days", days);
            }
            webNotifications.add(new WebNotification(type, params));
        }
        return webNotifications;
    }

    private List<WebNotification> getPatchManagementNotifications(com.pelreren.jss.objects.user.Account user) {
        // The account's web preference for the patch-update event is read once. It gates only the
        // update alerts; unacknowledged extension-attribute alerts are added for every title
        // regardless.
        boolean showPatchWebNotifications = AccountHelper.isWebNotificationEventEnabledForAccount(user, UserNotifications.UserNotificationEvent.PATCH_OS_X_SOFTWARE_UPDATE_AVAILABLE);
        List<WebNotification> webNotifications = Lists.newArrayList();
        List<SoftwareTitle> softwareTitles = SoftwareTitleHelper.getInstance().getSoftwareTitles();
        List<PatchNotification> patchNotifications = PatchNotificationHelper.read();
        // Maps title id to title so each patch notification finds its title in one lookup; if two
        // titles share an id, the later one replaces the earlier.
        Map<Integer, SoftwareTitle> idToSoftwareTitle = Maps.newHashMap();
        for (SoftwareTitle softwareTitle : softwareTitles) {
            webNotifications.addAll(getPatchSoftwareTitleEANotifs(softwareTitle));
            idToSoftwareTitle.put(softwareTitle.getID(), softwareTitle);
        }

        for (PatchNotification patchNotification : patchNotifications) {
            // Returns null if a patch notification refers to a title not in the list, and such a
            // notification is skipped.
            SoftwareTitle softwareTitle = idToSoftwareTitle.get(patchNotification.getSoftwareTitleId());
            // An update alert needs two things: the title's own flag for updated-software web
            // notifications and the account's preference.
            if (softwareTitle != null && softwareTitle.isWebNotificationForUpdatedSoftware()) {
                if (showPatchWebNotifications) {
                    webNotifications.add(getPatchSoftwareTitleGeneralNotifs(patchNotification, softwareTitle.getName()));
                }
            }
        }
        return webNotifications;
    }

    /**
     * Besides the params, this passes the patch notification's id as the notification's own id,
     * unlike the other alert types. This is the kind of id that deleteNotification removes through
     * PatchNotificationHelper.
     */
    private WebNotification getPatchSoftwareTitleGeneralNotifs(PatchNotification patchNotification, String softwareTitleName) {
        Map<String, Object> params = new HashMap<>();
        params.put("id", patchNotification.getSoftwareTitleId());
        params.put("softwareTitleName", softwareTitleName);
        params.put("latestVersion", patchNotification.getLatestVersion());
        params.put("publishedDate", patchNotification.getPublishedDate());
        return new WebNotification(Type.PATCH_UPDATE, patchNotification.getId(), params);
    }

    /**
     * Direct and dependent extension attributes are merged so that each unacknowledged one yields
     * its own alert. Here "id" is stored as a string, while the update alert stores the title id
     * unconverted.
     */
    private List<WebNotification> getPatchSoftwareTitleEANotifs(SoftwareTitle softwareTitle) {
        List<WebNotification> webNotifications = Lists.newArrayList();
        List<SoftwareTitleExtensionAttribute> allEas = Lists.newArrayList();
        allEas.addAll(softwareTitle.getExtensionAttributes());
        allEas.addAll(softwareTitle.getDependentExtensionAttributes());
        for (SoftwareTitleExtensionAttribute ea : allEas) {
            if (!ea.isAcknowledged()) {
                Map<String, Object> params = new HashMap<>();
                params.put("id", Integer.toString(softwareTitle.getID()));
                params.put("softwareTitleName", softwareTitle.getName());
                params.put("extensionAttributeName", ea.getDisplayName());
                webNotifications.add(new WebNotification(Type.PATCH_EXTENTION_ATTRIBUTE, params));
            }
        }
        return webNotifications;
    }

    @Override
    public void deleteNotification(int id, Account account, Site currentSite) {
        // An id of -1 is rejected with INVALID_ID before any delete is attempted.
        if (id == -1) {
            throw new ValidationException(ReasonCode.INVALID_ID, "alert id=" + id + " is dismissable");
        }
        // A false result from the helper is turned into an INVALID_ID ValidationException instead
        // of being ignored.
        final boolean deleted = PatchNotificationHelper.delete(id);
        if (!deleted) {
            throw new ValidationException(ReasonCode.INVALID_ID, "alert id=" + id + " does not exist");
        }
    }

    private List<WebNotification> getPolicyInventoryWarningNotifications() {
        List<WebNotification> webNotifications = Lists.newArrayList();
        for (Policy policy : PolicyHelper.getPolicies()) {
            // Adds one alert per policy flagged as an inventory danger, carrying the policy's id
            // and name.
            if (policy.isInventoryDanger()) {
                Type type = Type.FREQUENT_INVENTORY_COLLECTION_POLICY;
                Map<String, Object> params = new HashMap<>();
                params.put("id", policy.getID());
                params.put("name", policy.getName());
                webNotifications.add(new WebNotification(type, params));
            }
        }
        return webNotifications;
    }
}
