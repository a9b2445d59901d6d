/*
 * Builds the JAXB root for the iOS Self Service catalog from an AvailableSelfServiceObjects
 * snapshot, sorting items into App Store apps, in-house apps, updates, ebooks and profiles, plus
 * an install-all-in-house flag. The constructor reads the update settings once, then walks apps,
 * available profiles, pending profiles, ebooks and the MDM profile flag in that order. Each list
 * therefore keeps the snapshot's order, and updates hold app updates, then ebook updates, then the
 * MDM item. Private helpers map each item to its bean, and the annotated getters are what JAXB
 * writes.
 */
package com.pelreren.jss.frontend.iosselfservice.xml;

import com.pelreren.jss.frontend.iosselfservice.AvailableSelfServiceObjects;
import com.pelreren.jss.frontend.iosselfservice.SelfServiceDownloadURL;
import com.pelreren.jss.objects.app.App;
import com.pelreren.jss.objects.attachment.Icon;
import com.pelreren.jss.objects.attachment.IconDownloadServlet;
import com.pelreren.jss.objects.ebook.EBook;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDeviceShell;
import com.pelreren.jss.objects.mobiledeviceapp.MobileDeviceApp;
import com.pelreren.jss.objects.mobiledevicemanagementframework.MobileDeviceSelfServiceHelper;
import com.pelreren.jss.utils.HTMLEncoding;

import java.util.LinkedList;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class IOSSelfServiceXML {

    private List<ApplicationBean> appStoreApps = new LinkedList<>();
    private List<ApplicationBean> inHouseApps = new LinkedList<>();
    private List<UpdatesBean> updates = new LinkedList<>();
    private List<EbookBean> ebooks = new LinkedList<>();
    private List<ProfilesBean> profiles = new LinkedList<>();
    private boolean installAllInHouseApps = false;

    /**
     * JAXB needs a no-argument constructor to create the class; the lists start empty.
     */
    public IOSSelfServiceXML() {

    }

    public IOSSelfServiceXML(AvailableSelfServiceObjects objects, MobileDeviceShell shell) {
        this();
        // Both update settings are read once per build and apply to every app below.
        boolean allowAppStoreUpdates = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isAllowExternalAppUpdates();
        boolean allowInHouseUpdates = MobileDeviceSelfServiceHelper.getMobileDeviceSelfService().isAllowInternalAppUpdates();
        this.installAllInHouseApps = objects.isInstallAllInHouse();
        for (AvailableSelfServiceObjects.DeployableWithStatus<MobileDeviceApp> appWithStatus : objects.getIosApps()) {
            MobileDeviceApp app = appWithStatus.getDeployable();
            //If the app is in an update needed status
            if (appWithStatus.getStatus() == AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED) {
                //and the type is in house and in house updates are allowed
                if ((app.getType() == App.AppType.InHouse && allowInHouseUpdates)
                        //or the type is appstore and appstore updates are allowed
                        || app.getType() == App.AppType.AppStore && allowAppStoreUpdates) {
                    this.updates.add(getUpdatesBean(app, shell)); //this will generate an update
                }

                // UPDATE_NEEDED apps never reach the app lists. For example, an App Store app
                // needing an update while store updates are off appears in no list at all.
                continue; //we continue here because we're not going to generate a beginning-state model
            }

            //generate the beginning-state model
            ApplicationBean asab = this.getApplicationBean(app, shell, appWithStatus.getStatus());
            //if the app isn't immediate availability and isn't not installed, do not show it in the appstore
            if (app.isMakeAvailableAfterInstall() || appWithStatus.getStatus() == AvailableSelfServiceObjects.SSDeployableStatus.NOT_INSTALLED) {
                // Any type other than InHouse counts as an App Store app.
                if (app.getType() != App.AppType.InHouse) {
                    this.appStoreApps.add(asab);
                } else {
                    this.inHouseApps.add(asab);
                }
            }
        }
        //Add available profiles
        for (IOSConfigurationProfile profile : objects.getAvailableProfiles()) {
            ProfilesBean bean = this.getProfileBean(profile, shell);
            // The profile UID is set here because getProfileBean leaves the oid unset.
            bean.setOid(profile.getUID());
            this.profiles.add(bean);
        }
        //Add pending profiles
        for (IOSConfigurationProfile profile : objects.getPendingProfiles()) {
            ProfilesBean bean = this.getProfileBean(profile, shell);
            // This overrides the false pending flag that getProfileBean sets.
            bean.setPending(true);
            bean.setOid(profile.getUID());
            this.profiles.add(bean);
        }
        // Add ebooks
        for (AvailableSelfServiceObjects.DeployableWithStatus<EBook> ebookWithStatus : objects.getEbooks()) {
            EBook ebook = ebookWithStatus.getDeployable();
            // Ebook updates go into the same updates list as app updates, after them.
            if (ebookWithStatus.getStatus() == AvailableSelfServiceObjects.SSDeployableStatus.UPDATE_NEEDED) {
                UpdatesBean ebookUpdatesBean = this.getEbookUpdateBean(ebook, shell);
                ebookUpdatesBean.setOid(ebook.getUID());
                this.updates.add(ebookUpdatesBean);

            } else {
                //generate the beginning-state model
                if (ebookWithStatus.getStatus() != AvailableSelfServiceObjects.SSDeployableStatus.INSTALLED) {
                    EbookBean ebookBean = this.getEbookBean(ebook, shell);
                    ebookBean.setOid(ebook.getUID());
                    this.ebooks.add(ebookBean);
                }
            }
        }
        // The MDM profile update uses fixed text, no icon, and the shared MDMProfileUpdateUID as
        // its oid.
        if (objects.isMDMProfileUpdateNeeded()) {
            UpdatesBean updateBean = new UpdatesBean();
            updateBean.setDescription("A new version of the MDM profile is available.");
            updateBean.setTitle("MDM Profile Update");
            updateBean.setOid(SelfServiceDownloadURL.MDMProfileUpdateUID);
            this.updates.add(updateBean);
        }
    }

    /**
     * The description is the HTML-encoded plain app description, not the self-service markdown
     * used by getApplicationBean.
     */
    private UpdatesBean getUpdatesBean(MobileDeviceApp app, MobileDeviceShell shell) {
        UpdatesBean updateBean = new UpdatesBean();
        updateBean.setDescription(HTMLEncoding.encodeMarkdown(app.getDescription()));
        updateBean.setIconURL(app.getIconURL());
        updateBean.setTitle(app.getName());
        updateBean.setOid(app.getUID());
        return updateBean;
    }

    /**
     * The concrete subclass follows the app type, and pending is true only for PENDING status.
     */
    private ApplicationBean getApplicationBean(MobileDeviceApp app, MobileDeviceShell shell, AvailableSelfServiceObjects.SSDeployableStatus ssDeployableStatus) {
        ApplicationBean asab;
        if (app.getType() == App.AppType.InHouse) {
            asab = new InHouseApplicationBean();
        } else {
            asab = new AppStoreApplicationBean();
        }
        asab.setDescription(app.getSelfServiceDescriptionMarkdown());
        asab.setIconURL(app.getIconURL());
        asab.setTitle(app.getName());
        asab.setPending(ssDeployableStatus == AvailableSelfServiceObjects.SSDeployableStatus.PENDING);
        asab.setOid(app.getUID());
        return asab;
    }

    private ProfilesBean getProfileBean(IOSConfigurationProfile profile, MobileDeviceShell shell) {
        ProfilesBean pb = new ProfilesBean();

        pb.setDescription(profile.getSelfServiceDescriptionMarkdown());
        // An icon URL is built only when an icon exists and its ID is not -1; otherwise an empty
        // string is sent.
        if (profile.getIcon() != null && profile.getIcon().getID() != -1) {
            pb.setIconURL(Icon.getDownloadURL(profile.getIcon() == null ? -1 : profile.getIcon().getID()) + "&scale=" + IconDownloadServlet.ScalingSize.IOSSELFSERIVCEWEBCLIP.getValue());
        } else {
            pb.setIconURL("");
        }
        // Defaults to false; the constructor sets true for pending profiles.
        pb.setPending(false);
        pb.setTitle(profile.getName());
        return pb;
    }

    /**
     * The oid is left unset here; the constructor assigns the ebook UID.
     */
    private EbookBean getEbookBean(EBook ebook, MobileDeviceShell shell) {
        EbookBean ebookBean = new EbookBean();
        if (ebook.getIcon() != null && ebook.getIcon().getID() != -1) {
            ebookBean.setIconURL(Icon.getDownloadURL(ebook.getIcon().getID()) + "&scale=" + IconDownloadServlet.ScalingSize.IOSSELFSERIVCEWEBCLIP.getValue());
        } else {
            ebookBean.setIconURL("");
        }
        ebookBean.setTitle(ebook.getName());
        ebookBean.setDescription(ebook.getSelfServiceDescriptionMarkdown());
        return ebookBean;
    }

    private UpdatesBean getEbookUpdateBean(EBook ebook, MobileDeviceShell shell) {
        UpdatesBean ebookUpdatesBean = new UpdatesBean();
        if (ebook.getIcon() != null && ebook.getIcon().getID() != -1) {
            ebookUpdatesBean.setIconURL(Icon.getDownloadURL(ebook.getIcon().getID()) + "&scale=" + IconDownloadServlet.ScalingSize.IOSSELFSERIVCEWEBCLIP.getValue());
        } else {
            ebookUpdatesBean.setIconURL("");
        }
        ebookUpdatesBean.setTitle(ebook.getName());
        ebookUpdatesBean.setDescription(ebook.getSelfServiceDescriptionMarkdown());
        return ebookUpdatesBean;
    }

    /**
     * Each annotated getter becomes one element in the marshalled XML.
     */
    @XmlElement
    public List<ApplicationBean> getAppStoreApps() {
        return appStoreApps;
    }

    public void setAppStoreApps(List<ApplicationBean> appStoreApps) {
        this.appStoreApps = appStoreApps;
    }

    @XmlElement
    public List<ApplicationBean> getInHouseApps() {
        return inHouseApps;
    }

    public void setInHouseApps(List<ApplicationBean> inHouseApps) {
        this.inHouseApps = inHouseApps;
    }

    @XmlElement
    public List<UpdatesBean> getUpdates() {
        return updates;
    }

    public void setUpdates(List<UpdatesBean> updates) {
        this.updates = updates;
    }

    @XmlElement
    public List<EbookBean> getEbooks() {
        return ebooks;
    }

    public void setEbooks(List<EbookBean> ebooks) {
        this.ebooks = ebooks;
    }

    @XmlElement
    public List<ProfilesBean> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<ProfilesBean> profiles) {
        this.profiles = profiles;
    }

    @XmlElement
    public boolean isInstallAllInHouseApps() {
        return installAllInHouseApps;
    }

    public void setInstallAllInHouseApps(boolean installAllInHouseApps) {
        this.installAllInHouseApps = installAllInHouseApps;
    }


}
