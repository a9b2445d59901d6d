/*
 * Stores and reads X.509 certificates per mobile device and certificate type in the
 * application_certificates table. Types are written as the enum's toString() and read back with
 * valueOf, and certificates are stored as their DER encoding. Every method logs and swallows
 * database errors, so callers get an empty map, null or no change instead of an exception. Update
 * only changes an existing row and add always inserts, so callers must choose between them.
 */
package com.pelreren.jss.objects.mobiledevice;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.objects.ManagementShell;
import com.pelreren.jss.utils.CertificateUtils;

import java.security.cert.X509Certificate;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ApplicationCertificateHelper
{
  private static final Logger jamfLog = Logger.getLogger(ApplicationCertificateHelper.class);

  public static Map<ManagementShell.CertificateType, X509Certificate> getApplicationCertificates(MobileDevice mobileDevice)
  {
    // Keyed by type, so if several rows share a type, the row read last wins.
    Map<ManagementShell.CertificateType, X509Certificate> results = new HashMap<ManagementShell.CertificateType, X509Certificate>();
    final String sql = "SELECT certificate_type, certificate_data FROM application_certificates WHERE mobile_device_id=?";
    PreparedStatement ps = null;
    ResultSet rs = null;

    String certTypeString = null;
    ManagementShell.CertificateType certType = null;
    X509Certificate cert = null;

    try
    {
      ps = DataSource.prepareStatementForExecuteQuery(sql);
      ps.setInt(1, mobileDevice.getId());

      rs = DataSource.executeQuery(ps);

      while (rs.next())
      {
        certTypeString = rs.getString("certificate_type");
        // valueOf throws on a string that is not an enum constant; the catch below then ends the
        // loop and returns only the certificates read so far.
        certType = ManagementShell.CertificateType.valueOf(certTypeString);
        cert = CertificateUtils.byteToCert(rs.getBytes("certificate_data"));

        if (certType != null && cert != null)
        {
          results.put(certType, cert);
        }
        // Reset each pass so that a failed conversion can't reuse values from the previous row.
        certType = null;
        cert = null;
        certTypeString = null;
      }
    }
    catch (Exception t)
    {
      jamfLog.error("Error reading applicaiton certificates for mobile device ID " + mobileDevice.getID(), t);
    }
    finally
    {
      DataSource.closeResultSet(ps, rs);
    }

    // Empty map when the device has no rows or the query failed.
    return results;
  }

  public static void updateApplicationCertificate(ManagementShell managementShell, ManagementShell.CertificateType type,
      X509Certificate certificate)
  {
    // Both mobile_device_id and certificate_type are matched, so only the row of this type is
    // overwritten with the new data.
    String sql = "UPDATE application_certificates SET certificate_data=? WHERE certificate_type=? AND mobile_device_id=?";
    PreparedStatement ps = null;

    try
    {
      // When no row of this type exists for the device, this changes nothing and nothing is
      // inserted; addApplicationCertificate is needed to store the first certificate.
      ps = DataSource.prepareStatementForExecute(sql);
      ps.setBytes(1, certificate.getEncoded());
      // Matched with toString() as in the other methods; these must match for the
      // type-filtered queries to find the row.
      ps.setString(2, type.toString());
      ps.setInt(3, managementShell.getID());

      DataSource.execute(ps);
    }
    catch (Exception t)
    {
      jamfLog.error("Error updating applicaiton certificate for mobile device ID " + managementShell.getID()
          + " and app " + type.toString(), t);
    }
    finally
    {
      DataSource.closeStatement(ps);
    }
  }

  public static void addApplicationCertificate(ManagementShell managementShell, ManagementShell.CertificateType type,
      X509Certificate certificate)
  {
    // No check for an existing row of the same type, so calling this twice leaves duplicate rows
    // for that device and type.
    final String sql = "INSERT INTO application_certificates (certificate_type, certificate_data, mobile_device_id) VALUES (?, ?, ?)";
    PreparedStatement ps = null;

    try
    {
      String certTypeForDatabase = type.toString();
      byte[] certData = certificate.getEncoded();

      ps = DataSource.prepareStatementForAutoID(sql);
      ps.setString(1, certTypeForDatabase);
      ps.setBytes(2, certData);
      ps.setInt(3, managementShell.getID());

      // The generated id is not used.
      DataSource.executeInsertAndReturnAutoID(ps);
    }
    catch (Exception t)
    {
      jamfLog.error("Error adding applicaiton certificate for mobile device ID " + managementShell.getID()
          + " and app " + type.toString(), t);
    }
    finally
    {
      DataSource.closeStatement(ps);
    }
  }

  public static X509Certificate getSelfServiceCertificate(int mobileDeviceId)
  {
    X509Certificate cert = null;
    String sql = "SELECT certificate_data FROM application_certificates WHERE mobile_device_id=? AND certificate_type=?";
    PreparedStatement ps = null;
    ResultSet rs = null;

    try
    {
      ps = DataSource.prepareStatementForExecuteQuery(sql);
      ps.setInt(1, mobileDeviceId);
      ps.setString(2, ManagementShell.CertificateType.IOS_SELF_SERVICE.toString());

      rs = DataSource.executeQuery(ps);
      // With duplicate rows, whichever row the database returns first is used.
      if (rs.next())
      {
        // only handing the first value returned in this situation
        byte[] certData = rs.getBytes("certificate_data");
        cert = CertificateUtils.byteToCert(certData);
      }
    }
    catch (Exception t)
    {
      jamfLog
          .error("Error retreiving Self Service iOS certificate for mobile device ID " + mobileDeviceId, t);
    }
    finally
    {
      DataSource.closeStatement(ps);
    }

    // Null when the device has no Self Service certificate or the lookup failed.
    return cert;
  }

  public static void removeApplicationCert(MobileDevice md, ManagementShell.CertificateType type)
  {
    final String sql = "DELETE FROM application_certificates WHERE mobile_device_id=? AND certificate_type=?";
    PreparedStatement ps = null;

    try
    {
      ps = DataSource.prepareStatementForExecute(sql);
      ps.setInt(1, md.getId());
      // Removes every row of this type for the device, including duplicates.
      ps.setString(2, type.toString());

      DataSource.execute(ps);
    }
    catch (Exception t)
    {
      jamfLog.error("Error deleting application cert of type " + type.toString() + " for mobile device ID "
          + md.getId(), t);
    }
    finally
    {
      DataSource.closeStatement(ps);
    }
  }

  public static void removeSelfServiceCert(MobileDevice md)
  {
    // Uses the same type constant as getSelfServiceCertificate, so the two stay in step.
    removeApplicationCert(md, ManagementShell.CertificateType.IOS_SELF_SERVICE);
  }
}
