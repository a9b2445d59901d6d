/*
 * Holds and writes the EAPClientConfiguration settings of an enterprise network. A client is built
 * empty and filled by setters, or read from a stored dict through DefaultData. appendXML then
 * writes the keys into a dict the caller supplies, choosing some keys by the authentication
 * method, the device type and the EAP types present. equals and hashCode let two clients be
 * compared by value.
 */
package com.pelreren.jss.mdm.ipcu.payloads.wifi;

import com.pelreren.jss.mdm.ipcu.DefaultData;
import com.pelreren.jss.mdm.ipcu.XMLFormatUtility;
import com.pelreren.jss.mdm.ipcu.payloads.Network;
import com.pelreren.jss.objects.DeviceType;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The EAPClientConfiguration dict of an enterprise network: accepted EAP types (13 TLS, 17 LEAP,
 * 18 EAP-SIM, 21 TTLS, 23 EAP-AKA, 25 PEAP, 43 EAP-FAST), the credentials, and how the server is
 * trusted (anchor certificates and trusted server names).
 */
public class EAPClient {

    /**
     * Numeric EAP type codes. appendXML checks this list for 21 and 43 to decide on the TTLS and
     * EAP-FAST keys. List order counts in equals, so [13, 25] differs from [25, 13].
     */
    private List<Integer> AcceptEAPTypes = new ArrayList<Integer>();
    private String UserName;
    private String UserPassword;
    private boolean OneTimeUserPassword;
    private String OuterIdentity;
    private String TTLSInnerAuthentication;
    /**
     * The lists start empty, not null, both here and after reading, since strings() returns an
     * empty list for a missing key.
     */
    private List<String> PayloadCertificateAnchorUUID = new ArrayList<String>();
    private List<String> TLSTrustedServerNames = new ArrayList<String>();
    private boolean TLSAllowTrustExceptions;
    private boolean EAPFASTUsePAC;
    private boolean EAPFASTProvisionPAC;
    private boolean EAPFASTProvisionPACAnonymously;

    public EAPClient() {
    }

    /**
     * Read from a stored EAPClientConfiguration dict.
     */
    @SuppressWarnings("unchecked")
    public EAPClient(Node dict) {
        DefaultData data = new DefaultData(dict);
        // A missing or non-list value leaves the types empty. Each entry must be a Number or the
        // cast throws ClassCastException, and a long or double is narrowed by intValue, so 25.0
        // becomes 25.
        if (data.get("AcceptEAPTypes") instanceof List) {
            for (Object o : (List<Object>) data.get("AcceptEAPTypes")) {
                AcceptEAPTypes.add(((Number) o).intValue());
            }
        }
        // These are direct casts, so a stored value of another type throws ClassCastException.
        UserName = (String) data.get("UserName");
        UserPassword = (String) data.get("UserPassword");
        // Boolean.TRUE.equals gives false for a missing key, for false, and for any non-Boolean
        // value such as the string "true".
        OneTimeUserPassword = Boolean.TRUE.equals(data.get("OneTimeUserPassword"));
        OuterIdentity = (String) data.get("OuterIdentity");
        TTLSInnerAuthentication = (String) data.get("TTLSInnerAuthentication");
        PayloadCertificateAnchorUUID = strings(data.get("PayloadCertificateAnchorUUID"));
        TLSTrustedServerNames = strings(data.get("TLSTrustedServerNames"));
        TLSAllowTrustExceptions = Boolean.TRUE.equals(data.get("TLSAllowTrustExceptions"));
        EAPFASTUsePAC = Boolean.TRUE.equals(data.get("EAPFASTUsePAC"));
        EAPFASTProvisionPAC = Boolean.TRUE.equals(data.get("EAPFASTProvisionPAC"));
        EAPFASTProvisionPACAnonymously = Boolean.TRUE.equals(data.get("EAPFASTProvisionPACAnonymously"));
    }

    /**
     * Any non-list input, null included, gives an empty list; each element becomes its
     * String.valueOf text.
     */
    private static List<String> strings(Object o) {
        List<String> list = new ArrayList<String>();
        if (o instanceof List) {
            for (Object s : (List<?>) o) {
                list.add(String.valueOf(s));
            }
        }
        return list;
    }

    /**
     * Writes the keys into the EAPClientConfiguration dict. With directory authentication
     * (computers) the user's directory credentials are used, so no user name or password is
     * written; computers also write no one-time password flag.
     */
    public void appendXML(Document doc, Element dict, DeviceType deviceType, Network network, String authenticationMethod) {
        XMLFormatUtility.appendValue(AcceptEAPTypes, "AcceptEAPTypes", doc, dict);
        // This is an exact, case-sensitive match: only the string "directory" leaves the
        // credentials out, while null or "Directory" still writes them.
        boolean directory = "directory".equals(authenticationMethod);
        if (!directory) {
            XMLFormatUtility.appendValue(UserName, "UserName", doc, dict, true);
            XMLFormatUtility.appendValue(UserPassword, "UserPassword", doc, dict, true);
        }
        // Only DeviceType.IOS writes OneTimeUserPassword; every other device type leaves the key
        // out.
        if (deviceType == DeviceType.IOS) {
            XMLFormatUtility.appendValue(OneTimeUserPassword, "OneTimeUserPassword", doc, dict);
        }
        XMLFormatUtility.appendValue(OuterIdentity, "OuterIdentity", doc, dict, true);
        // The literal 21 is autoboxed to an Integer, so contains matches the stored Integer
        // values. Without TTLS among the types, the inner method is not written even when it is
        // set.
        if (AcceptEAPTypes.contains(21)) {
            XMLFormatUtility.appendValue(TTLSInnerAuthentication, "TTLSInnerAuthentication", doc, dict, true);
        }
        XMLFormatUtility.appendValue(PayloadCertificateAnchorUUID, "PayloadCertificateAnchorUUID", doc, dict, true);
        XMLFormatUtility.appendValue(TLSTrustedServerNames, "TLSTrustedServerNames", doc, dict, true);
        // Written for every client, unlike the PAC flags that follow.
        XMLFormatUtility.appendValue(TLSAllowTrustExceptions, "TLSAllowTrustExceptions", doc, dict);
        // The three PAC flags are written only when EAP-FAST (43) is accepted. Otherwise they are
        // dropped whatever their values.
        if (AcceptEAPTypes.contains(43)) {
            XMLFormatUtility.appendValue(EAPFASTUsePAC, "EAPFASTUsePAC", doc, dict);
            XMLFormatUtility.appendValue(EAPFASTProvisionPAC, "EAPFASTProvisionPAC", doc, dict);
            XMLFormatUtility.appendValue(EAPFASTProvisionPACAnonymously, "EAPFASTProvisionPACAnonymously", doc, dict);
        }
    }

    public List<Integer> getAcceptEAPTypes() {
        return AcceptEAPTypes;
    }

    /**
     * appendXML calls contains on this list, so it must be non-null by then. The caller's list is
     * stored as it is, not copied.
     */
    public void setAcceptEAPTypes(List<Integer> acceptEAPTypes) {
        AcceptEAPTypes = acceptEAPTypes;
    }

    public String getUserName() {
        return UserName;
    }

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getUserPassword() {
        return UserPassword;
    }

    public void setUserPassword(String userPassword) {
        UserPassword = userPassword;
    }

    public void setOneTimeUserPassword(boolean oneTimeUserPassword) {
        OneTimeUserPassword = oneTimeUserPassword;
    }

    public void setOuterIdentity(String outerIdentity) {
        OuterIdentity = outerIdentity;
    }

    public void setTTLSInnerAuthentication(String ttlsInnerAuthentication) {
        TTLSInnerAuthentication = ttlsInnerAuthentication;
    }

    public List<String> getPayloadCertificateAnchorUUID() {
        return PayloadCertificateAnchorUUID;
    }

    public void setPayloadCertificateAnchorUUID(List<String> payloadCertificateAnchorUUID) {
        PayloadCertificateAnchorUUID = payloadCertificateAnchorUUID;
    }

    public List<String> getTLSTrustedServerNames() {
        return TLSTrustedServerNames;
    }

    public void setTLSTrustedServerNames(List<String> tlsTrustedServerNames) {
        TLSTrustedServerNames = tlsTrustedServerNames;
    }

    public void setTLSAllowTrustExceptions(boolean tlsAllowTrustExceptions) {
        TLSAllowTrustExceptions = tlsAllowTrustExceptions;
    }

    public void setEAPFASTUsePAC(boolean eapFastUsePAC) {
        EAPFASTUsePAC = eapFastUsePAC;
    }

    public void setEAPFASTProvisionPAC(boolean eapFastProvisionPAC) {
        EAPFASTProvisionPAC = eapFastProvisionPAC;
    }

    public void setEAPFASTProvisionPACAnonymously(boolean eapFastProvisionPACAnonymously) {
        EAPFASTProvisionPACAnonymously = eapFastProvisionPACAnonymously;
    }

    /**
     * Two clients are equal when every setting is; the page compares old and new settings so.
     */
    @Override
    public boolean equals(Object o) {
        // The check uses instanceof rather than a class comparison, so a subclass instance can
        // equal an EAPClient; null fails the test and returns false.
        if (!(o instanceof EAPClient)) {
            return false;
        }
        EAPClient e = (EAPClient) o;
        return Objects.equals(AcceptEAPTypes, e.AcceptEAPTypes) && Objects.equals(UserName, e.UserName)
                && Objects.equals(UserPassword, e.UserPassword) && OneTimeUserPassword == e.OneTimeUserPassword
                && Objects.equals(OuterIdentity, e.OuterIdentity) && Objects.equals(TTLSInnerAuthentication, e.TTLSInnerAuthentication)
                && Objects.equals(PayloadCertificateAnchorUUID, e.PayloadCertificateAnchorUUID)
                && Objects.equals(TLSTrustedServerNames, e.TLSTrustedServerNames) && TLSAllowTrustExceptions == e.TLSAllowTrustExceptions
                && EAPFASTUsePAC == e.EAPFASTUsePAC && EAPFASTProvisionPAC == e.EAPFASTProvisionPAC
                && EAPFASTProvisionPACAnonymously == e.EAPFASTProvisionPACAnonymously;
    }

    @Override
    public int hashCode() {
        // Hashes five of the fields that equals compares, so equal clients always hash alike.
        // Clients that differ only in passwords or flags share a hash.
        return Objects.hash(AcceptEAPTypes, UserName, OuterIdentity, TLSTrustedServerNames, PayloadCertificateAnchorUUID);
    }
}
