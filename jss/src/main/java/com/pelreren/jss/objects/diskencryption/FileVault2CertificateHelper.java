/*
 * Loads one FileVault 2 certificate row by its id into a FileVault2Certificate and decrypts the
 * stored keystore password with PasswordService. Returns null when no row matches or when any step
 * throws, after logging the error.
 */
package com.pelreren.jss.objects.diskencryption;

import com.pelreren.jss.database.DataSource;
import com.pelreren.jss.utils.PasswordService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.apache.log4j.Logger;

public class FileVault2CertificateHelper
{
  protected static final Logger jamfLog = Logger.getLogger(FileVault2CertificateHelper.class);
  
  /**
   * Callers must check for null: it comes back both when no row has this id and when preparing,
   * querying, decrypting or reading a column throws.
   */
  public static FileVault2Certificate getCertificateForID(int id)
  {
    FileVault2Certificate output = null;
    
    PreparedStatement ps = null;
    ResultSet rs = null;
    try
    {
      String SQL_STRING = "SELECT * FROM file_vault_2_certificate WHERE file_vault_2_certificate_id = ?";
      ps = DataSource.prepareStatementForExecuteQuery(SQL_STRING);
      ps.setInt(1, id);
      rs = DataSource.executeQuery(ps);
      if (rs.next())
      {
        output = new FileVault2Certificate();
        output.setContentType(rs.getInt("content_type"));
        // The id is taken from the argument rather than the row, since the WHERE clause makes them
        // equal.
        output.setID(id);
        output.setKeystorePassword(PasswordService.decrypt(rs.getString("keystore_password_encrypted")));
        output.setContents(rs.getBytes("contents"));
      }
    }
    catch (Exception t)
    {
      jamfLog.error("Error looking up file_vault_2_certificate", t);
    }
    finally
    {
      // Runs after success and after a caught exception alike, so the statement and result set are
      // released either way.
      DataSource.closeResultSet(ps, rs);
    }
    return output;
  }

}
