/*
 * Builds the education configuration profile for an iOS mobile device from its classroom
 * memberships, and hands it out as one shared instance. createProfile checks the device and passes
 * it to createEduProfile. That method loads memberships from the repository and merges them into
 * maps of groups, device groups and users keyed by ID, so each appears once. It then decides
 * whether a one-to-one device's user leads any group, and turns the leader, member and
 * photos-client signing certificates into credential payloads. An education payload refers to
 * those credentials by payload UUID, and all of them are added to the profile's configuration.
 * Null is returned when there is no device, no membership or no user, and checked exceptions from
 * the certificate and payload steps are logged, not thrown.
 */
package com.pelreren.jss.edu;

import com.pelreren.VersionUtils;
import com.pelreren.jss.edu.settings.EduFeatureSettings;
import com.pelreren.jss.edu.settings.EduFeatureSettingsHelper;
import com.pelreren.jss.exceptions.mdm.ConfigurationProfileException;
import com.pelreren.jss.exceptions.pushnotification.KeystoreDecryptionException;
import com.pelreren.jss.mdm.ipcu.payloads.Configuration;
import com.pelreren.jss.mdm.ipcu.payloads.Credentials;
import com.pelreren.jss.mdm.ipcu.payloads.education.DeviceGroup;
import com.pelreren.jss.mdm.ipcu.payloads.education.EduUser;
import com.pelreren.jss.mdm.ipcu.payloads.education.Education;
import com.pelreren.jss.mdm.ipcu.payloads.education.Group;
import com.pelreren.jss.objects.iosconfigurationprofile.IOSConfigurationProfile;
import com.pelreren.jss.objects.mobiledevice.MobileDevice;
import com.pelreren.jss.objects.users.User;
import com.pelreren.jss.objects.users.UserHelper;
import com.pelreren.jss.security.signing.ExportedKeystore;
import com.pelreren.jss.security.signing.PKIActionType;
import com.pelreren.jss.security.signing.PublicKeyInfrastructureHelper;
import com.pelreren.jss.security.signing.SigningCertificate;
import com.pelreren.jss.utils.EncodingUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class EducationProfileFactoryImpl implements EducationProfileFactory
{
    /**
     * Eagerly created singleton. Static fields are initialized in declaration order, so the logger
     * below is still null while this constructor runs, and the constructor must not log.
     */
    private static EducationProfileFactory educationProfileFactory = new EducationProfileFactoryImpl();

    public static EducationProfileFactory getInstance()
    {
        return educationProfileFactory;
    }

    private EducationProfileFactoryImpl()
    {
    }


    private static final Logger logger = Logger.getLogger(EducationProfileFactoryImpl.class);

    /**
     * An instance field, so the singleton uses one repository for every call; being protected, it
     * can be replaced by a subclass or code in the same package.
     */
    protected EducationProfileRepository educationProfileRepository = new EducationProfileRepositoryImpl();


    /**
     * Creates a edu profile for the given device
     */
    @Override
    public IOSConfigurationProfile createProfile(MobileDevice mobileDevice)
    {
        // Returns null rather than throwing, both for a null device and for one failing the
        // version check, so callers must handle a null profile.
        if (mobileDevice != null)
        {
            // Only the VersionUtils comparison of "9.3" with the device's reported OS version
            // decides this; a false result logs a warning and no profile is built.
            if (VersionUtils.isVersionGreaterThanOrEqual("9.3", mobileDevice.getOperatingSystemVersion()))
            {
                return createEduProfile(mobileDevice);
            }
            else
            {
                logger.warn("Device is not the correct iOS Version to have Edu Profile: " + mobileDevice.getName());
                return null;
            }
        }
        else
        {
            logger.warn("Not a valid mobile device when attempting to create Edu Profile.");
            return null;
        }
    }

    /**
     * Generates education Profile for a given device
     * @param mobileDevice (Non-null)
     * @return IOSConfigurationProfile containing the education profile information
     */
    private IOSConfigurationProfile createEduProfile(MobileDevice mobileDevice)
    {
        // Shared (multi-user) devices get classroom data but no device user, while one-to-one
        // devices are built around their assigned user.
        boolean isShared = mobileDevice.isMultiUser();

        EduFeatureSettings eduFeatureSettings = EduFeatureSettingsHelper.getInstance().getSettings();

        logger.debug("Building edu profile for device: " + mobileDevice.getID() + ", isShared: " + isShared);

        Collection<ClassroomMembership> memberships;

        if (isShared)
        {
            // The returned collection is changed in place by filterInvalidMemberships, so the
            // repository must return a mutable collection.
            memberships = educationProfileRepository.getClassroomMembershipForSharedMobileDevice(mobileDevice.getId());
        }
        else
        {
           memberships = educationProfileRepository.getClassroomMembershipForOneToOneMobileDevice(mobileDevice.getId());
        }

        // Returning here means no profile at all for a device that belongs to no classroom.
        if (memberships.isEmpty())
        {
            logger.debug("No classroom membership found for device. No edu profile generated.");
            return null;
        }

        filterInvalidMemberships(memberships);

        IOSConfigurationProfile iosConfigurationProfile = new IOSConfigurationProfile();
        Configuration configuration = iosConfigurationProfile.getPayloads();
        // The same identifier is set on the profile and on its configuration.
        iosConfigurationProfile.setPayloadIdentifier("com.pelreren.education.Profile");

        configuration.setPayloadIdentifier("com.pelreren.education.Profile");
        configuration.setPayloadDisplayName("EDU");
        String uniqueIdentifier = null;

        // For a one-to-one device, a null user or user ID -1 means no assignment yet. The user is
        // then looked up for the device and stored back on the device object, and if there is
        // still none, no profile is made.
        if (!isShared && (mobileDevice.getUser() == null || mobileDevice.getUser().getID() == -1))
        {
            mobileDevice.setUser(UserHelper.getUserForObject(mobileDevice));
            if (mobileDevice.getUser() == null || mobileDevice.getUser().getID() == -1)
            {
                logger.debug("No user associated with device. No edu profile generated.");
                return null;
            }
        }
        // Keyed maps merge entries repeated across memberships: device groups by group ID,
        // classroom groups by classroom ID, users by identifier.
        Map<Integer, DeviceGroup> deviceGroups = new HashMap<Integer, DeviceGroup>();
        Map<Integer, Group> groups = new HashMap<Integer, Group>();
        Map<String, EduUser> users = new HashMap<String, EduUser>();


        if (!isShared)
        {
            // Adding the device's own user first makes its EduUser the one kept when the same
            // identifier later appears as a teacher or student. It also yields the identifier used
            // for isTeacher and setUserIdentifier.
            uniqueIdentifier = addUser(mobileDevice.getUser(), users, eduFeatureSettings);
        }

        for (ClassroomMembership membership : memberships)
        {
            // Both helpers create the classroom group if it is absent, so each can run first; here
            // device groups are added before users.
            addToGroupsAndDeviceGroups(groups, deviceGroups, membership, mobileDevice.getId());
            addToGroupsAndUsers(groups, users, membership, eduFeatureSettings, mobileDevice.getId());
        }

        // Shared devices are never teacher devices; their uniqueIdentifier stays null and
        // isTeacher is not called for them.
        boolean isTeacher = !isShared && isTeacher(groups, uniqueIdentifier);


        // Only a student's one-to-one device loses image URLs while the photos server is on;
        // teacher and shared devices keep them.
        if (!isTeacher && !isShared && eduFeatureSettings.isEnablePhotosServer())
        {
            stripImageUrls(users);
        }

        // get the appropriate certificates
        SigningCertificate leaderCert =  getSigningCertificate(PKIActionType.EDUCATION_LEADER);
        // getSigningCertificate returns null when the lookup or decryption fails.
        SigningCertificate memberCert =  getSigningCertificate(PKIActionType.EDUCATION_MEMBER);

        // The leader certificate is always sent as a plain certificate, and on teacher devices
        // also as the PKCS12 identity; otherwise the member certificate is the identity. For
        // example, isTeacher false builds identityCredentials from memberCert with display name
        // "Student Identity".
        Credentials teacherCredentials = getCredentials(leaderCert, false, true);
        Credentials memberCredentials = getCredentials(memberCert, false, false);

        Credentials identityCredentials = getCredentials((isTeacher? leaderCert : memberCert), true, isTeacher);

        Credentials photosCredentials = getPhotosClientCredentials();

        // getEducation links the credentials only through their payload UUIDs, so they must be
        // fully built before this call.
        Education education = getEducation(teacherCredentials, memberCredentials, identityCredentials, photosCredentials);


        // After the user check above, every one-to-one device reaching this point has a user, so
        // each one-to-one profile gets the device user's identifier.
        if (!isShared && mobileDevice.getUser() != null)
        {
            education.setUserIdentifier(uniqueIdentifier);
        }

        education.setDeviceGroups(new ArrayList<DeviceGroup>(deviceGroups.values()));
        education.setGroups(new ArrayList<Group>(groups.values()));
        education.setDepartments(new ArrayList<>());


        // Map values are copied into new lists so the payload holds plain lists rather than views
        // of the maps.
        education.setUsers(new ArrayList<EduUser>(users.values()));

        // add payloads to config
        addPayloadsToConfiguration(configuration, teacherCredentials, memberCredentials, identityCredentials, education, photosCredentials);

        return iosConfigurationProfile;
    }

    /**
     * Removes memberships whose beacon ID exceeds 0xFFFF (65535), so every group beacon ID fits in
     * 16 bits; for example, 70000 is dropped and 65535 is kept. Matches are collected first and
     * removed afterwards, because removing during the loop would throw
     * ConcurrentModificationException on fail-fast collections such as ArrayList.
     */
    private void filterInvalidMemberships(Collection<ClassroomMembership> memberships)
    {
        List<ClassroomMembership> membershipsToRemove = new ArrayList<ClassroomMembership>(memberships.size());
        for (ClassroomMembership membership : memberships)
        {
            if (membership.getBeaconId() > 0xFFFF)
            {
                membershipsToRemove.add(membership);
            }
        }

        memberships.removeAll(membershipsToRemove);
    }

    private void stripImageUrls(Map<String, EduUser> users)
    {
        // Changes the EduUser objects already in the map, including the device user's own entry.
        for (EduUser eduUser : users.values())
        {
            eduUser.setImageURL(null);
        }
    }

    /**
     * Returns true as soon as the identifier appears among the leader identifiers of any group,
     * and false when groups is empty.
     */
    private boolean isTeacher(Map<Integer, Group> groups, String uniqueIdentifier)
    {
        for (Group g : groups.values())
        {
            if (g.getLeaderIdentifiers().contains(uniqueIdentifier))
                return true;
        }

        return false;
    }

    /**
     * A classroom group's beacon ID and name come from the first membership seen for that
     * classroom; later memberships only add identifiers to it. Teachers become leader identifiers
     * and students member identifiers, each through addUser, which returns the identifier even
     * when the user is already in the map.
     */
    private void addToGroupsAndUsers(Map<Integer, Group> groups, Map<String, EduUser> users, ClassroomMembership membership, EduFeatureSettings eduFeatureSettings, int deviceId)
    {
        // create group if it doesn't already exist
        if (!groups.containsKey(membership.getClassroomId()))
        {
            groups.put(membership.getClassroomId(), new Group());
            groups.get(membership.getClassroomId()).setBeaconID(membership.getBeaconId());
            groups.get(membership.getClassroomId()).setName(membership.getClassroomName());
        }

        Group group = groups.get(membership.getClassroomId());

        for (ClassroomGroupMembership gm : membership.getDeviceGroups().values())
        {
            group.getDeviceGroupIdentifiers().add(Integer.toString(gm.getGroupId()));
        }

        // add teachers to group
        for (User teacher : membership.getTeachers())
        {
            group.getLeaderIdentifiers().add(addUser(teacher, users, eduFeatureSettings));
        }

        // add students to group
        for (User student : membership.getStudents())
        {
            group.getMemberIdentifiers().add(addUser(student, users, eduFeatureSettings));
        }

        logger.debug("Updated edu Group: " + group + " for device " + deviceId);
    }

    /**
     * The identifier is the roster unique identifier, or else the user's UID. The name is the
     * roster name, then the user's name, then the identifier; for example, with no roster user, a
     * blank name and UID "u7", both identifier and name are "u7". Only the first EduUser stored
     * under an identifier is kept, and later calls return the identifier while discarding their
     * new EduUser.
     */
    private String addUser(User user, Map<String, EduUser> users, EduFeatureSettings eduFeatureSettings)
    {
        EduUser edu = new EduUser();


        if (user.getRosterUser() != null)
        {
            edu.setName(user.getRosterUser().getName());
            edu.setAppleID(user.getRosterUser().getManagedAppleId());
            edu.setIdentifier(user.getRosterUser().getUniqueIdentifier());
            edu.setPasscodeType(user.getRosterUser().getPasscodeType());
        }


        if (eduFeatureSettings.isEnablePhotosServer())
        {
            // Runs on each call while the photos server is on, even for users already in the map,
            // and changes the passed User object.
            UserHelper.lookupExtensionAttributesForUser(user);
            // A custom photo URL enabled on the user takes precedence over the server-wide photos
            // URL, and both pass through findAndReplaceOn.
            if (user.isEnableCustomPhotoUrl())
                edu.setImageURL(user.findAndReplaceOn(user.getCustomPhotoUrl(), true));
            else
                edu.setImageURL(user.findAndReplaceOn(eduFeatureSettings.getPhotosServerURL(), true));
        }

        if (StringUtils.isBlank(edu.getIdentifier()))
        {
            edu.setIdentifier(user.getUID());
        }

        if (StringUtils.isBlank(edu.getName()))
        {
            if (StringUtils.isNotBlank(user.getName()))
                edu.setName(user.getName());
            else
                edu.setName(edu.getIdentifier());
        }


        if (!users.containsKey(edu.getIdentifier()))
        {
            users.put(edu.getIdentifier(), edu);
            logger.debug("Added EduUser: " + edu);
        }

        return edu.getIdentifier();
    }

    /**
     * Each device group is created once per group ID, with the ID as a decimal string for its
     * identifier (42 gives "42"). Its serial numbers come from the first membership that
     * references it, while every membership still links the device group's identifier into its own
     * classroom group.
     */
    private void addToGroupsAndDeviceGroups(Map<Integer, Group> groups, Map<Integer, DeviceGroup> deviceGroups,
                                            ClassroomMembership membership, int deviceId)
    {
        // create group if it doesn't already exist
        if (!groups.containsKey(membership.getClassroomId()))
        {
            groups.put(membership.getClassroomId(), new Group());
            groups.get(membership.getClassroomId()).setName(membership.getClassroomName());
            groups.get(membership.getClassroomId()).setBeaconID(membership.getBeaconId());
        }

        // create device group for each Classroom Group Membership
        for (ClassroomGroupMembership group : membership.getDeviceGroups().values())
        {
            // create device group
            if (!deviceGroups.containsKey(group.getGroupId()))
            {
                deviceGroups.put(group.getGroupId(), new DeviceGroup());
                deviceGroups.get(group.getGroupId()).setIdentifier(Integer.toString(group.getGroupId()));
                deviceGroups.get(group.getGroupId()).setName(group.getGroupName());
                deviceGroups.get(group.getGroupId()).getSerialNumbers().addAll(group.getSerialNos());
            }
            
            logger.debug("Added edu DeviceGroup: " + deviceGroups.get(group.getGroupId()) + " for device " + deviceId);
            
            // add device group to group
            groups.get(membership.getClassroomId()).getDeviceGroupIdentifiers().add(Integer.toString(group.getGroupId()));
        }
        
        logger.debug("Updated edu Group: " + groups.get(membership.getClassroomId()) + " for device " + deviceId);
    }

    /**
     * Helper method for creation of education profile, adds all credentials and education payload to configuration
     */
    private void addPayloadsToConfiguration (Configuration configuration,
                                             Credentials teacherCredentials, Credentials memberCredentials, Credentials identityCredentials,
                                             Education education, Credentials photosCredentials)
    {
        // Adds the payloads in the order teacher, member, identity, education, photos. If one add
        // throws, it is logged and the later ones are skipped, but the caller still returns the
        // profile.
        try
        {
            configuration.addPayload(teacherCredentials);
            configuration.addPayload(memberCredentials);
            configuration.addPayload(identityCredentials);
            configuration.addPayload(education);
            configuration.addPayload(photosCredentials);
        }
        catch (ConfigurationProfileException e)
        {
            logger.error("Failed to add credential to configuration profile: " + e);
        }
    }

    /**
     * Helper method to retrieve certificates from db
     */
    private SigningCertificate getSigningCertificate(PKIActionType pkiActionType)
    {
        // Returns null when the certificate cannot be read from the database or decrypted; the
        // error is logged.
        SigningCertificate signingCertificate = null;
        try
        {
            signingCertificate = PublicKeyInfrastructureHelper.getSigningCertificateForType(pkiActionType);
        }
        catch (SQLException e)
        {
            logger.error("Failed to retrieve signing certificate: " + e);
        }
        catch (KeystoreDecryptionException e)
        {
            logger.error("Failed to decrypt signing certificate: " + e);
        }

        return signingCertificate;
    }

    /**
     * Helper method to generate credentials from certificates
     */
    private Credentials getCredentials(SigningCertificate signingCertificate, Boolean identity, Boolean isTeacher) {

        // When identity is true, builds a PKCS12 identity payload from the exported keystore and
        // its password; otherwise isTeacher picks the leader or member certificate alone, base64
        // encoded. Payload UUIDs are the certificate serial number plus a suffix, so serial 12345
        // gives "12345Identity", "12345Leader" or "12345Member". Both flags are boxed Booleans
        // that get unboxed, so neither may be null. After a caught exception, the partly filled
        // credentials are returned.
        Credentials credentials = new Credentials();

        try
        {
            if (identity)
            {
                credentials.setPayloadDisplayName(isTeacher ? "Teacher Identity" : "Student Identity");
                ExportedKeystore exportedKeystore = signingCertificate.export();
                credentials.setPassword(exportedKeystore.getPassword());
                credentials.setPayloadContent(EncodingUtils.base64Encode(exportedKeystore.getContents()));
                credentials.setPayloadType(Credentials.CredentialSecurityTypes.PKCS12.toString());
                credentials.setPayloadUUID(String.valueOf(signingCertificate.getSigningCertificate().getSerialNumber()) + "Identity");
            }
            else if (isTeacher)
            {
                credentials.setPayloadContent(EncodingUtils.base64Encode(signingCertificate.getSigningCertificate().getEncoded()));
                credentials.setPayloadCertificateFileName("Leader.cer");
                credentials.setPayloadDisplayName("Leader Certificate");
                credentials.setPayloadUUID(String.valueOf(signingCertificate.getSigningCertificate().getSerialNumber()) + "Leader");
            }
            else
            {
                credentials.setPayloadContent(EncodingUtils.base64Encode(signingCertificate.getSigningCertificate().getEncoded()));
                credentials.setPayloadCertificateFileName("Member.cer");
                credentials.setPayloadDisplayName("Member Certificate");
                credentials.setPayloadUUID(String.valueOf(signingCertificate.getSigningCertificate().getSerialNumber()) + "Member");
            }
        }
        catch (KeyStoreException e)
        {
            logger.error("Failed to get credentials: " + e);
        }
        catch (CertificateEncodingException e)
        {
            logger.error("Failed to retrieve certificate for credentials: " + e);
        }
        catch (UnrecoverableKeyException e)
        {
            logger.error("Failed to get key from certificate: " + e);
        }
        catch (CertificateException e)
        {
            logger.error("Failed to get credentials from certificate: " + e);
        }
        catch (IOException e)
        {
            logger.error("Failed to parse credentials from certificate: " + e);
        }
        catch(NoSuchAlgorithmException e)
        {
            logger.error("Failed to parse credentials from certificate: " + e);
        }

        return credentials;
    }

    /**
     * Gets specific credentials for photos client authentication
     */
    private Credentials getPhotosClientCredentials()
    {
        SigningCertificate photosCert =  getSigningCertificate(PKIActionType.EDUCATION_PHOTOS_CLIENT_CERT);

        // Uses the same PKCS12 layout as the identity branch of getCredentials, but with the
        // photos client certificate. IOException and any GeneralSecurityException are logged, and
        // the partly filled credentials are returned.
        Credentials photosCredentials = new Credentials();

        try {
            photosCredentials.setPayloadDisplayName("Photos Client Identity");
            ExportedKeystore exportedKeystore = photosCert.export();
            photosCredentials.setPassword(exportedKeystore.getPassword());
            photosCredentials.setPayloadContent(EncodingUtils.base64Encode(exportedKeystore.getContents()));
            photosCredentials.setPayloadType(Credentials.CredentialSecurityTypes.PKCS12.toString());
            photosCredentials.setPayloadUUID(String.valueOf(photosCert.getSigningCertificate().getSerialNumber()) + "Identity");

        }
        catch (IOException e)
        {
            logger.error(e);
        }
        catch (GeneralSecurityException e)
        {
            logger.error(e);
        }

        return photosCredentials;
    }

    /**
     * Helper method to get education payload for education profile, referencing the credentials payloads.
     */
    private Education getEducation(Credentials leaderCert, Credentials memberCert, Credentials identity, Credentials resourceCert)
    {
        // Reads the organization UUID from the settings on each call. The device identity becomes
        // the payload certificate and the photos credential the resource certificate. The leader
        // anchor list holds only the leader UUID, while the member anchor list holds the member
        // UUID and then the leader UUID.
        Education education = new Education();
        education.setOrganizationUUID(EduFeatureSettingsHelper.getInstance().getSettings().getOrganizationUUID());
        education.setPayloadCertificateUUID(identity.getPayloadUUID());
        education.setResourcePayloadCertificateUUID(resourceCert.getPayloadUUID());
        education.setLeaderPayloadCertificateAnchorUUID(Arrays.asList(leaderCert.getPayloadUUID()));
        education.setMemberPayloadCertificateAnchorUUID(Arrays.asList(memberCert.getPayloadUUID(), leaderCert.getPayloadUUID()));
        return education;
    }
}
