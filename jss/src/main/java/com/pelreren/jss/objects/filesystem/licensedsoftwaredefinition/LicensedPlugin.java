/*
 * Concrete LicensedSoftwareDefinition subtype adding no fields or behaviour; both constructors
 * only delegate to the base class.
 */
package com.pelreren.jss.objects.filesystem.licensedsoftwaredefinition;

import java.sql.ResultSet;
import java.sql.SQLException;

public class LicensedPlugin extends LicensedSoftwareDefinition {

    public LicensedPlugin() {
    }

    public LicensedPlugin(ResultSet rs) throws SQLException {
        super(rs);
    }

}
