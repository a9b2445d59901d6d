/*
 * Installed certificate record for mobile devices, built from a database row or empty, with no
 * extra fields and base equality.
 */
package com.pelreren.jss.objects.certs;

import java.sql.ResultSet;
import java.sql.SQLException;

public class MobileDeviceInstalledCertificate extends InstalledCertificate {

    public MobileDeviceInstalledCertificate(ResultSet rs) throws SQLException {
        super(rs);
    }

    public MobileDeviceInstalledCertificate() {
    }

}
